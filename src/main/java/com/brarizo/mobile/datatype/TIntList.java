/*
 * Wraps three ints in one JSON array, filled in the constructor in argument order, e.g. (1, 2, 3)
 * gives [1,2,3]; getValue returns that text.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;
import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;

import org.json.JSONArray;

public class TIntList {

	JSONArray json = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/datatype/TIntList", "<init>");

	public TIntList(int a, int b, int c) {
		try {
			json.put(a);
			json.put(b);
			json.put(c);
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
