package com.brarizo.mobile.helper;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brarizo.mobile.analytics.AnalyticsControl;
import com.brarizo.mobile.analytics.MarsConfig;
import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.BFDUtils;
import com.brarizo.mobile.utils.DeviceUtils;
import com.brarizo.mobile.utils.EncUtils;
import com.brarizo.mobile.utils.HttpUtils;
import com.brarizo.mobile.utils.SaveUtils;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileAgentHelper extends HandlerThread implements Handler.Callback {
    public static class RecommendResult {
        public String recommendRequestId;
        public JSONArray result;

        public RecommendResult(String recommendRequestId, JSONArray result) {
            this.recommendRequestId = recommendRequestId;
            this.result = result;
        }
    }

    class MultiRequests
        implements Runnable
    {

        public void run()
        {
            MobileDispatcher.IxnodorThreadStart();
            addRequest(context, request, isPrint, isRealTime);
            MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
        }

        private Context context;
        private JSONObject request;
        private boolean isPrint;
        private boolean isRealTime;

        /**
         * Initialisation runs on the calling thread before this runnable is posted. Its runnable
         * therefore goes to the front of the queue ahead of this one.
         */
        public MultiRequests(Context context, JSONObject request, boolean isPrint, boolean isRealTime)
        {
            ensureInitialized(context);
            this.context = context;
            this.request = request;
            this.isPrint = isPrint;
            this.isRealTime = isRealTime;
        }
    }

    class RealSendRequests
        implements Runnable
    {

        /**
         * Runs on the handler thread. addRequest is only called from runnables on this thread, so
         * no record can be added between building the body and clearing the queue.
         */
        public void run()
        {
            MobileDispatcher.IxnodorThreadStart();
            if(requestsRealTime == null || requestsRealTime.length() == 0)
            {
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                return;
            }
            JSONObject jsonobject = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileAgentHelper$RealSendRequests","run");
            try
            {
                // With no appkey or gid the batch is kept in memory and on disk and sent on a
                // later attempt.
                if(BFDUtils.isEmpty(appkey))
                {
                    BFDLog.e("your appkey is null");
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    return;
                }
                if(BFDUtils.isEmpty(gid))
                {
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    return;
                }
                jsonobject.put("appkey", appkey);
                jsonobject.put("gid", gid);
                // stime is the send time of the batch; each record keeps its own ctime from
                // addRequest.
                jsonobject.put("stime", BFDUtils.getCurrentTime());
                jsonobject.put("v", "2.1.2");
                jsonobject.put("requests", requestsRealTime);
            }
            catch(JSONException jsonexception)
            {
                requestsRealTime = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper$RealSendRequests","run");
            }
            String body = jsonobject.toString();
            byte bodyBytes[] = null;
            try
            {
                bodyBytes = body.getBytes("UTF-8");
            }
            catch(UnsupportedEncodingException unsupportedencodingexception) { }
            String response;
            if(Configuration.getInstance().getRequestType() == 2)
            {
                response = HttpUtils.httpsRequest(mContext, Configuration.getInstance().getHost(),
                        Configuration.getInstance().getPort(), Configuration.getInstance().getFileName(),
                        Configuration.getInstance().getMultiURL(), bodyBytes, "POST", null);
            } else
            {
                response = HttpUtils.httpRequest(Configuration.getInstance().getHost(),
                        Configuration.getInstance().getPort(), Configuration.getInstance().getMultiURL(),
                        bodyBytes, "POST", null);
            }
            // status code 0 means the server took the batch; 1 or higher is an error
            boolean sent = false;
            if(!BFDUtils.isEmpty(response))
            {
                try
                {
                    JSONArray jsonarray = JSONArrayInjector.JSONArrayInjector(response, "com/brarizo/mobile/helper/MobileAgentHelper$RealSendRequests","run");
                    int code = jsonarray.getInt(0);
                    sent = code == 0;
                    if(code >= 1)
                        BFDLog.e(jsonarray.getString(1));
                }
                catch(Exception exception)
                {
                    BFDLog.developLog(exception, "%s catch error", new Object[] {
                        exception.toString()
                    });
                }
            }
            // On failure or an unreadable reply the queue and its cache file stay as they are, so
            // the records go out again with the next batch.
            if(sent)
            {
                BFDLog.d(" realtime requests were successfully sent.");
                requestsRealTime = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper$RealSendRequests","run");
                SaveUtils.deleteCacheFile(mContext, "bfd_cached_real_");
            }
            MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
        }

        private Context mContext;

        public RealSendRequests(Context mContext)
        {
            this.mContext = mContext;
        }
    }

    class SendRequests
        implements Runnable
    {

        /**
         * Mirror of RealSendRequests for the normal queue and its "bfd_cached_" file. Both post to
         * the same multi URL.
         */
        public void run()
        {
            MobileDispatcher.IxnodorThreadStart();
            if(requests == null || requests.length() == 0)
            {
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                return;
            }
            JSONObject jsonobject = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileAgentHelper$SendRequests","run");
            try
            {
                if(BFDUtils.isEmpty(appkey))
                {
                    BFDLog.e("your appkey is null");
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    return;
                }
                if(BFDUtils.isEmpty(gid))
                {
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    return;
                }
                jsonobject.put("appkey", appkey);
                jsonobject.put("gid", gid);
                jsonobject.put("stime", BFDUtils.getCurrentTime());
                jsonobject.put("v", "2.1.2");
                jsonobject.put("requests", requests);
            }
            catch(JSONException jsonexception)
            {
                requests = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper$SendRequests","run");
            }
            String body = jsonobject.toString();
            byte bodyBytes[] = null;
            try
            {
                bodyBytes = body.getBytes("UTF-8");
            }
            catch(UnsupportedEncodingException unsupportedencodingexception) { }
            String response;
            if(Configuration.getInstance().getRequestType() == 2)
            {
                response = HttpUtils.httpsRequest(mContext, Configuration.getInstance().getHost(),
                        Configuration.getInstance().getPort(), Configuration.getInstance().getFileName(),
                        Configuration.getInstance().getMultiURL(), bodyBytes, "POST", null);
            } else
            {
                response = HttpUtils.httpRequest(Configuration.getInstance().getHost(),
                        Configuration.getInstance().getPort(), Configuration.getInstance().getMultiURL(),
                        bodyBytes, "POST", null);
            }
            // status code 0 means the server took the batch; 1 or higher is an error
            boolean sent = false;
            if(!BFDUtils.isEmpty(response))
            {
                try
                {
                    JSONArray jsonarray = JSONArrayInjector.JSONArrayInjector(response, "com/brarizo/mobile/helper/MobileAgentHelper$SendRequests","run");
                    int code = jsonarray.getInt(0);
                    sent = code == 0;
                    if(code >= 1)
                        BFDLog.e(jsonarray.getString(1));
                }
                catch(Exception exception)
                {
                    BFDLog.developLog(exception, "%s catch error", new Object[] {
                        exception.toString()
                    });
                }
            }
            if(sent)
            {
                BFDLog.d("requests were successfully sent.");
                requests = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper$SendRequests","run");
                SaveUtils.deleteCacheFile(mContext, "bfd_cached_");
            }
            MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
        }

        private Context mContext;

        public SendRequests(Context mContext)
        {
            this.mContext = mContext;
        }
    }



    private MobileAgentHelper(String name)
    {
        super(name);
        lock = new ReentrantLock();
        handlerReady = lock.newCondition();
        handlerReadyState = false;
        isComplete = true;
        lastSessoinTime = System.currentTimeMillis();
        uid = null;
        requests = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper","<init>");
        requestsRealTime = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper","<init>");
        methodList = new CopyOnWriteArrayList<String>();
        timer = new HashMap<String, Object>();
        countTimer = new HashMap<String, Object>();
    }

    /**
     * Starts the thread and blocks until its handler exists, so callers never see a null handler.
     * It must be called only once: calling start() again on the same thread throws
     * IllegalThreadStateException.
     */
    public static MobileAgentHelper createInstance()
    {
        helper.start();
        helper.waitHandlerReady();
        return helper;
    }

    private MobileAgentHelper()
    {
        this("BfdHandlerThread");
    }

    protected void onLooperPrepared()
    {
        super.onLooperPrepared();
        // The handler is bound to this thread's looper, so every posted runnable runs here one at
        // a time, in posting order.
        handler = new Handler(helper.getLooper(), this);
        lock.lock();
        handlerReadyState = true;
        handlerReady.signal();
        lock.unlock();
    }

    private void waitHandlerReady()
    {
        lock.lock();
        try
        {
            // The loop guards against spurious wakeups. If the caller is interrupted, this returns
            // even though the handler may not be ready yet.
            while(!handlerReadyState)
                handlerReady.await();
        }
        catch(InterruptedException interruptedexception) { }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * One derived key is stored in both SaveUtils and HttpUtils, so both hold the same value.
     */
    private void initDesKey()
    {
        char keyChars[] = {
            (char)EncUtils.p1, (char)EncUtils.p2, (char)EncUtils.p3, (char)EncUtils.p4
        };
        String suffix = String.format("%c%c%c%c", Integer.valueOf(EncUtils.t5), Integer.valueOf(EncUtils.t6),
                Integer.valueOf(EncUtils.t7), Integer.valueOf(EncUtils.t8));
        String desKey = EncUtils.dataEncypt((new String(keyChars)).concat(suffix));
        SaveUtils.deskey = desKey;
        HttpUtils.desKey = desKey;
    }

    private void pcsDesCipher()
    {
        EncUtils.desCipherTrans = EncUtils.dataEncypt(new String(EncUtils.cipher));
    }

    /**
     * Runs its body once per process, guarded by the static firstTime flag under this object's
     * lock. A null context leaves the flag set, so a later call with a context can still
     * initialise.
     */
    private synchronized void ensureInitialized(final Context context)
    {
        if(context == null)
            return;
        if(!firstTime)
            return;
        firstTime = false;
        // The key must be set before the posted runnable reads the cache files or sends anything.
        initDesKey();
        pcsDesCipher();
        if(Configuration.getInstance().getCatchUncaughtExceptions())
        {
            new CrashHandler().init(context);
        }
        Runnable runnable = new Runnable() {

            public void run()
            {
                MobileDispatcher.IxnodorThreadStart();
                DeviceUtils.getDeviceInfo(context);
                getOnlineConfig(context);
                requests = SaveUtils.loadMessages(context, "bfd_cached_");
                requestsRealTime = SaveUtils.loadMessages(context, "bfd_cached_real_");
                JSONArray errors = SaveUtils.loadMessages(context, "bfd_cached_error_");
                // Saved error records are moved into the normal queue, and their file is deleted
                // so they are not merged a second time.
                if(errors != null && requests != null)
                {
                    try
                    {
                        for(int i = 0; i < errors.length(); i++)
                            requests.put(errors.get(i));

                    }
                    catch(Exception exception) { }
                    SaveUtils.deleteCacheFile(context, "bfd_cached_error_");
                }
                // Opens the first session only after the cache load, so the MSession record is
                // appended to the restored queue instead of being replaced by it.
                sendNewSession(context);
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        };
        // Posted at the front so the cache is loaded and the session opened before any event that
        // is already queued. getOnlineConfig, called from inside it, is also posted at the front
        // and so runs next.
        handler.postAtFrontOfQueue(runnable);
    }

    private void getOnlineConfig(final Context context)
    {
        // isComplete lets only one config request be queued or running at a time. Every exit path
        // of the runnable sets it back to true.
        if(!isComplete)
            return;
        isComplete = false;
        Runnable runnable = new Runnable() {

            public void run()
            {
                MobileDispatcher.IxnodorThreadStart();
                JSONObject jsonobject = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileAgentHelper$2","run");
                try
                {
                    appkey = Configuration.getInstance().getAppkey();
                    if(BFDUtils.isEmpty(appkey))
                    {
                        // The appkey is looked up in order: Configuration, then the BFD_APPKEY
                        // manifest meta-data, then shared preferences. The value found is saved
                        // back for later runs.
                        appkey = DeviceUtils.getMetaDate(context, "BFD_APPKEY");
                        if(BFDUtils.isEmpty(appkey))
                        {
                            appkey = SaveUtils.getSPString(context, "bfd_appkey");
                            if(BFDUtils.isEmpty(appkey))
                            {
                                BFDLog.e("your appkey is invalid");
                                isComplete = true;
                                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                                return;
                            }
                        }
                    }
                    SaveUtils.saveString2Sp(context, "bfd_appkey", appkey);
                    jsonobject.put("appkey", appkey);
                    // The gid comes from the file first, then from shared preferences.
                    gid = SaveUtils.readSDFile(context, "/.bfd_device_id1");
                    if(BFDUtils.isEmpty(gid))
                        gid = SaveUtils.getSPString(context, "bfd_gid");
                    // An empty gid, one of 50 or more characters, or the excluded constant is not
                    // sent. In those cases the request goes without a gid and parseConfig takes
                    // the gid from the response.
                    if(!BFDUtils.isEmpty(gid) && gid.length() < 50 && !"020000000000".equals(gid))
                        jsonobject.put("gid", gid);
                    jsonobject.put("v", "2.1.2");
                    JSONObject deviceInfo = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileAgentHelper$2","run");
                    deviceInfo.put("mac", DeviceUtils.getMac(context));
                    deviceInfo.put("imei", DeviceUtils.imei);
                    deviceInfo.put("imsi", DeviceUtils.imsi);
                    jsonobject.put("requests", deviceInfo);
                }
                catch(JSONException jsonexception)
                {
                    BFDLog.developLog(jsonexception, "%s catch error", new Object[] {
                        jsonexception.toString()
                    });
                }
                byte body[] = jsonobject.toString().getBytes();
                // The host stored by onInit takes priority over the one in Configuration. The
                // chosen host is written back to Configuration for later sends.
                String host = SaveUtils.getSPString(context, "bfd_host");
                if(BFDUtils.isEmpty(host))
                {
                    host = Configuration.getInstance().getHost();
                    if(BFDUtils.isEmpty(host))
                    {
                        BFDLog.e("your host is null");
                        isComplete = true;
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                        return;
                    }
                }
                Configuration.getInstance().setHost(host);
                String fileName = Configuration.getInstance().getFileName();
                if(BFDUtils.isEmpty(fileName))
                {
                    fileName = SaveUtils.getSPString(context, "bfd_filename");
                    if(!BFDUtils.isEmpty(fileName))
                        Configuration.getInstance().setFileName(fileName);
                }
                String response;
                if(Configuration.getInstance().getRequestType() == 2)
                {
                    response = HttpUtils.httpsRequest(context, host, Configuration.getInstance().getPort(), fileName,
                            Configuration.getInstance().getConfigURL(), body, "POST", null);
                } else
                {
                    response = HttpUtils.httpRequest(host, Configuration.getInstance().getPort(),
                            Configuration.getInstance().getConfigURL(), body, "POST", null);
                }
                if(!BFDUtils.isEmpty(response))
                {
                    try
                    {
                        JSONArray jsonarray = JSONArrayInjector.JSONArrayInjector(response, "com/brarizo/mobile/helper/MobileAgentHelper$2","run");
                        // Only status 0 marks the handshake as done. handShake is static and
                        // nothing in this class resets it, so later records are sent directly.
                        if(jsonarray.getInt(0) == 0)
                        {
                            handShake = true;
                            parseConfig(context, jsonarray);
                            sendUserInfo(context);
                        }
                    }
                    catch(Exception exception)
                    {
                        BFDLog.developLog(exception, "%s catch error", new Object[] {
                            exception.toString()
                        });
                    }
                }
                isComplete = true;
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        };
        handler.postAtFrontOfQueue(runnable);
    }

    private void parseConfig(Context context, JSONArray jsonarray)
    {
        JSONObject jsonobject;
        try
        {
            // The config object is element 2 of the response. A missing element or a non-object
            // value ends up in the outer catch and leaves every setting unchanged.
            jsonobject = (JSONObject)jsonarray.get(2);
            if(jsonobject == null)
                return;
            // Each key has its own try block, because getString throws on a missing key and one
            // absent key must not skip the rest.
            try
            {
                gid = jsonobject.getString("gid");
                if(!BFDUtils.isEmpty(gid))
                {
                    SaveUtils.saveString2Sp(context, "bfd_gid", gid);
                    SaveUtils.saveGidToSD(context, gid, "/.bfd_device_id1");
                }
            }
            catch(Exception exception)
            {
                BFDLog.developLog(exception, "%s catch error", new Object[] {
                    exception.toString()
                });
            }
            try
            {
                String sessionMillis = jsonobject.getString("mSessionMillis");
                if(!BFDUtils.isEmpty(sessionMillis))
                    Configuration.getInstance().setSessionTimeoutMillis(Long.valueOf(sessionMillis).longValue());
            }
            catch(Exception exception)
            {
                BFDLog.developLog(exception, "%s catch error", new Object[] {
                    exception.toString()
                });
            }
            try
            {
                String enc = jsonobject.getString("mEnc");
                if(!BFDUtils.isEmpty(enc))
                    Configuration.getInstance().setEnc(Integer.valueOf(enc).intValue());
            }
            catch(Exception exception)
            {
                BFDLog.developLog(exception, "%s catch error", new Object[] {
                    exception.toString()
                });
            }
            try
            {
                String reportPolicy = jsonobject.getString("mReportPolicy");
                int policy;
                // Only "by_realtime" selects policy 2. An empty or unknown value falls back to
                // policy 1.
                if(BFDUtils.isEmpty(reportPolicy))
                    policy = 1;
                else
                if(reportPolicy.equals("by_realtime"))
                    policy = 2;
                else
                    policy = 1;
                Configuration.getInstance().setReportPolicy(policy);
                if(policy == 1)
                {
                    String interval = jsonobject.getString("mInterval");
                    if(!BFDUtils.isEmpty(interval))
                    {
                        long reportInterval = Long.valueOf(interval).longValue();
                        // The interval is capped at one hour: 60 * 60 * 1000 = 3600000 ms. Under
                        // policy 2 the interval is not read at all.
                        if(reportInterval > 60L * 60L * 1000L)
                            reportInterval = 60L * 60L * 1000L;
                        Configuration.getInstance().setReportInterval(reportInterval);
                    }
                }
            }
            catch(Exception exception)
            {
                BFDLog.developLog(exception, "%s catch error", new Object[] {
                    exception.toString()
                });
            }
        }
        catch(Exception exception)
        {
            BFDLog.developLog(exception, "%s catch error", new Object[] {
                exception.toString()
            });
            return;
        }
        // The settings below are reached only if the block above did not return, that is, only
        // when element 2 is an object.
        try
        {
            String requestType = jsonobject.getString("mRequestType");
            if(!BFDUtils.isEmpty(requestType))
                Configuration.getInstance().setRequestType(Integer.valueOf(requestType).intValue());
        }
        catch(Exception exception) { }
        try
        {
            String cacheLimit = jsonobject.getString("cached_request_limit");
            if(!BFDUtils.isEmpty(cacheLimit))
                Configuration.getInstance().setCacheLimit(Integer.valueOf(cacheLimit).intValue());
        }
        catch(Exception exception)
        {
            BFDLog.developLog(exception, "%s catch error", new Object[] {
                exception.toString()
            });
        }
        try
        {
            String installedAppLimit = jsonobject.getString("installed_app_limit");
            if(!BFDUtils.isEmpty(installedAppLimit))
                Configuration.getInstance().setInstalledAPPsLimit(Integer.valueOf(installedAppLimit).intValue());
        }
        catch(Exception exception) { }
        try
        {
            String arpLimit = jsonobject.getString("arp_limit");
            if(!BFDUtils.isEmpty(arpLimit))
                Configuration.getInstance().setArpLimit(Integer.valueOf(arpLimit).intValue());
        }
        catch(Exception exception) { }
        try
        {
            String marsUrl = jsonobject.getString("mars_url");
            if(!BFDUtils.isEmpty(marsUrl))
            {
                Configuration.getInstance().setMarsHost(marsUrl);
                AnalyticsControl.getInstance().startMars(context);
            }
        }
        catch(Exception exception) { }
        try
        {
            String marsConfAddress = jsonobject.getString("mars_conf_address");
            if(!BFDUtils.isEmpty(marsConfAddress))
            {
                AnalyticsControl.getInstance().startMarsConfig(context);
                Configuration.getInstance().setMarsConfig(marsConfAddress);
                MarsConfig.getMarsConfig(context);
            }
        }
        catch(Exception exception) { }
    }

    private void sendUserInfo(final Context context)
    {
        // Posted at the back of the queue, so events already queued are recorded before the
        // user-info record.
        Runnable runnable = new Runnable() {

            public void run()
            {
                MobileDispatcher.IxnodorThreadStart();
                JSONObject jsonobject = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileAgentHelper$3","run");
                try
                {
                    jsonobject.put("actionname", "MUserInfo");
                    jsonobject.put("model", DeviceUtils.model);
                    jsonobject.put("osversion", DeviceUtils.osversion);
                    jsonobject.put("brand", DeviceUtils.brand);
                    jsonobject.put("resolution", DeviceUtils.getResolution(context));
                    jsonobject.put("operator", DeviceUtils.operator);
                    jsonobject.put("phone_number", DeviceUtils.phoneNumber);
                    jsonobject.put("imei", DeviceUtils.imei);
                    jsonobject.put("imsi", DeviceUtils.imsi);
                    jsonobject.put("mac", DeviceUtils.getMac(context));
                    jsonobject.put("appversion", DeviceUtils.appVersion);
                    jsonobject.put("package", DeviceUtils.packageName);
                    jsonobject.put("os", "android");
                    String channel = Configuration.getInstance().getChannel();
                    if(BFDUtils.isEmpty(channel))
                        channel = DeviceUtils.getMetaDate(context, "BFD_CHANNEL");
                    jsonobject.put("aid", DeviceUtils.getAndroidID(context));
                    jsonobject.put("channel", channel);
                    jsonobject.put("base_station", DeviceUtils.getSIMInfo(context));
                    // SSID and BSSID are added only on a wifi connection, after getWifiInfo
                    // refreshes them.
                    if("wifi".equals(DeviceUtils.getNetType(context)))
                    {
                        DeviceUtils.getWifiInfo(context);
                        jsonobject.put("ssid", DeviceUtils.ssid);
                        jsonobject.put("bssid", DeviceUtils.bssid);
                    }
                    addRequest(context, jsonobject, false, false);
                }
                catch(Exception exception)
                {
                    BFDLog.developLog(exception, "%s catch error", new Object[] {
                        exception.toString()
                    });
                }
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        };
        handler.post(runnable);
    }

    /**
     * Every record added afterwards is stamped with the sid generated here.
     */
    private synchronized void sendNewSession(Context context)
    {
        sid = BFDUtils.generateSessionId();
        // The location is refreshed before gpsLat and gpsLng are read.
        DeviceUtils.getLocation(context);
        JSONObject jsonobject = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileAgentHelper","sendNewSession");
        try
        {
            jsonobject.put("actionname", "MSession");
            jsonobject.put("network", DeviceUtils.getNetType(context));
            jsonobject.put("net_ip", DeviceUtils.getNetIp(context));
            jsonobject.put("gps_lat", DeviceUtils.gpsLat);
            jsonobject.put("gps_lng", DeviceUtils.gpsLng);
            addRequest(context, jsonobject, false, false);
        }
        catch(JSONException jsonexception)
        {
            BFDLog.developLog(jsonexception, "%s catch error", new Object[] {
                jsonexception.toString()
            });
        }
    }

    /**
     * Overwrites any sid and ctime already in the record. uid is added only when a user has been
     * set.
     */
    private synchronized void addRequest(Context context, JSONObject jsonobject, boolean print, boolean realTime)
    {
        if(jsonobject == null)
            return;
        long now = System.currentTimeMillis();
        try
        {
            if(!BFDUtils.isEmpty(uid))
                jsonobject.put("uid", uid);
            jsonobject.put("sid", sid);
            jsonobject.put("ctime", BFDUtils.getCurrentTime());
        }
        catch(Exception exception)
        {
            BFDLog.developLog(exception, "%s catch error", new Object[] {
                exception.toString()
            });
        }
        if(print)
            BFDLog.d(jsonobject.toString());
        // the cached requests are dropped once they reach the configured limit
        if(requests != null)
        {
            if(requestsRealTime != null)
            {
                // Both queues count toward one limit and both are emptied together. With a limit
                // of 100, 60 normal plus 40 real-time records clears both, so after this call only
                // the new record is queued.
                if(requests.length() + requestsRealTime.length() >= Configuration.getInstance().getCacheLimit())
                {
                    requests = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper","addRequest");
                    requestsRealTime = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper","addRequest");
                    BFDLog.e("requests length > cache limit");
                }
            } else
            if(requests.length() >= Configuration.getInstance().getCacheLimit())
            {
                requests = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper","addRequest");
                BFDLog.e("requests length > cache limit");
            }
        }
        if(realTime)
        {
            requestsRealTime.put(jsonobject);
            SaveUtils.saveMessages(context, requestsRealTime, "bfd_cached_real_");
            if(DeviceUtils.isNetworkAvailable(context))
            {
                if(!handShake)
                {
                    getOnlineConfig(context);
                    return;
                }
                handler.post(new RealSendRequests(context));
            }
        } else
        {
            requests.put(jsonobject);
            SaveUtils.saveMessages(context, requests, "bfd_cached_");
        }
        // A real-time record also reaches this check, so it can trigger a normal batch send as
        // well.
        if(DeviceUtils.isNetworkAvailable(context))
        {
            // Until the config handshake succeeds, records are only cached and a new config
            // request is tried in place of a send.
            if(!handShake)
            {
                getOnlineConfig(context);
                return;
            }
            if(Configuration.getInstance().getReportPolicy() == 1)
            {
                if(!Configuration.getInstance().getUseDefPolicy())
                {
                    long lastSendTime = SaveUtils.getSPLong(context, "bfd_stime");
                    // A zero stamp means no send has been recorded yet, so the first record starts
                    // the interval instead of sending at once.
                    if(lastSendTime == 0L)
                    {
                        SaveUtils.saveLong2Sp(context, "bfd_stime", now);
                        lastSendTime = now;
                    }
                    // Sends when the interval has passed since the stored stamp or the normal
                    // queue has reached the cache limit. With a 60000 ms interval and a stamp at
                    // T, a record at T+61000 triggers a send. With a limit of 100, 99 queued
                    // normal records and an empty real-time queue, the append makes 100 and
                    // triggers one.
                    if(now - lastSendTime >= Configuration.getInstance().getReportInterval()
                            || requests.length() >= Configuration.getInstance().getCacheLimit())
                    {
                        // The stamp moves before the batch is posted, whether or not that send
                        // later succeeds.
                        SaveUtils.saveLong2Sp(context, "bfd_stime", now);
                        handler.post(new SendRequests(context));
                    }
                } else
                {
                    handler.post(new SendRequests(context));
                }
            } else
            {
                handler.post(new SendRequests(context));
            }
        }
    }

    /**
     * Blocks the caller for one second so the posted save has a chance to run before the process
     * ends. It does not wait for the save to finish.
     */
    public void onKillProcess(final Context context)
    {
        Runnable runnable = new Runnable() {

            public void run()
            {
                MobileDispatcher.IxnodorThreadStart();
                SaveUtils.saveMessages(context, requests, "bfd_cached_");
                SaveUtils.saveMessages(context, requestsRealTime, "bfd_cached_real_");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        };
        handler.post(runnable);
        try
        {
            Thread.sleep(1000L);
        }
        catch(InterruptedException interruptedexception) { }
    }

    public void onPageStart(final Context context, String pageName, String type)
    {
        if(context == null)
        {
            BFDLog.e("your context is null");
            return;
        }
        if(BFDUtils.isEmpty(pageName))
        {
            BFDLog.e("Invalid parameter: pageName.");
            return;
        }
        ensureInitialized(context);
        try
        {
            for(int i = 0; i < methodList.size(); i++)
            {
                String started = methodList.get(i);
                // The key is pageName followed by type. A second start with no end in between is
                // logged and the event is dropped.
                if(started != null && (pageName + type).equals(started))
                {
                    if("app".equals(type))
                        BFDLog.e(pageName + " never call BfdAgent.onPause");
                    else
                        BFDLog.e(pageName + " never call BfdAgent.onPageEnd");
                    return;
                }
            }
            methodList.add(pageName + type);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // A new session starts only on an app-type start after initialisation, and only once the
        // session timeout has passed since the last app-type end. With a 30000 ms timeout, an end
        // at T and a start at T+45000 opens a new session.
        if(!firstTime && "app".equals(type)
                && System.currentTimeMillis() - lastSessoinTime >= Configuration.getInstance().getSessionTimeoutMillis())
        {
            Runnable runnable = new Runnable() {

                public void run()
                {
                    MobileDispatcher.IxnodorThreadStart();
                    sendNewSession(context);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                }
            };
            // Posted before the start event, and the handler runs runnables in order, so the start
            // event already carries the new sid.
            handler.post(runnable);
        }
        JSONObject jsonobject = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileAgentHelper","onPageStart");
        try
        {
            jsonobject.put("actionname", "MAction");
            jsonobject.put("name", pageName);
            jsonobject.put("type", type);
            jsonobject.put("action_name", "start");
        }
        catch(Exception exception) { }
        handler.post(new MultiRequests(context, jsonobject, false, false));
    }

    public void onPageEnd(Context context, String pageName, String type)
    {
        if(context == null)
        {
            BFDLog.e("your context is null");
            return;
        }
        if(BFDUtils.isEmpty(pageName))
        {
            BFDLog.e("Invalid parameter: pageName");
            return;
        }
        ensureInitialized(context);
        // An end with no matching start is dropped without a log unless the list is empty.
        if(methodList != null && methodList.size() == 0)
        {
            if("app".equals(type))
                BFDLog.e(pageName + " never call BfdAgent.onResume");
            else
                BFDLog.e(pageName + " never call BfdAgent.onPageStart");
            return;
        }
        int i = 0;
        while(i < methodList.size())
        {
            String started = methodList.get(i);
            if(started == null || !(pageName + type).equals(started))
            {
                i++;
                continue;
            }
            // Only the first matching entry is removed. For app-type ends this time is used to
            // judge the next session timeout.
            methodList.remove(started);
            if("app".equals(type))
                lastSessoinTime = System.currentTimeMillis();
            JSONObject jsonobject = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileAgentHelper","onPageEnd");
            try
            {
                jsonobject.put("actionname", "MAction");
                jsonobject.put("name", pageName);
                jsonobject.put("type", type);
                jsonobject.put("action_name", "end");
            }
            catch(JSONException jsonexception) { }
            handler.post(new MultiRequests(context, jsonobject, false, false));
            break;
        }
    }

    public void onEventO(Context context, String eventName, Map<String, Object> map)
    {
        if(context == null)
        {
            BFDLog.e("your context is null");
            return;
        }
        boolean realTime;
        if(map != null && map.get("isRealTime") != null)
        {
            try
            {
                // The flag is taken out of the caller's map so it is not sent as a field. remove
                // runs before the cast, so a non-Boolean value is removed as well and counts as
                // false.
                realTime = ((Boolean)map.remove("isRealTime")).booleanValue();
            }
            catch(Exception exception)
            {
                realTime = false;
            }
        } else
        {
            realTime = false;
        }
        JSONObject jsonobject = null;
        try
        {
            if(map == null)
                jsonobject = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileAgentHelper","onEventO");
            else
                jsonobject = JSONObjectInjector.JSONObjectInjector(map, "com/brarizo/mobile/helper/MobileAgentHelper","onEventO");
            jsonobject.put("actionname", eventName);
        }
        catch(Exception exception) { }
        handler.post(new MultiRequests(context, jsonobject, true, realTime));
    }

    public synchronized void onEventJSON(Context context, String eventName, JSONObject jsonobject) {
        if(context == null) {
            BFDLog.e("your context is null");
            return;
        }
        boolean realTime = false;
        try {
            // JSONObject.get throws when the key is absent, so a missing flag leaves realTime
            // false. The caller's object is modified and queued as it is.
            if(jsonobject != null && jsonobject.get("isRealTime") != null) {
                realTime = ((Boolean)jsonobject.remove("isRealTime")).booleanValue();
            }
        } catch(Exception exception) {}
        JSONObject event = jsonobject == null
                ? JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileAgentHelper", "onEventJSON")
                : jsonobject;
        try {
            event.put("actionname", eventName);
        } catch(JSONException jsonexception) {}
        handler.post(new MultiRequests(context, event, true, realTime));
    }

    public void onInit(Context context, String appKey, String channel, String protocol, String host, String port, String fileName, boolean catchExceptions)
    {
        if(context == null)
        {
            BFDLog.e("your context is null");
            return;
        }
        String packageName = context.getPackageName();
        // Only the process whose name equals the package name is set up. Other processes of the
        // app return here.
        if(!BFDUtils.isEmpty(packageName)
                && !packageName.equals(BFDUtils.getProcessName(context, android.os.Process.myPid())))
        {
            return;
        }
        if(!BFDUtils.isEmpty(appKey))
            Configuration.getInstance().setAppkey(appKey);
        if(!BFDUtils.isEmpty(channel))
            Configuration.getInstance().setChannel(channel);
        if(!BFDUtils.isEmpty(protocol))
        {
            if("https".equals(protocol))
                Configuration.getInstance().setRequestType(2);
            else
                Configuration.getInstance().setRequestType(1);
        }
        if(!BFDUtils.isEmpty(host))
        {
            Configuration.getInstance().setHost(host);
            Configuration.getInstance().setRecHost(host);
            Configuration.getInstance().setRecPort(port);
            // The host is saved so that getOnlineConfig prefers it on later runs.
            SaveUtils.saveString2Sp(context, "bfd_host", host);
        } else
        {
            SaveUtils.saveString2Sp(context, "bfd_host", Configuration.getInstance().getHost());
        }
        // The port is set even when it is null or empty.
        Configuration.getInstance().setPort(port);
        if(!BFDUtils.isEmpty(fileName))
            Configuration.getInstance().setFileName(fileName);
        // Saved even when empty. getOnlineConfig reads this value only when Configuration holds no
        // file name.
        SaveUtils.saveString2Sp(context, "bfd_filename", fileName);
        Configuration.getInstance().setCatchUncaughtExceptions(catchExceptions);
        AnalyticsControl.getInstance().activityListener(context);
        // Called last, so the crash-handler flag and the connection settings are in place before
        // the one-time initialisation reads them.
        ensureInitialized(context);
    }

    public void onAddUser(Context context, String uid, Map<String, Object> map)
    {
        if(context == null || BFDUtils.isEmpty(uid))
        {
            BFDLog.e("onAddUser your context is null or your userId is null");
            return;
        }
        // Set before the record is posted, so this MAddUser record and every later record carry
        // this uid.
        this.uid = uid;
        boolean realTime;
        if(map != null && map.get("isRealTime") != null)
        {
            try
            {
                realTime = ((Boolean)map.remove("isRealTime")).booleanValue();
            }
            catch(Exception exception)
            {
                realTime = false;
            }
        } else
        {
            realTime = false;
        }
        JSONObject jsonobject = null;
        try
        {
            if(map == null)
                jsonobject = JSONObjectInjector.JSONObjectInjector("com/brarizo/mobile/helper/MobileAgentHelper","onAddUser");
            else
                jsonobject = JSONObjectInjector.JSONObjectInjector(map, "com/brarizo/mobile/helper/MobileAgentHelper","onAddUser");
            jsonobject.put("actionname", "MAddUser");
            jsonobject.put("uid", uid);
        }
        catch(Exception exception) { }
        handler.post(new MultiRequests(context, jsonobject, true, realTime));
    }

    /**
     * Errors go to their own cache file, not the queue. The next process start merges them into
     * the normal queue. A null map means nothing is saved.
     */
    public void SaveError(Context context, String actionName, Map<String, Object> map)
    {
        if(context == null || map == null)
            return;
        try
        {
            JSONArray jsonarray = SaveUtils.loadMessages(context, "bfd_cached_error_");
            if(jsonarray == null)
                jsonarray = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper","SaveError");
            JSONObject jsonobject = JSONObjectInjector.JSONObjectInjector(map, "com/brarizo/mobile/helper/MobileAgentHelper","SaveError");
            jsonobject.put("actionname", actionName);
            jsonobject.put("sid", sid);
            jsonobject.put("ctime", BFDUtils.getCurrentTime());
            jsonarray.put(jsonobject);
            SaveUtils.saveMessages(context, jsonarray, "bfd_cached_error_");
        }
        catch(Exception exception) { }
    }

    /**
     * params must not be null, and it is modified in place. ui_handler always receives message 0
     * with a RecommendResult. On any failure that result holds an empty request id and an empty
     * array.
     */
    public void recommend(final Context context, final String recommendId, final JSONObject params, final Handler ui_handler)
    {
        if(context == null)
        {
            BFDLog.e("your context is null");
            return;
        }
        if(BFDUtils.isEmpty(recommendId))
        {
            BFDLog.e("your recommendId is invalid");
            return;
        }
        ensureInitialized(context);
        Runnable runnable = new Runnable() {

            public void run()
            {
                MobileDispatcher.IxnodorThreadStart();
                try
                {
                    params.put("appkey", appkey);
                    params.put("gid", gid);
                    params.put("sid", sid);
                    params.put("method", recommendId);
                }
                catch(JSONException jsonexception)
                {
                    jsonexception.printStackTrace();
                }
                byte body[] = params.toString().getBytes();
                String response;
                if(Configuration.getInstance().getRequestType() == 2)
                {
                    response = HttpUtils.httpsRequest(context, Configuration.getInstance().getRecHost(),
                            Configuration.getInstance().getRecPort(), Configuration.getInstance().getRecFileName(),
                            Configuration.getInstance().getRecURL(), body, "POST", "REC");
                } else
                {
                    response = HttpUtils.httpRequest(Configuration.getInstance().getRecHost(),
                            Configuration.getInstance().getRecPort(), Configuration.getInstance().getRecURL(), body,
                            "POST", "REC");
                }
                String requestId = null;
                JSONArray result = null;
                if(response != null)
                    try
                    {
                        JSONArray jsonarray = JSONArrayInjector.JSONArrayInjector(response, "com/brarizo/mobile/helper/MobileAgentHelper$6","run");
                        // Response layout: element 0 is the status, element 2 the request id and
                        // element 3 the result array. The result is read only when the status is
                        // 0.
                        if(jsonarray.length() >= 3)
                            requestId = jsonarray.getString(2);
                        if(jsonarray.getInt(0) == 0)
                            result = jsonarray.getJSONArray(3);
                    }
                    catch(Exception exception) { }
                if(result == null)
                    result = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper$6","run");
                if(requestId == null)
                    requestId = "";
                ui_handler.sendMessage(ui_handler.obtainMessage(0, new MobileAgentHelper.RecommendResult(requestId, result)));
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        };
        handler.post(runnable);
    }

    public void recommendSearch(final Context context, final String recommendId, final Map<String, String> params, final Handler ui_handler)
    {
        if(context == null)
        {
            BFDLog.e("your context is null");
            return;
        }
        if(BFDUtils.isEmpty(recommendId))
        {
            BFDLog.e("your recommendId is null");
            return;
        }
        ensureInitialized(context);
        Runnable runnable = new Runnable() {

            public void run()
            {
                MobileDispatcher.IxnodorThreadStart();
                if(BFDUtils.isEmpty(appkey))
                {
                    appkey = SaveUtils.getSPString(context, "bfd_appkey");
                    if(BFDUtils.isEmpty(appkey))
                    {
                        BFDLog.e("your appkey is invalid");
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                        return;
                    }
                }
                String url = Configuration.getInstance().getSearchURL() + "appkey=" + appkey + "&gid=" + gid
                        + "&bidlst=" + recommendId;
                try
                {
                    if(params != null)
                    {
                        // Values are URL-encoded as UTF-8 but keys are appended as given.
                        for(String key : params.keySet())
                            url = url + "&" + key + "=" + URLEncoder.encode(params.get(key), "utf8");
                    }
                }
                catch(Exception exception) { }
                String response;
                if(Configuration.getInstance().getRequestType() == 2)
                {
                    response = HttpUtils.httpsRequest(context, Configuration.getInstance().getRecHost(),
                            Configuration.getInstance().getRecPort(), null, url, null, "GET", null);
                } else
                {
                    response = HttpUtils.httpRequest(Configuration.getInstance().getRecHost(),
                            Configuration.getInstance().getRecPort(), url, null, "GET", null);
                }
                String requestId = null;
                JSONArray result = null;
                if(response != null)
                    try
                    {
                        JSONArray jsonarray = JSONArrayInjector.JSONArrayInjector(response, "com/brarizo/mobile/helper/MobileAgentHelper$7", "run");
                        if(jsonarray != null)
                        {
                            // The search reply nests the usual layout. Element 2 holds an array
                            // whose first element has status, request id and result at 0, 2 and 3.
                            jsonarray = jsonarray.getJSONArray(2);
                            if(jsonarray != null)
                                jsonarray = jsonarray.getJSONArray(0);
                        }
                        if(jsonarray.length() >= 3)
                            requestId = jsonarray.getString(2);
                        if(jsonarray.getInt(0) == 0)
                            result = jsonarray.getJSONArray(3);
                    }
                    catch(Exception exception) { }
                if(result == null)
                    result = JSONArrayInjector.JSONArrayInjector("com/brarizo/mobile/helper/MobileAgentHelper$7", "run");
                if(requestId == null)
                    requestId = "";
                ui_handler.sendMessage(ui_handler.obtainMessage(0, new MobileAgentHelper.RecommendResult(requestId, result)));
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        };
        handler.post(runnable);
    }

    /**
     * Starting a timer again overwrites its start time. Stopping one that was never started
     * changes nothing. The elapsed milliseconds stay readable through getTimer until the next
     * stop.
     */
    public void onTimer(String timerName, boolean start)
    {
        if(BFDUtils.isEmpty(timerName))
            BFDLog.e("timerName is null");
        else
        if(start)
        {
            timer.put(timerName, Long.valueOf(System.currentTimeMillis()));
        } else
        {
            Object startTime = timer.get(timerName);
            if(startTime != null)
            {
                countTimer.put(timerName, Long.valueOf(System.currentTimeMillis() - ((Long)startTime).longValue()));
                timer.remove(timerName);
            }
        }
    }

    public Object getTimer(String timerName)
    {
        if(BFDUtils.isEmpty(timerName))
        {
            BFDLog.e("timerName is null");
            return null;
        }
        return countTimer.get(timerName);
    }

    /**
     * All work is posted as Runnables, which Handler runs directly. Returning false leaves any
     * plain message to the Handler's default handling.
     */
    public boolean handleMessage(Message message)
    {
        return false;
    }

    private static MobileAgentHelper helper = new MobileAgentHelper();
    private static boolean firstTime = true;
    private static boolean handShake;
    private final Lock lock;
    private final Condition handlerReady;
    private boolean handlerReadyState;
    private Handler handler;
    private boolean isComplete;
    private static String appkey;
    private static String gid;
    private long lastSessoinTime;
    private static String sid;
    private String uid;
    private JSONArray requests;
    private JSONArray requestsRealTime;
    private List<String> methodList;
    private Map<String, Object> timer;
    private Map<String, Object> countTimer;
}
