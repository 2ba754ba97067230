package com.ixnodor.agent.app.conf;

import android.content.res.AssetManager;

import com.ixnodor.agent.app.log.CLog;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Holds the SDK configuration. The models exist from class load on, so a key set in code before
 * init is kept: init fills them in place from the asset config and never replaces them.
 */
public class ConfManager {
	// assets 中的配置文件
	public static final String CONF_FILE = "ixnodor.xml";

	public static MAppInfo mappInfo = new MAppInfo();
	public static MGeneral mgeneral = new MGeneral();
	public static MRecordInfo mrecord = new MRecordInfo();
	public static AtomicBoolean debug = new AtomicBoolean(false);

	/**
	 * Without the asset file every model keeps its defaults; the upload URLs are built either way.
	 */
	public static void init(AssetManager assets) {
		Element root = null;
		try {
			InputStream in = assets.open(CONF_FILE);
			// A missing file or bad XML leaves root null; the catch only logs at info level.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			in.close();
		} catch (Exception e) {
			CLog.i("[IXNODOR]", "No asset config, defaults are used.");
		}
		if (root != null) {
			mgeneral.parse(root);
			mrecord.parse(root);
		}
		// Unlike the other two models, mappInfo is parsed without a file too and must accept null.
		mappInfo.parse(root != null ? root.getChildNodes() : null);
	}
}
