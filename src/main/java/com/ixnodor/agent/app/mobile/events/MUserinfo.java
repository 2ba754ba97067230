/*
 * Renders a user's app key, uid, id and optional extra attributes as one JSON object string.
 * toString writes app_key and uid_raw, then appends the nested user_info object built by
 * user_info_totring. In that object id appears as cwsa_user_id, followed by one entry per
 * ext_user_info pair.
 */
package com.ixnodor.agent.app.mobile.events;

import java.util.Iterator;
import java.util.Map;

public class MUserinfo extends EventBase
{
	public static final String jsonPropName = "userinfo";// 属性名
	public String app_key;						//appKey
	public String uid;						//uid
	public String id;						//id
	public Map<String,String> ext_user_info;

	private String user_info_totring()
	{
		String valuestr = q + "user_info" + q + ":" + "{";
		valuestr += q + "cwsa_user_id" + q + ":" + q + id + q ;

		// When ext_user_info is null the nested object holds only cwsa_user_id. Otherwise the
		// pairs follow the map's key iteration order.
		if(null!=ext_user_info)
		{

			Iterator iterInfo = ext_user_info.keySet().iterator();
			while(iterInfo.hasNext()) {
				String key = (String)iterInfo.next();			//key
				String value = ext_user_info.get(key);//值
				valuestr += ","+q + key + q + ":" + q + value + q ;
			}
		}
		valuestr +="}";
		return valuestr ;
	}

	@Override
	public String toString()
	{
		// 构建Json字符串
		StringBuilder sb = new StringBuilder();
		sb.append("{");

		sb.append(q).append("app_key").append(q)
				.append(":").append(q).append(app_key).append(q).append(",");
		// uid
		sb.append(q).append("uid_raw").append(q)
				.append(":").append(q).append(uid).append(q).append(",");

		sb.append(user_info_totring());
		sb.append("}");
		return sb.toString();
	}
}
