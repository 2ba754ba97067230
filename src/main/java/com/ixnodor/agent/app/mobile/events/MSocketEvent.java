/*
 * Holds the measurements of one socket's connect, send, receive and close phases in public fields
 * and renders them as four JSON object strings, one per phase. Callers fill the fields, then call
 * toStringConnecting, toStringSendData, toStringReceData or toStringDisconnected. Each of these
 * reads the fields at call time and adds the current MSession id as ses_id. The send and receive
 * renderings share one key layout, so the keys dn, dtn, ts, dt and dtt carry send or receive
 * figures depending on which method is called. toFloat3 cuts the accumulated transfer times to
 * three decimals.
 */
package com.ixnodor.agent.app.mobile.events;

public class MSocketEvent extends EventBase
{
	public static final String jsonSocketName = "nest_socket";
    /**
     * Written first, as sc_id, by every rendering.
     */
    public String sockID 				= "";
	public String className 			= "";					//类名
	public String methodName			= "";					//方法名
	public String clientIP				= "";					//本地IP
	public int clientPort				= 0;					//本地端口
	public String serverIP			    = "";					//服务端IP
	public int serverPort				= 0;					//服务端端口号
	public int socketType				= 1;					//socket类型
	public float mDNSTimeMilli			= 0.0f;					//DNS解析时间，单位（毫秒）
    /**
     * Emitted as ts only by toStringConnecting; the disconnect record uses endConnectTimeMilli as
     * its ts instead.
     */
    public long startConnectTimeMilli    = 0;                   //连接开始时间ms
	public float mConnectDurationTimeMilli = 0.0f;			    //建立连接耗时(dt) 单位：毫秒   结束时间 - 开始时间
    public long endConnectTimeMilli    = 0;                    //连接结束时间(ts)
	public String socketStatus			= "";					//socket创建/连接/发送数据/接收数据/关闭
	/**
	 * Emitted as dn in the send record, while sendDataTotalNum goes out as dtn. The connect and
	 * disconnect records write a literal 0 for dn rather than any of these counters.
	 */
	public long sendDataNum				= 0;					//发送数据量，）默认：0单位：Byte
	public long sendDataTotalNum		= 0;					//所有发送数据量，累加,默认：0单位：Byte
	public long sendStartTimeMilli      = 0;                    //发送数据开始时间ms
	public float sendDataTimeMilli 		= 0.0f;					//发送所有数据总时间，开始-结束时间段，单位：ms
	/**
	 * Only this total and recDataTotalTimeMilli pass through toFloat3 before output. The
	 * per-transfer times sendDataTimeMilli and recDataTimeMilli are written at full float
	 * precision.
	 */
	public float sendDataTotalTimeMilli = 0.0f;					//发送所有数据总时间，累加，单位：ms
	public long recDataNum 				= 0;					//接收数据量，）默认：0单位：Byte
	public long recDataTotalNum 		= 0;					//所有接收数据量，累加,默认：0单位：Byte
	public long recStartTimeMilli       = 0;                    //接受数据开始时间ms
	public float recDataTimeMilli 		= 0.0f;					//接受所有数据总时间，开始-结束时间段,单位：ms
	public float recDataTotalTimeMilli 	= 0.0f;					//接受所有数据总时间，累加,单位：ms
	public int errorCode				= 0;					//错误码，默认：0
	public String exceptionInfo 		= "";					//错误描述，

