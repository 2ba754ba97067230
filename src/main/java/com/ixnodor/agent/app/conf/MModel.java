/*
 * Base for the XML configuration models. Static helpers evaluate an XPath relative to a node
 * through one shared XPath instance and copy the text into atomics, maps, queues or strings,
 * usually after norm has removed all whitespace. Errors are mostly swallowed; populateList alone
 * declares and propagates them. Subclasses implement parse(Node) on top of these helpers.
 */
package com.ixnodor.agent.app.conf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract public class MModel {

	public static XPath path = XPathFactory.newInstance().newXPath();

	public static void setInt(AtomicInteger a, Node anode, String xpath) {

		if (anode == null) {
			return;
		}

		try {
			Node node = (Node) path.evaluate(xpath, anode, XPathConstants.NODE);
			if (node == null) {
				return;
			}

			// Whitespace is removed first, so " 30 " sets 30; non-numeric text throws inside the
			// try and leaves a unchanged.
			a.set(Integer.valueOf(MModel.norm(node.getTextContent())));
		} catch (Exception e) {
			;
		}
	}

	public static void populateMap(Node sn, Map<String, Integer> map) {

		if (sn == null) {
			return;
		}

		try {
			// 1, 2, 3
			String urls = MModel.norm(sn.getTextContent());
			if (urls == null) {
				return;
			}

			// Existing keys keep their values and new ones start at 1, then keys absent from the
			// list are dropped. Example: {a=5, b=2} with "a, c" becomes {a=5, c=1}.
			String[] ary = urls.replaceAll("\\s", "").split(",");
			for (String url : ary) {
				if (map.get(url) == null) {
					map.put(url, 1);
				}
			}

			// Removals are collected first because removing keys while iterating keySet would
			// throw ConcurrentModificationException.
			Set<String> rmset = new HashSet<String>();
			for (String key : map.keySet()) {
				boolean match = false;
				for (String url : ary) {
					if (url.equals(key)) {
						match = true;
						break;
					}
				}
				if (!match) {
					rmset.add(key);
				}
			}

			for (String key : rmset) {
				map.remove(key);
			}
		} catch (Exception e) {
			;
		}
	}

	public static void setBoolean(AtomicBoolean a, Node anode, String xpath) {

		if (anode == null) {
			return;
		}

		try {
			Node node = (Node) path.evaluate(xpath, anode, XPathConstants.NODE);
			if (node == null) {
				return;
			}

			// Boolean.valueOf yields true only for "true", ignoring case; any other text sets
			// false.
			a.set(Boolean.valueOf(MModel.norm(node.getTextContent())));

		} catch (Exception e) {
			;
		}

	}

	public static String getContent(Node anode) {

		if (anode == null) {
			return null;
		}

		try {

			// Unlike the two-argument overload, the text is returned as-is, without norm.
			return anode.getTextContent();

		} catch (Exception e) {

			return null;

		}

	}

	public static String getContent(Node anode, String name) {

		if (anode == null) {
			return null;
		}

		try {

			Node node = (Node) path.evaluate(name, anode, XPathConstants.NODE);
			if (node == null) {
				return null;
			}

			// norm strips inner whitespace as well, so "a b" comes back as "ab".
			return MModel.norm(node.getTextContent());

		} catch (Exception e) {

			return null;

		}

	}

	public static String norm(String value) {
		if (value == null) {
			return null;
		}

		return value.replaceAll("\\s+", "");
	}

	public static void populateList(Node anode, ConcurrentLinkedQueue<String> list, String xpath) throws Exception {

		if (anode == null) {
			return;
		}

		// Evaluated before clear, so an XPath error leaves the queue untouched; empty items are
		// skipped.
		NodeList nodes = (NodeList) path.evaluate(xpath, anode, XPathConstants.NODESET);

		list.clear();
		for (int i = 0; i < nodes.getLength(); i++) {

			Node sn = nodes.item(i);

			String item = MModel.norm(sn.getTextContent());

			if (!"".equals(item)) {
				list.add(item);

			}

		}

	}

	public static void parseMap(Node anode, HashMap<String, String> map, String xpath) {

		if (anode == null) {
			return;
		}

		try {

			NodeList nodes = (NodeList) path.evaluate(xpath, anode, XPathConstants.NODESET);

			map.clear();
			for (int i = 0; i < nodes.getLength(); i++) {

				Node sn = nodes.item(i);

				// Each node's text is split on whitespace, and each token is stored as both key
				// and value; the empty token produced by leading whitespace is skipped.
				String strList[] = sn.getTextContent().split("\\s+");
				if (strList != null && strList.length > 0) {

					for (int j = 0; j < strList.length; j++) {

						String item = strList[j].toString();
						if (item != null && !item.equals("")) {
							map.put(item, item);
						}

					}

				}

			}

		} catch (Exception e) {

			// Any failure leaves the map empty rather than partly filled.
			map.clear();

		}

	}

	abstract public void parse(Node anode);

	protected Object getInstance(String packageName) {

		Object instance = null;

		try {

			// Needs an accessible no-argument constructor; any failure is printed and yields null.
			instance = Class.forName(packageName).newInstance();

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return instance;

	}

}
