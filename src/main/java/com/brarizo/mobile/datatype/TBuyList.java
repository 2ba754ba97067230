/*
 * Packs three parallel arrays into one JSON array holding an object per index, with keys "i", "p"
 * and "n", and getValue returns that array as text or null if none was built.
 */
package com.brarizo.mobile.datatype;

import com.brarizo.mobile.utils.BFDLog;
import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBuyList {
	JSONArray json;

	public TBuyList(String[] i, double[] p, int[] n) {
		if (i == null) {
			BFDLog.e("your itemId is null in TBuyList");
			return;
		}
		// All three lengths must match; e.g. i of length 2 with p of length 3 logs an error and
		// leaves json null.
		if (i.length == p.length && p.length == n.length) {
			json = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/datatype/TBuyList", "<init>");
			// json is assigned before the loop, so if a put throws partway, getValue still returns
			// the objects added before the failure.
			try {
				for (int index = 0; index < i.length; index++) {
					JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/datatype/TBuyList", "<init>");
					jsonObject.put("i", i[index]);
					jsonObject.put("p", p[index]);
					jsonObject.put("n", n[index]);
					json.put(jsonObject);
				}
			} catch (JSONException e) {
				BFDLog.e("your params error in TBuylist");
			}

		} else {
			BFDLog.e("your Array length is different in TBuyList");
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
