package com.ixnodor.agent.app.conf;

import org.w3c.dom.Node;

/**
 * Base of the extension configs. It has no fields of its own; subclasses parse theirs after
 * calling super.parse.
 */
public class MExtensionBase extends MModel {

	/**
	 * Reads nothing from node, so any node, even null, is accepted.
	 */
	public void parse(Node node) {
	}
}