    /**
     * Renders the connection-phase record: client and server endpoints, DNS time, socket type,
     * start timestamp and connect duration, plus status and error. Each value is appended as it
     * is, so a String field set to null prints as the text null inside the quotes.
     */
    public String toStringConnecting()
    {
    	// 构建Json字符串
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // 1.id
        sb.append(q).append("sc_id").append(q)
                .append(":").append(q).append(sockID).append(q).append(",");
        // 2. 类名 cn
        sb.append(q).append("cn_raw").append(q)
    			.append(":").append(q).append(className).append(q).append(",");
        // 3. 所属会话号 ses_id
        sb.append(q).append("ses_id").append(q)
        		.append(":").append(q).append(MSession.getSessionId()).append(q).append(",");
        // 4. 方法名 mn
        sb.append(q).append("mn_raw").append(q)
		.append(":").append(q).append(methodName).append(q).append(",");
        //5,cIP
        sb.append(q).append("cIP").append(q)
                .append(":").append(q).append(clientIP).append(q).append(",");
        //6,cPort
        sb.append(q).append("cPort").append(q)
                .append(":").append(clientPort).append(",");
        //7,sIP
        sb.append(q).append("sIP").append(q)
                .append(":").append(q).append(serverIP).append(q).append(",");
        //8,sPort
        sb.append(q).append("sPort").append(q)
                .append(":").append(serverPort).append(",");
        //9,数量  默认为0
        sb.append(q).append("dn").append(q)
                .append(":").append(0).append(",");
        //10,dns
        sb.append(q).append("dns").append(q)
                .append(":").append(mDNSTimeMilli).append(",");
        //11,st
        sb.append(q).append("st").append(q)
                .append(":").append(socketType).append(",");
        //12,ts
        sb.append(q).append("ts").append(q)
                .append(":").append(startConnectTimeMilli).append(",");
        //13,dt
        sb.append(q).append("dt").append(q)
                .append(":").append(mConnectDurationTimeMilli).append(",");
        //14,ss
        sb.append(q).append("ss").append(q)
                .append(":").append(q).append(socketStatus).append(q).append(",");
        //15,eco
        sb.append(q).append("eco").append(q)
                .append(":").append(errorCode).append(",");
        //16,exc_raw
        sb.append(q).append("exc_raw").append(q)
                .append(":").append(q).append(exceptionInfo).append(q);
        // Every key above ends with a comma except exc_raw, which comes last, so no trailing comma
        // precedes the closing brace.
        sb.append("}");
        return sb.toString();
    }

