/*
 * Pairs each string of a with the int at the same index of b, giving e.g. [["x",1],["y",2]] as one
 * JSON array; getValue returns its text, or null when a is null or the lengths differ.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;
import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;

import org.json.JSONArray;

public class TStrIntList {
	private JSONArray json;

	public TStrIntList(String[] a, int[] b) {
		if (a == null) {
			BFDLog.e("your params null");
			return;
		} else if (a.length != b.length) {
			BFDLog.e("your Array length is different");
			return;
		} else {
			json = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/datatype/TStrIntList", "<init>");
			// Each inner array is built in its own try, so one failed put skips that pair and the
			// loop continues.
			for (int index = 0; index < a.length; index++) {
				JSONArray array = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/datatype/TStrIntList", "<init>");
				try {
					array.put(a[index]);
					array.put(b[index]);
					json.put(array);
				} catch (Exception e) {
					BFDLog.e("your params error");
				}
			}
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
