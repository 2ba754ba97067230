/*
 * Pairs each string of a with the string at the same index of b, and collects the two-element
 * arrays in one outer JSON array; getValue returns its text or null.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;
import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;

import org.json.JSONArray;

public class TJsonPtree {

	private JSONArray json;

	// [["1", "11"], ["2", "2"],["3","222"]]
	public TJsonPtree(String[] a, String[] b) {
		// A null array or unequal lengths return before json is set, so getValue returns null;
		// e.g. a of length 3 with b of length 2 is rejected.
		if (a == null || b == null) {
			BFDLog.e("your params null");
			return;
		}
		if (a.length != b.length) {
			BFDLog.e("your Array length is different");
			return;
		} else {
			json = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/datatype/TJsonPtree", "<init>");
			for (int index = 0; index < a.length; index++) {
				// Each inner array is filled in its own try, so a failed put skips just that pair.
				JSONArray array = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/datatype/TJsonPtree", "<init>");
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
