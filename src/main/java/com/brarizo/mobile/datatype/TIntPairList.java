/*
 * Turns two equal-length int arrays into a JSON array of two-element arrays taken index by index;
 * getValue returns its text, or null if none was built.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;
import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;

import org.json.JSONArray;

public class TIntPairList {

	private JSONArray json;

	// [[1,2], [3,4]]
	public TIntPairList(int[] a, int[] b) {
		// Unequal lengths log and return early, leaving json null.
		if (a.length != b.length) {
			BFDLog.e("your Array length is different");
			return;
		} else {
			json = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/datatype/TIntPairList", "<init>");
			for (int index = 0; index < a.length; index++) {
				JSONArray array = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/datatype/TIntPairList", "<init>");
				// Each pair has its own try, so one failed put drops only that pair and the loop
				// goes on.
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
