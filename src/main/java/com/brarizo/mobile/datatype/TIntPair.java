/*
 * Wraps two ints in one JSON array in argument order, e.g. (4, 7) gives [4,7]; getValue returns
 * that text.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;
import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;

import org.json.JSONArray;

public class TIntPair {

	JSONArray json = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/datatype/TIntPair", "<init>");

	public TIntPair(int a, int b) {
		try {
			json.put(a);
			json.put(b);
		} catch (Exception ex) {
			BFDLog.e("your params error");
		}
	}

	public String getValue() {
		if (json != null) {
			return json.toString();
		} else {
			return null;
		}
	}
}
