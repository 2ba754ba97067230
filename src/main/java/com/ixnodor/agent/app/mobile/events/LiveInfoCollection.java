/*
 * Runs a TCP listener on its own thread, bound to the loopback address, that reads each
 * connection's text to the end of the stream and passes it to parseLiveData. Parsing and upload
 * run on MobileDispatcher.fixedThreadPool, so the accept loop can take the next connection without
 * waiting. The payload has four "&&"-separated parts, which are parsed into an MLiveEvent. The
 * event is filled with app, device and session fields and sent through
 * DataUploadUtil.submitLiveData. rID and sess_id are shared by those pool tasks and give all live
 * events of one session the same generated ID.
 */
package com.ixnodor.agent.app.mobile.events;

import android.os.Build;

import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.mobile.dataupload.DataUploadUtil;
import com.ixnodor.agent.app.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Open The Service for receiving the bytes data of Live Stream.
 */
public class LiveInfoCollection extends Thread
{
	//Listen Port
	public static final int PORT = 26791;
	/**
	 * This ID is generated when the session changes and reused until MSession reports a different
	 * session ID.
	 */
	public String rID = "";
	/**
	 * The first event compares against "-1", so unless the session ID equals that literal, a new
	 * rID is generated.
	 */
	public String sess_id = "-1";
    public static long preSendTime = 0;

	@Override
	public void run()
	{
		initSocketServer();
	}

