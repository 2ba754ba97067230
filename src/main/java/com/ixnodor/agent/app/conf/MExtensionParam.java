/*
 * Parses the base extension settings, then sets paramIndex from the node's paramIndex child
 * through MExtensionBase.setInt, starting from 0.
 */
package com.ixnodor.agent.app.conf;

import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Node;

public class MExtensionParam extends MExtensionBase {

	public AtomicInteger paramIndex = new AtomicInteger(0);

	public void parse(Node node) {
		super.parse(node);
		MExtensionBase.setInt(paramIndex, node, "paramIndex");
	}

	public static void main(String[] args) {

	}

}
