/*
 * Holds the app key and the upload endpoints read from the agent's XML configuration.
 * parse(NodeList) walks child elements, overwrites the domain and path fields it finds, and then
 * rebuilds userInfo, dataURL and liveDataUrl as domain plus path. parse(Node) instead reads
 * accountId and appKey by XPath and hands over to multiParse. multiParse only fills endpoints that
 * are still null, so values set by an earlier parse(NodeList) survive. getAppKey prefers a key set
 * from code over the one from XML.
 */
package com.ixnodor.agent.app.conf;

import android.util.Log;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.util.StringUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MAppInfo extends MModel {

	public static final String USER_DOMAIN_DEF = "http://portal.monitor.example"; // 用户数据上传地址
	public static final String DATA_DOMAIN_DEF = "/mobile_rum/agentApi"; // 监控数据上传地址

	public static final String CONFIG_DOMAIN_DEF = "/api/v1/getMobileSetting"; // config地址
	public static final String LIVE_DATA_DEF = "/broadCast";//直播上传数据地址

	public static final String DATA_PARAM_DEF = "http://data.monitor.example"; // 监控数据上传地址
	public static final String USER_PARAM_DEF = "/sdk/tsb/modify_user_info"; // 用户数据上传地址

	public String userInfo = null;
	public String dataURL = null;
	public String configUrl = null;
	public String liveDataUrl = null;
	/**
	 * Key read from XML; codeAppKey below holds a key passed to setAppKey and takes precedence in
	 * getAppKey.
	 */
	private String appKey;
	private String codeAppKey;

	public String accountId;
	public String dataDomain = DATA_PARAM_DEF;
	public String dataParam = DATA_DOMAIN_DEF;
	public String userDomain = USER_DOMAIN_DEF;
	public String userParam = USER_PARAM_DEF;

	public void parse(NodeList nodes) {
		try {

			if (nodes != null && nodes.getLength() > 0) {

				for (int i = 0; i < nodes.getLength(); i++) {

					Node node = nodes.item(i);
					String nodeName = node.getNodeName();
					if (StringUtil.isEmpty(nodeName)) {
						continue;
					}

					// DOM names non-element nodes such as text and comments with a leading '#', so
					// only elements reach the name checks below.
					if (nodeName.startsWith("#")) {
						continue;
					}

					// Raw text content with whitespace kept; an empty value leaves the matching
					// field at its current or default value.
					String value = MModel.getContent(node);
					if (StringUtil.isEmpty(value)) {
						continue;
					}

					if (nodeName.equals("appKey")) {
						appKey = value;

					} else if (nodeName.equals("datadomain")) {
						dataDomain = value;

					} else if (nodeName.equals("dataparam")) {
						dataParam = value;
					} else if (nodeName.equals("userdomain")) {
						userDomain = value;
					} else if (nodeName.equals("userparam")) {
						userParam = value;

					} else if (nodeName.equals("config")) {
						configUrl = value;

					}

				}
			}

			// Runs even when nodes is null or empty, in which case the URLs are built from the
			// default domains and paths.
			userInfo = userDomain + userParam;
			dataURL = dataDomain + dataParam;
			liveDataUrl = dataDomain + LIVE_DATA_DEF;

			// config 默认地址生成规则
			if (configUrl == null) {
				// Without a config element the config URL is derived as userDomain followed by
				// CONFIG_DOMAIN_DEF.
				configUrl = userDomain + CONFIG_DOMAIN_DEF;
			}

		} catch (Exception e) {

			Log.e("[IXNODOR]", "parse xml appinfo exception : " + e.toString());

		}
	}

	public void parse(Node anode) {

		if (anode == null) {
			return;
		}

		try {
			accountId = MModel.getContent(anode, "accountId");
			appKey = MModel.getContent(anode, "appKey");

			// A missing key is only logged, and the endpoint parsing still runs.
			if (appKey == null || appKey.equals("")) {

				CLog.e("[IXNODOR]", "Ixnodor Appkey is null.");

			}

			multiParse(anode);

		} catch (Exception e) {

		}

	}

	// 兼容多上传地址
	private void multiParse(Node anode) {

		if (anode == null) {
			return;
		}

		// userInfo
		String collector_multi = MModel.getContent(anode, "userdomain");
		String collector_param = MModel.getContent(anode, "userparam");
		if (collector_multi == null || collector_multi.equals("")) {
			collector_multi = USER_DOMAIN_DEF;
		}
		if (collector_param == null || collector_param.equals("")) {
			collector_param = USER_PARAM_DEF;
		}
		// Filled only while still null, so an endpoint built by parse(NodeList) is kept; blank XML
		// values fall back to the defaults first.
		if (userInfo == null) {
			userInfo = collector_multi + collector_param;
		}

		// dataUrl
		String data_multi = MModel.getContent(anode, "datadomain");
		String data_param = MModel.getContent(anode, "dataparam");
		if (data_multi == null || data_multi.equals("")) {
			data_multi = DATA_PARAM_DEF;
		}
		if (data_param == null || data_param.equals("")) {
			data_param = DATA_DOMAIN_DEF;
		}
		if (dataURL == null) {
			dataURL = data_multi + data_param;
		}
		if (liveDataUrl == null) {
			liveDataUrl = data_multi + LIVE_DATA_DEF;
		}

		// config
		if (configUrl == null) {
			// XPath values come back whitespace-stripped from getContent; an empty config falls
			// back to the user domain plus CONFIG_DOMAIN_DEF.
			configUrl = MModel.getContent(anode, "config");
		}
		if (configUrl == null || configUrl.equals("")) {
			configUrl = collector_multi + CONFIG_DOMAIN_DEF;
		}

	}

	// 单上传地址
	private void singleParse(Node anode) {

		// userInfo
		userInfo = MModel.getContent(anode, "userInfo");
		if (userInfo == null) {
			userInfo = USER_DOMAIN_DEF + USER_PARAM_DEF;
		}

		// collectors
		dataURL = MModel.getContent(anode, "collectors");
		if (dataURL == null) {
			dataURL = DATA_PARAM_DEF + DATA_DOMAIN_DEF;
		}

	}

	public void setAppKey(String appKey) {

		// Null or empty keys are ignored, so once a key is set from code this method cannot clear
		// it back to the XML key.
		if (appKey == null || appKey.equals("")) {
			return;
		}

		codeAppKey = appKey;

	}

	public String getAppKey() {

		if (codeAppKey == null || codeAppKey.equals("")) {

			return appKey;

		} else {

			return codeAppKey;

		}

	}

}
