/*
 * Turns two equal-length double arrays into a JSON array of [x, y] pairs taken index by index;
 * getValue returns its text, or null when the lengths differ and nothing was built.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;
import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;

import org.json.JSONArray;
import org.json.JSONException;

public class TCoordList {

	private JSONArray json;

	public TCoordList(double[] x, double[] y) {
		if (x.length != y.length) {
			BFDLog.e("your Array length is different");
			return;
		} else {
			json = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/datatype/TCoordList", "<init>");
			for (int index = 0; index < x.length; index++) {
				// The try sits inside the loop, so a pair that JSON rejects (a NaN or infinite
				// double) is logged and dropped while later pairs still go in.
				try {
					JSONArray array = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/datatype/TCoordList", "<init>");
					array.put(x[index]);
					array.put(y[index]);
					json.put(array);
				} catch (JSONException e) {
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
