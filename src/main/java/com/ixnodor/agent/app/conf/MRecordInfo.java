/*
 * Reads the local recording switch, server IP and server port from child nodes; any failure, such
 * as a missing or non-numeric port, resets all three to their defaults.
 */
package com.ixnodor.agent.app.conf;

import org.w3c.dom.Node;

public class MRecordInfo {
	// 本地录制开关
	public boolean isRecord = false;
	public String server_ip = "";
	public int server_port = 2000;

	public void parse(Node node) {
		if (node == null) {
			return;
		}
		try {
			isRecord = Boolean.valueOf(MModel.getContent(node, "record"));
			server_ip = MModel.getContent(node, "serverIP");
			server_port = Integer.valueOf(MModel.getContent(node, "serverPort"));
		} catch (Exception e) {
			e.printStackTrace();
			isRecord = false;
			server_ip = "";
			server_port = 2000;
		}

	}
}
