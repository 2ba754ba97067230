/*
 * Wraps the standard socket and DNS factories so that, when MobileDispatcher.mServerConfig exists
 * and isOpenSocket is set, lookups are timed and sockets are built as IxnodorSocket; otherwise
 * each call goes straight to the plain JDK constructor or method. DNS timings land in the shared
 * DNSMap, keyed by getKey as "hostName_hostAddress". The connecting Socket factories hand the
 * measured connect time to IxnodorSocket.SocketConnect on success. On failure they report through
 * SocketConnectException, which builds an MSocketEvent for MobileDispatcher.dbinsert, and then
 * rethrow the original exception. The InetAddress-based factories do no lookup of their own, so on
 * failure they read the earlier DNS time back from DNSMap through getDuration.
 */
package com.ixnodor.agent.app.mobile.g2;

import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.mobile.events.MSocketEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SocketInjector {
	/**注入*/
	//DNS_TIME
	public static ConcurrentHashMap<String, Float> DNSMap = new ConcurrentHashMap<String, Float>();
	public static InetAddress[] getAllByName(String host) throws UnknownHostException {
		
		
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long dnsBeginTimeNano = System.nanoTime();
			InetAddress[] INetBack = InetAddress.getAllByName(host);
			long dnsEndTimeNano = System.nanoTime();
			// Only the first returned address is keyed, so the other addresses of a multi-address
			// host get no entry of their own.
			DNSMap.put(getKey(INetBack[0]), countDurationNanoToMilli(dnsBeginTimeNano, dnsEndTimeNano));
			return INetBack;
		} else {
			return InetAddress.getAllByName(host);
		}
	}

	
	public static InetAddress getByAddress(byte[] addr) throws UnknownHostException {
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long dnsBeginTimeNano = System.nanoTime();
			InetAddress INetBack = InetAddress.getByAddress(addr);
			long dnsEndTimeNano = System.nanoTime();
			DNSMap.put(getKey(INetBack), countDurationNanoToMilli(dnsBeginTimeNano, dnsEndTimeNano));
			return INetBack;
		} else {
			return InetAddress.getByAddress(addr);
		}
	}

	
	public static InetAddress getByAddress(String host, byte[] addr) throws UnknownHostException {
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long dnsBeginTimeNano = System.nanoTime();
			InetAddress INetBack = InetAddress.getByAddress(host, addr);
			long dnsEndTimeNano = System.nanoTime();
			DNSMap.put(getKey(INetBack), countDurationNanoToMilli(dnsBeginTimeNano, dnsEndTimeNano));
			return INetBack;
		} else {
			return InetAddress.getByAddress(host, addr);
		}
	}

	
	public static InetAddress getByName(String host) throws UnknownHostException {
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long dnsBeginTimeNano = System.nanoTime();
			InetAddress INetBack = InetAddress.getByName(host);
			long dnsEndTimeNano = System.nanoTime();
			DNSMap.put(getKey(INetBack), countDurationNanoToMilli(dnsBeginTimeNano, dnsEndTimeNano));
			return INetBack;
		} else {
			return InetAddress.getByName(host);
		}
	}

	
	public static InetSocketAddress createUnresolved(String host, int port) {
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long dnsBeginTimeNano = System.nanoTime();
			InetSocketAddress InetSocketBack = InetSocketAddress.createUnresolved(host, port);
			long dnsEndTimeNano = System.nanoTime();
			// createUnresolved does no lookup, so getAddress() is null; getKey then hits a
			// NullPointerException and returns "-", and the near-zero time is stored under "-".
			DNSMap.put(getKey(InetSocketBack.getAddress()), countDurationNanoToMilli(dnsBeginTimeNano, dnsEndTimeNano));
			return InetSocketBack;
		} else {
			return InetSocketAddress.createUnresolved(host, port);
		}
	}

	
	public static InetSocketAddress InetSocketAddress(String host, int port) {
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long dnsBeginTimeNano = System.nanoTime();
			// This constructor tries to resolve the host; if resolution fails, getAddress() is
			// null and the timing is stored under "-".
			InetSocketAddress InetSocketBack = new InetSocketAddress(host, port);
			long dnsEndTimeNano = System.nanoTime();
			DNSMap.put(getKey(InetSocketBack.getAddress()), countDurationNanoToMilli(dnsBeginTimeNano, dnsEndTimeNano));
			return InetSocketBack;
		} else {
			return new InetSocketAddress(host, port);
		}
	}

	// ************ GetKey *****************//
	public static String getKey(InetAddress address) {
		try {
			return address.getHostName() + "_" + address.getHostAddress();
		} catch (Exception e) {
			return "-";
		}
	}

	/** SOCKET */

	public static Socket Socket(){
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			return new IxnodorSocket();
		}else{
			return new Socket();
		}
	}

	
	public static Socket Socket(Proxy proxy){
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			return new IxnodorSocket(proxy);
		}else{
			return new Socket(proxy);
		}
	}

	
	/**
	 * Unlike the other factories, this one always builds a IxnodorSocket, whether or not the
	 * config switch is on.
	 */
	public static Socket Socket(SocketImpl impl) throws SocketException{
		return new IxnodorSocket(impl);
	}

	
	/**
	 * startTimeNano is taken before getDnsTime, so the reported connect duration includes that
	 * separate lookup as well as whatever resolution and connect the IxnodorSocket constructor
	 * does. The wall-clock connectBeginTime comes from IxnodorTimer rather than nanoTime.
	 */
	public static Socket Socket(String host, int port) throws UnknownHostException, IOException{
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long connectBeginTime = IxnodorTimer.getIxnodorTimeMilli();
			long startTimeNano = System.nanoTime();
			// Does its own lookup to get a DNS time for a possible failure report. It never
			// throws, so a host that cannot resolve still reaches the socket constructor, which
			// raises the real exception.
			float mDNSTimeMilli = getDnsTime(host);
			try{
				IxnodorSocket socket = new IxnodorSocket(host, port);
				long endTimeNano = System.nanoTime();
				socket.SocketConnect(connectBeginTime, countDurationNanoToMilli(startTimeNano, endTimeNano));
				return socket;
			}catch (UnknownHostException e){
				long endTimeNano = System.nanoTime();
				SocketConnectException(e, host, port, countDurationNanoToMilli(startTimeNano, endTimeNano),mDNSTimeMilli);
				throw e;
			}catch (IOException e){
				long endTimeNano = System.nanoTime();
				SocketConnectException(e, host, port, countDurationNanoToMilli(startTimeNano, endTimeNano),mDNSTimeMilli);
				throw e;
			}
		}else{
			return new Socket(host, port);
		}
	}

	
	public static Socket Socket(String host, int port, InetAddress localAddr, int localPort) throws IOException{
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long connectBeginTime = IxnodorTimer.getIxnodorTimeMilli();
			long startTimeNano = System.nanoTime();
			float mDNSTimeMilli = getDnsTime(host);
			try{
				IxnodorSocket socket = new IxnodorSocket(host, port, localAddr, localPort);
				long endTimeNano = System.nanoTime();
				socket.SocketConnect(connectBeginTime, countDurationNanoToMilli(startTimeNano, endTimeNano));
				return socket;
			}catch (IOException e){
				long endTimeNano = System.nanoTime();
				SocketConnectException(e, host, port, countDurationNanoToMilli(startTimeNano, endTimeNano),mDNSTimeMilli);
				throw e;
			}
		}else{
			return new Socket(host, port, localAddr, localPort);
		}
	}

	
	public static Socket Socket(String host, int port, boolean stream) throws IOException{
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long connectBeginTime = IxnodorTimer.getIxnodorTimeMilli();
			long startTimeNano = System.nanoTime();
			float mDNSTimeMilli = getDnsTime(host);
			try{
				IxnodorSocket socket = new IxnodorSocket(host, port, stream);
				long endTimeNano = System.nanoTime();
				socket.SocketConnect(connectBeginTime, countDurationNanoToMilli(startTimeNano, endTimeNano));
				return socket;
			}catch (IOException e){
				long endTimeNano = System.nanoTime();
				SocketConnectException(e, host, port, countDurationNanoToMilli(startTimeNano, endTimeNano),mDNSTimeMilli);
				throw e;
			}
		}else{
			return new Socket(host, port, stream);
		}
	}

	
	/**
	 * Nothing is resolved here, so the DNS time for a failure report is whatever DNSMap last
	 * recorded for this address, or 0 if it never went through one of the timed lookups.
	 */
	public static Socket Socket(InetAddress address, int port) throws IOException{
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long connectBeginTime = IxnodorTimer.getIxnodorTimeMilli();
			long startTimeNano = System.nanoTime();
			try{
				IxnodorSocket socket = new IxnodorSocket(address, port);
				long endTimeNano = System.nanoTime();
				socket.SocketConnect(connectBeginTime, countDurationNanoToMilli(startTimeNano, endTimeNano));
				return socket;
			}catch (IOException e){
				long endTimeNano = System.nanoTime();
				float countDurationNanoToMilli = countDurationNanoToMilli(startTimeNano, endTimeNano);
				float duration = getDuration(getKey(address));
				// The numeric address is reported as serverIP because no host string was passed
				// in.
				SocketConnectException(e, address.getHostAddress(), port, countDurationNanoToMilli,duration);
				throw e;
			}
		}else{
			return new Socket(address, port);
		}
	}

	
	public static Socket Socket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException{
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long connectBeginTime = IxnodorTimer.getIxnodorTimeMilli();
			long startTimeNano = System.nanoTime();
			try{
				IxnodorSocket socket = new IxnodorSocket(address, port, localAddr, localPort);
				long endTimeNano = System.nanoTime();
				socket.SocketConnect(connectBeginTime, countDurationNanoToMilli(startTimeNano, endTimeNano));
				return socket;
			}catch (IOException e){
				long endTimeNano = System.nanoTime();
				float countDurationNanoToMilli = countDurationNanoToMilli(startTimeNano, endTimeNano);
				float duration = getDuration(getKey(address));
				SocketConnectException(e, address.getHostAddress(), port, countDurationNanoToMilli,duration);
				throw e;
			}
		}else{
			return new Socket(address, port, localAddr, localPort);
		}
	}

	
	public static Socket Socket(InetAddress address, int port, boolean stream) throws IOException{
		if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
			long connectBeginTime = IxnodorTimer.getIxnodorTimeMilli();
			long startTimeNano = System.nanoTime();
			try{
				IxnodorSocket socket = new IxnodorSocket(address, port, stream);
				long endTimeNano = System.nanoTime();
				socket.SocketConnect(connectBeginTime, countDurationNanoToMilli(startTimeNano, endTimeNano));
				return socket;
			}catch (IOException e){
				long endTimeNano = System.nanoTime();
				float countDurationNanoToMilli = countDurationNanoToMilli(startTimeNano, endTimeNano);
				float duration = getDuration(getKey(address));
				SocketConnectException(e, address.getHostAddress(), port, countDurationNanoToMilli, duration);
				throw e;
			}
		}else{
			return new Socket(address, port, stream);
		}
	}
	
	// ***************************** 数据封装方法 ***************************//

	public static float countDurationNanoToMilli(long startTimeNano, long endTimeNano) {
		long elapsedTimeMicroSeconds = ((endTimeNano - startTimeNano) / 1000);
		return elapsedTimeMicroSeconds / 1000f;
	}
	
	/**
	 * Always returns the elapsed time, even when the lookup fails. Only a successful lookup is
	 * also written to DNSMap.
	 */
	private static float getDnsTime(String dstName){
		float mDNSTimeMilli = 0;
		long beginTimeNano = System.nanoTime();
		try {
			InetAddress INetBack = InetAddress.getByName(dstName);
			long endTimeNano = System.nanoTime();
			DNSMap.put(getKey(INetBack), countDurationNanoToMilli(beginTimeNano, endTimeNano));
			mDNSTimeMilli = countDurationNanoToMilli(beginTimeNano, endTimeNano);
		} catch (UnknownHostException e) {
			long endTimeNano = System.nanoTime();
			mDNSTimeMilli = countDurationNanoToMilli(beginTimeNano, endTimeNano);
		}catch (Exception e){
			long endTimeNano = System.nanoTime();
			mDNSTimeMilli = countDurationNanoToMilli(beginTimeNano, endTimeNano);
		}
		
		return mDNSTimeMilli;
	}
	
	
	/**
	 * Builds a failed-connect event (socketStatus "1") and hands it to MobileDispatcher.dbinsert.
	 * The start time is taken now, at failure time, not when the connect began. dnsTimeMilli is
	 * the DNS time the caller measured.
	 */
	public static void SocketConnectException(Exception e, String serverIP, int serverPort,
			float mConnectDurationTimeMilli,float dnsTimeMilli) {
		try {
			// The switch is checked again because this method is public and may be called from
			// outside the guarded factories. The whole body sits in a try block, so a failure
			// while building or storing the event is only printed and the caller still rethrows
			// its own exception.
			if (MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenSocket) {
				MSocketEvent msocket = new MSocketEvent();
				msocket.sockID = initSocketID(serverIP);
				msocket.className = "";
				msocket.methodName = "";
				msocket.clientIP = "";
				msocket.clientPort = 0;
				msocket.serverIP = serverIP;
				msocket.serverPort = serverPort;
				msocket.startConnectTimeMilli = IxnodorTimer.getIxnodorTimeMilli();
				msocket.socketStatus = "1";
				msocket.mDNSTimeMilli = dnsTimeMilli;
				msocket.mConnectDurationTimeMilli = mConnectDurationTimeMilli;
				// errorCode and exceptionInfo start at neutral values before the exception is
				// handed to NIOSocketInjector.socketErrorEnum together with the event.
				msocket.errorCode = 0;
				msocket.exceptionInfo = "";
				NIOSocketInjector.socketErrorEnum(msocket,e);
				// The last argument, 1, and the "nest_socket" name are passed through as they
				// stand to MobileDispatcher.dbinsert.
				MobileDispatcher.dbinsert(msocket.toStringConnecting(),"nest_socket",msocket,1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 for a key that was never recorded. The map is read twice, so the value comes from
	 * the second get.
	 */
	public static float getDuration(String key){
		if(DNSMap.get(key) != null){
			return DNSMap.get(key);
		}else{
			return 0;
		}
	}
	
	 /**
	  * The high bits come from the server string's hash. The low bits XOR the device id hash with
	  * the current-millis hash, so two calls in the same millisecond for the same server give the
	  * same id.
	  */
	 public static String initSocketID(String serverIP){
	    	String dev_id = EventsHolder.deviceId();
			String time = String.valueOf(System.currentTimeMillis());
			long hashcode1 = serverIP.hashCode();
			long hashcode2 = dev_id.hashCode() ^ time.hashCode();
			return new UUID(hashcode1, hashcode2).toString();
	    }
}
