/*
 * Reads share keys from the ShareSDK.xml asset: each getter parses the file anew with DOM, takes
 * the first element with a given tag name and returns the value of the attribute at index 2 of its
 * attribute map. The result is also kept in a static field, which is overwritten on success but
 * never read before parsing.
 */
package com.ralnozo.mplus.utils;

import com.ralnozo.mplus.base.BaseApplication;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyXMLReader2DOM4J {
	private static String wxKey;
	private static String qqKey;
           //微信
	public static String getWXKey(){
		  try {
			  // 创建一个DocumentBuilderFactory
              DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
              // 创建一个DocumentBuilder
              DocumentBuilder builder = factory.newDocumentBuilder();
              // 解析xml文件，最终返回一个Document对象
              Document doc = builder.parse(BaseApplication.getInstance().getAssets().open("ShareSDK.xml"));
              // 获取根节点
              Element root = doc.getDocumentElement();
              // 获取Wechat节点
              NodeList nodeList = root.getElementsByTagName("Wechat");
             // If no Wechat element exists, item(0) returns null and this line throws a
             // NullPointerException, which the catch turns into an empty result.
             L.d("qqqqq",nodeList.item(0).getAttributes().item(2).getNodeValue()+"qqq");
              wxKey = nodeList.item(0).getAttributes().item(2).getNodeValue();
     
          } catch (Exception e) {
              // Any failure, such as a missing asset, malformed XML or an absent element or
              // attribute, yields "" while wxKey keeps its prior value.
              e.printStackTrace();
              return "";
          }
		  return wxKey;
	}
	//qq
	public static String getQQKey(){
		  try {
			  // 创建一个DocumentBuilderFactory
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 创建一个DocumentBuilder
            DocumentBuilder builder = factory.newDocumentBuilder();
            // 解析xml文件，最终返回一个Document对象
            Document doc = builder.parse(BaseApplication.getInstance().getAssets().open("ShareSDK.xml"));
            // 获取根节点
            Element root = doc.getDocumentElement();
            // 获取QQ节点
            NodeList nodeList = root.getElementsByTagName("QQ");
           // Same lookup as getWXKey, keyed on the QQ element.
           L.d("qqqqq",nodeList.item(0).getAttributes().item(2).getNodeValue()+"qqq");
            qqKey=nodeList.item(0).getAttributes().item(2).getNodeValue();
   
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
		  return qqKey;
	}
}