	/**
	 * Renders the send-phase record, where dn and dt describe the latest transfer and dtn and dtt
	 * the running totals. This method only reads the totals and never adds to them, so whoever
	 * sets the fields must accumulate them.
	 */
	public String toStringSendData()
	{
		// 构建Json字符串
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// 1.socket唯一id sc_id
		sb.append(q).append("sc_id").append(q)
				.append(":").append(q).append(sockID).append(q).append(",");
		// 2.cIP
		sb.append(q).append("cIP").append(q)
				.append(":").append(q).append(clientIP).append(q).append(",");
		//3,
		sb.append(q).append("ses_id").append(q)
				.append(":").append(q).append(MSession.getSessionId()).append(q).append(",");
		//4,
		sb.append(q).append("sIP").append(q)
				.append(":").append(q).append(serverIP).append(q).append(",");
		//5
		sb.append(q).append("sPort").append(q)
				.append(":").append(serverPort).append(",");
		//6
        sb.append(q).append("dn").append(q)
                .append(":").append(sendDataNum).append(",");
		//7
        sb.append(q).append("dtn").append(q)
                .append(":").append(sendDataTotalNum).append(",");
        //8
        sb.append(q).append("ts").append(q)
				.append(":").append(sendStartTimeMilli).append(",");
        //9
        sb.append(q).append("dt").append(q)
                .append(":").append(sendDataTimeMilli).append(",");
        //10
        sb.append(q).append("dtt").append(q)
                .append(":").append(toFloat3(sendDataTotalTimeMilli)).append(",");

		//11
        sb.append(q).append("ss").append(q)
				.append(":").append(q).append(socketStatus).append(q).append(",");
		//12
        sb.append(q).append("eco").append(q)
				.append(":").append(errorCode).append(",");
		//13
        sb.append(q).append("exc_raw").append(q)
				.append(":").append(q).append(exceptionInfo).append(q);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Same keys in the same order as toStringSendData, filled from the rec* fields, so the two
	 * records differ only in their values.
	 */
	public String toStringReceData()
	{
		// 构建Json字符串
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// 1.socket唯一id sc_id
		sb.append(q).append("sc_id").append(q)
				.append(":").append(q).append(sockID).append(q).append(",");
		// 2.cIP
		sb.append(q).append("cIP").append(q)
				.append(":").append(q).append(clientIP).append(q).append(",");
		//3,
		sb.append(q).append("ses_id").append(q)
				.append(":").append(q).append(MSession.getSessionId()).append(q).append(",");
		//4,
		sb.append(q).append("sIP").append(q)
				.append(":").append(q).append(serverIP).append(q).append(",");
		//5
		sb.append(q).append("sPort").append(q)
				.append(":").append(serverPort).append(",");
		//6
        sb.append(q).append("dn").append(q)
                .append(":").append(recDataNum).append(",");
		//7
        sb.append(q).append("dtn").append(q)
                .append(":").append(recDataTotalNum).append(",");
        //8
        sb.append(q).append("ts").append(q)
				.append(":").append(recStartTimeMilli).append(",");
        //9
        sb.append(q).append("dt").append(q)
                .append(":").append(recDataTimeMilli).append(",");
        //10
        sb.append(q).append("dtt").append(q)
                .append(":").append(toFloat3(recDataTotalTimeMilli)).append(",");

		//11
        sb.append(q).append("ss").append(q)
				.append(":").append(q).append(socketStatus).append(q).append(",");
		//12
        sb.append(q).append("eco").append(q)
				.append(":").append(errorCode).append(",");
		//13
        sb.append(q).append("exc_raw").append(q)
				.append(":").append(q).append(exceptionInfo).append(q);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Renders the close record with its own key order, with ss second. It carries no DNS, duration
	 * or transfer figures: dn is fixed at 0 and ts is the end-of-connection time.
	 */
	public String toStringDisconnected()
	{
		// 构建Json字符串
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// 1.socket唯一id sc_id
		sb.append(q).append("sc_id").append(q)
				.append(":").append(q).append(sockID).append(q).append(",");
        //2
        sb.append(q).append("ss").append(q)
                .append(":").append(q).append(socketStatus).append(q).append(",");
		// 3.所属会话号 ses_id
		sb.append(q).append("ses_id").append(q)
				.append(":").append(q).append(MSession.getSessionId()).append(q).append(",");
        //4
        sb.append(q).append("dn").append(q)
                .append(":").append(0).append(",");
        //5
        sb.append(q).append("cIP").append(q)
                .append(":").append(q).append(clientIP).append(q).append(",");
        //6
        sb.append(q).append("sIP").append(q)
                .append(":").append(q).append(serverIP).append(q).append(",");
        //7
        sb.append(q).append("sPort").append(q)
                .append(":").append(serverPort).append(",");
        //8
        sb.append(q).append("st").append(q)
                .append(":").append(socketType).append(",");
        //9
        sb.append(q).append("ts").append(q)
				.append(":").append(endConnectTimeMilli).append(",");
        //10
        sb.append(q).append("eco").append(q)
                .append(":").append(errorCode).append(",");
        //11
        sb.append(q).append("exc_raw").append(q)
                .append(":").append(q).append(exceptionInfo).append(q);
		sb.append("}");
		return sb.toString();
	}

    // 截断保留三位小数
    public static float toFloat3(float d) {
        // Multiplies by 1000 in float, casts to long to drop the fraction, then divides back in
        // double. Example: 12.3456f gives 12345.6, cut to 12345, and is returned as 12.345. For
        // -1.2345f the product -1234.5 becomes -1234, so negatives move toward zero. NaN becomes 0
        // through the long cast, and values beyond the long range saturate at its limits.
        double truncated = (long) (d * 1000.0f);
        return (float) (truncated / 1000.0);
    }
}