	public void initSocketServer()
	{
        CLog.i("[IXNODOR]", "Start Live Server Socket.");
		ServerSocket server = null;
        InputStream is = null;
        StringBuffer buffer = new StringBuffer();
        byte[] revData = new byte[1024];
        Arrays.fill(revData, (byte) 0x20);

		try
		{
			// Unlike the curl listener, there is no config switch here; the loop runs until accept
			// or a close throws.
			server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
			boolean listening = true;
			while (listening)
			{
				Socket socket = server.accept();
				if (socket == null)
				{
					CLog.d("[IXNODOR]", "live socket is null now.");
					break;
				}
				try
				{
                    is = socket.getInputStream();
                    buffer = new StringBuffer();
                    // Reading continues until the sender closes its side. Each 1024-byte chunk is
                    // trimmed before it is appended.
                    int length = is.read(revData);
                    while (length > 0)
                    {
                        String s = new String(revData, 0, length).trim();
                        buffer.append(s);
                        Arrays.fill(revData, (byte) 0x20);
                        length = is.read(revData);
                    }
                    if (!buffer.equals(""))
                    {
                        String data = buffer.toString().trim();
                        parseLiveData(data);
                    }
				} catch (IOException e)
				{
					CLog.d("[IXNODOR]", e.toString());
				} finally
				{
					socket.close();
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			CLog.d("[IXNODOR]", e.toString());
		} catch (Error e)
		{
			e.printStackTrace();
		}
	}
	
	private void parseLiveData(String data)
	{
		try
		{
            CLog.i("[IXNODOR]", "Live origin data : " + data);
			// A final local copy is needed because the anonymous Runnable captures it.
			final String finalLiveData = data;
			Runnable runnable = new Runnable(){
				@Override
				public void run()
				{
					MLiveEvent liveData = parse(finalLiveData);
					if(liveData != null)
					{
						liveData.basic_a_v = EventsHolder.versionName();
						liveData.basic_ak = ConfManager.mappInfo.getAppKey();
						String deviceType = android.os.Build.BRAND + " " +
											android.os.Build.MODEL;
						liveData.basic_dv = deviceType;
						liveData.basic_fm = EventsHolder.getAccess();
						// For example, when the session changes from A to B, a new rID is made and
						// stored. Later events in B reuse it until the session changes again.
						if(!sess_id.equals(MSession.getSessionId()))
						{
							sess_id = MSession.getSessionId();
							rID =  StringUtil.getUniqueID();
							liveData.basic_rID = rID;
						}else{
							liveData.basic_rID = rID;
						}
						liveData.basic_rid = "";
						liveData.basic_sv = android.os.Build.VERSION.RELEASE;
						liveData.basic_uid = MobileDispatcher.uid;
						
						// Payloads that fail to parse are dropped here without any upload.
						DataUploadUtil.submitLiveData(liveData.toString());
					}
				}
			};
			// If the pool rejects the task, the exception is caught below and this payload is
			// lost.
			MobileDispatcher.fixedThreadPool.execute(runnable);
		} catch(Exception e)
		{
			e.printStackTrace();
		} catch (Error e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * make the data into object;
	 * live data consists of four parts separated by "&&",
	 * fields inside a part are separated by "||", entries of errors and backtraces by "@@".
	 * @param s
	 * @return
	 */
	private MLiveEvent parse(String s)
	{
		MLiveEvent event = null;
		try 
		{
			CLog.e("[IXNODOR]", "live data : " + s);
			if(s == null || s.equals("")){
				return event;
			}
			// The sender uses the placeholders "error" and "bk" for empty parts, which keeps the
			// count at exactly four. Any other count yields null and nothing is sent.
			String [] liveArr = s.split("&&");
			/**
			 *  0:average_data 
			 *  1:event_data 
			 *  2:errors 
			 *  3:backtrace 
			 */
			if(liveArr != null && liveArr.length == 4)
			{
				event = handleLiveData(liveArr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return event;
	}
	
	/**
	 * 处理数据(app端收集到的原始数据处理)；
	 * @param liveArr
	 * @return
	 */
	public MLiveEvent handleLiveData(String [] liveArr)
	{
		MLiveEvent event = new MLiveEvent();
		try
		{
			if(liveArr.length == 4)
			{
				String averageData = liveArr[0];
				String [] avArr = averageData.split("\\|\\|");
				// With fewer than 8 fields, the av values keep their defaults but the event is
				// still returned.
				if(avArr.length >= 8)
				{
					event.av_dt = Integer.parseInt(avArr[0].toString());    
					event.av_aid = Integer.parseInt(avArr[1].toString());    
					event.av_asr = Integer.parseInt(avArr[2].toString());   
					event.av_fr = Integer.parseInt(avArr[3].toString());    
					event.av_ht = Integer.parseInt(avArr[4].toString());    
					event.av_lt = Integer.parseInt(avArr[5].toString());    
					event.av_vid = Integer.parseInt(avArr[6].toString());    
					event.av_wh = Integer.parseInt(avArr[7].toString());  
                    // For example, av_wh 1280 and av_ht 720 give "1280x720".
                    event.av_rl = event.av_wh + "x" + event.av_ht;
				}
		
				String eventData = liveArr[1];
				String [] evArr = eventData.split("\\|\\|");
				// At least 15 fields are required; index 10 is skipped.
				if(evArr.length >= 15)
				{
					event.c_u = Float.parseFloat(evArr[0].toString());    
					event.ff = Long.parseLong(evArr[1].toString());    
					event.fp = Long.parseLong(evArr[2].toString());   
					event.m_u = Float.parseFloat(evArr[3].toString());    
					event.pp = Integer.parseInt(evArr[4].toString());    
					event.n_s = Long.parseLong(evArr[5].toString());    
					event.et = Long.parseLong(evArr[6].toString());    
					event.ab = Long.parseLong(evArr[7].toString());  
					event.af = Integer.parseInt(evArr[8].toString());
					event.dy = Long.parseLong(evArr[9].toString());
					event.kfd = Long.parseLong(evArr[11].toString());
					event.c_t = Long.parseLong(evArr[12].toString());
                    CLog.e("[IXNODOR]", "live data c_t : " + event.c_t);
					event.basic_ip = evArr[13].toString();
					event.ll = evArr[14];
					// drop the 7-character prefix of the location field
					event.ll = event.ll.substring(7);
				}
		
				// The literal "error" means no errors. Otherwise, each "@@"-separated entry
				// contributes its first "||" field as er_type.
				String erData = liveArr[2];
				// 0:er_type
				if(!erData.equals("error")) 
				{
					String [] errorArr = erData.split("@@");
					for(int i=0;i < errorArr.length;i++) 
					{
						String [] erArr = errorArr[i].split("\\|\\|");
						MLiveEREvent er = new MLiveEREvent();
                        // split always returns at least one element, so er_type is always parsed.
                        // An empty or non-numeric entry throws and discards the whole event.
                        if (erArr.length >= 1)
                        {
                            er.er_type = Integer.parseInt(erArr[0].toString());
                        }
						event.er.add(er.toString());
					}
				}
		
				String bkData = liveArr[3];
				// The literal "bk" means no backtrace. Entries with fewer than 7 fields are
				// skipped silently, whereas a bad number in any entry throws.
				if(!bkData.equals("bk")) 
				{
					String [] bkArrA = bkData.split("@@");
					for(int j=0;j < bkArrA.length;j++) 
					{
						String [] bkArr = bkArrA[j].split("\\|\\|");
						if(bkArr.length >= 7) 
						{
							MLiveBKEvent bk = new MLiveBKEvent();
							bk.bk_br = Integer.parseInt(bkArr[0].toString());    
							bk.bk_ct = Integer.parseInt(bkArr[1].toString());    
							bk.bk_cu = Float.parseFloat(bkArr[2].toString());    
							bk.bk_fr = Integer.parseInt(bkArr[3].toString());    
							bk.bk_mem_used = Float.parseFloat(bkArr[4].toString());    
							bk.bk_ns = Integer.parseInt(bkArr[5].toString());    
							bk.bk_st = Long.parseLong(bkArr[6].toString());  
							event.bk.add(bk.toString());
						}
					}
				}
				return event;
			}	
		} catch (Exception e) 
		{
			// One parse failure in any of the four parts discards the whole event.
			e.printStackTrace();
			CLog.e("[IXNODOR]", "handleLiveData exception : " + e.toString());
			return null;
		}
		return null;
	}
}
