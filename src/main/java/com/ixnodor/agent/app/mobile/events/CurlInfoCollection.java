/*
 * Runs a TCP listener on its own thread, bound to the loopback address, that handles one
 * connection at a time. It reads each connection to the end of the stream and turns the text into
 * an MRequest, which it stores through MobileDispatcher.dbinsert. Before each connection is read,
 * the listener checks MobileDispatcher.mServerConfig. If the config is null or isOpenCurl is
 * false, the server socket is closed and the thread ends. parseMRequest splits the payload on a
 * fixed delimiter and reads the fields by position, so the sender must keep the field order.
 */
package com.ixnodor.agent.app.mobile.events;

import com.ixnodor.agent.app.log.CLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * 开启本地服务，用于接收宿主APP通过curl方式上报的网络数据
 */
public class CurlInfoCollection extends Thread {
	
	//接收宿主APP的网络数据的端口
	public static final int PORT = 26789;

	@Override
	public void run() {
		// run only delegates, so the whole accept loop blocks this thread until the server socket
		// closes or fails.
		initSocketServer();
	}

	public void initSocketServer() {
		
		ServerSocket server = null;
		InputStream is = null;
		StringBuffer dataBuffer = new StringBuffer(); // 数据缓存区
		byte[] revData = new byte[1024];
		Arrays.fill(revData, (byte) 0x20);
		
		try {
			// Binding to the loopback address means only processes on the same device can connect.
			// If PORT is already taken, this throws an IOException, which the outer catch logs
			// before the thread ends.
			server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
			boolean listening = true;
			while(listening){
				Socket socket = server.accept();
				if (socket == null) {
					CLog.d("[IXNODOR]", "socket is null now.");
					break;
				}
				try {
					//判断是否关闭了该方式的收集
					if(MobileDispatcher.mServerConfig == null || !MobileDispatcher.mServerConfig.isOpenCurl){
						// The switch is read once per accepted connection, so turning collection
						// off takes effect only when the next sender connects. That connection is
						// closed unread by the finally block.
						CLog.d("[IXNODOR]", "Curl collector is closing.");
						if (server.isBound() && !server.isClosed()) {
							server.close();
							listening = false;
							continue;
						}
					}
				
					is = socket.getInputStream();
					dataBuffer = new StringBuffer();
					// 读取缓冲区
					int length = is.read(revData);
					// Reading continues until the sender closes its side and read returns -1. Each
					// 1024-byte chunk is trimmed before it is appended, so whitespace at a chunk
					// edge is lost.
					while(length > 0){
						String s = new String(revData, 0, length).trim();
						// 将缓冲区数据加入缓冲区
						dataBuffer.append(s);
						Arrays.fill(revData, (byte) 0x20);
						length = is.read(revData);
					}
					if (dataBuffer.length() > 0) {
						String data = dataBuffer.toString().trim();
						MRequest r = parseMRequest(data);
						if(r != null){
							MobileDispatcher.dbinsert(r.toString(), "requests", r, 0);
						}
					}
				} catch (IOException e) {
					CLog.d("[IXNODOR]", e.toString());
				} finally {
					// Closing in finally releases the connection even when reading throws.
					socket.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			CLog.d("[IXNODOR]", e.toString());
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * product {@link MRequest} from original data,
	 * fields are separated by ";cwsa;", each field after the url is "key:value"
	 * 
	 * @param dat original data from curl method
	 * @return {@link MRequest}
	 */
	private MRequest parseMRequest(String dat) 
	{
		MRequest r = new MRequest();
		String [] datArr = dat.split(";cwsa;");
		// Indexes 0 and 2 through 10 are read, so fewer than 11 fields is rejected up front. Field
		// 1 is never used.
		if (datArr.length < 11) {
			CLog.d("[IXNODOR]", "Curl data has too few fields.");
			return null;
		}
		try {
			r.url = datArr[0];
			// For every field after the url, only the text between the first and second colon is
			// kept. For example, "x:12.7" gives 12.7, and the cast makes it 12. A field with no
			// colon throws and is caught below.
			r.first_packet_time = (int)Double.parseDouble(datArr[2].split(":")[1]);
			r.is_error = Integer.parseInt(datArr[3].split(":")[1]);
			r.receive = Integer.parseInt(datArr[4].split(":")[1]);
			r.response_time = (int)Double.parseDouble(datArr[5].split(":")[1]);
			r.send = Integer.parseInt(datArr[6].split(":")[1]);
			r.execute_time = (Double.valueOf(datArr[7].split(":")[1])).longValue();
			r.error_type = datArr[9].split(":")[1];
			
			// error_code is set only when is_error is 1. A "network" error gets a "curl_" prefix,
			// so code 7 becomes "curl_7", while "http" codes are kept as sent. Any other type
			// leaves error_code unchanged.
			if(r.is_error == 1 && r.error_type.equals("network")){
				r.error_code = "curl_"+datArr[8].split(":")[1];
			}
			if(r.is_error == 1 && r.error_type.equals("http")){
				r.error_code = datArr[8].split(":")[1];
			}
			r.httpMethod = datArr[10].split(":")[1];
		} catch (RuntimeException e) {
			// A bad number or a missing field drops the whole record instead of storing a partial
			// one.
			CLog.d("[IXNODOR]", e.toString());
			return null;
		}
		return r;
	}
}
