/*
 * Reads general agent settings: the server clock URL, the upload interval and the snapshot save
 * interval. parse(NodeList) handles only cloudTimer and saveIntervalSeconds from child elements.
 * parse(Node) reads all three by XPath and resets missing values to defaults. The getters guard
 * the intervals: SDK mode pins the submit interval to 60 seconds, and out-of-range save intervals
 * become 600.
 */
package com.ixnodor.agent.app.conf;

import android.util.Log;

import com.ixnodor.agent.app.util.StringUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MGeneral extends MModel {

	public String cloudTimer = "http://portal.monitor.example/server_clock"; // 获取服务器时间
																			// Url
	// int 类型的数据大家都!不能!取用!
	private AtomicInteger submitIntervalSeconds = new AtomicInteger(60);
	private AtomicInteger saveIntervalSeconds = new AtomicInteger(600);//文件snapshot保存间隔(s)

	public boolean is_sdk = false;

	public void parse(NodeList nodes) {

		try {

			if (nodes == null || nodes.getLength() <= 0) {

				return;

			}

			for (int i = 0; i < nodes.getLength(); i++) {

				Node node = nodes.item(i);
				String nodeName = node.getNodeName();

				if (StringUtil.isEmpty(nodeName)) {
					continue;
				}

				if (nodeName.startsWith("#")) {
					continue;
				}

				String value = MModel.getContent(node);
				if (StringUtil.isEmpty(value)) {
					continue;
				}

				if (nodeName.equals("cloudTimer")) {

					cloudTimer = value;

				} else if (nodeName.equals("saveIntervalSeconds")) {

					try {
						// A non-numeric value such as "10m" falls back to 600 instead of keeping
						// the previous setting.
						saveIntervalSeconds.set(Integer.parseInt(value));
					} catch (Exception e) {
						saveIntervalSeconds.set(600);
					}
				}

			}

		} catch (Exception e) {

			Log.e("[IXNODOR]", "parse xml general exception : " + e.toString());

		}

	}

	@Override
	public void parse(Node anode) {

		if (anode == null) {
			return;
		}

		// cloudTimer
		cloudTimer = MModel.getContent(anode, "cloudTimer");
		// Missing or blank text restores the default server clock URL.
		if (cloudTimer == null || cloudTimer.replaceAll("\\s", "").equals("")) {

			cloudTimer = "http://portal.monitor.example/server_clock";

		}

		// submitIntervalSeconds
		MModel.setInt(submitIntervalSeconds, anode, "submitIntervalSeconds");

		String strSaveInterval = MModel.getContent(anode, "saveIntervalSeconds");
		// An absent element resets the interval to 600 rather than keeping an earlier value.
		if (strSaveInterval != null) {
			try {
				int saveInterval = Integer.parseInt(strSaveInterval);
				saveIntervalSeconds.set(saveInterval);
			} catch (Exception e) {
				saveIntervalSeconds.set(600);
			}

		} else {
			saveIntervalSeconds.set(600);
		}

	}

	public int getSubmitIntervalSeconds() {
		// 强制改成60秒
		if (is_sdk) {
			return 60;
		}
		return submitIntervalSeconds.get();
	}

	/**
	 * Snapshot缓存时间，超出0~20分钟范围时使用600s。
	 */
	public int getSaveIntervalSeconds() {
		// Example: 1500 or -5 returns 600, while 0 and 1200 pass through unchanged.
		if (saveIntervalSeconds.get() > 20 * 60 || saveIntervalSeconds.get() < 0) {
			return 10 * 60;
		} else {
			return saveIntervalSeconds.get();
		}
	}
}
