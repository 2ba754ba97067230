/*
 * Collects monitoring data from an Android app (activity lifecycle steps, user taps, HTTP
 * transactions, native crash files) into a local event database and uploads it to a server in
 * gzip-compressed batches. IxnodorInit, or the fallback run from the first activity callback,
 * loads config, opens the database, installs crash and ANR hooks and starts this class as a daemon
 * upload thread plus CPU/memory and HTTP-native collector threads. Recording methods build event
 * objects and hand them to dbinsert, which stores them, or sends them at once when internal
 * storage is low. The run loop wakes every submitInterval seconds and calls sendData, which groups
 * stored rows by minute, posts each group and deletes the rows it sent by id. The database, server
 * config, the created flag and hasCrash are static state shared by all these threads.
 */
package com.ixnodor.agent.app.mobile.events;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ixnodor.agent.app.callback.IxnodorActivityLifecycleCallbacks;
import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.conf.MServerConfig;
import com.ixnodor.agent.app.intercept.InterceptHelper;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.AndroidCpuMemMonitor;
import com.ixnodor.agent.app.mobile.EventsHolder;
import com.ixnodor.agent.app.mobile.dataupload.SendPolicyUtil;
import com.ixnodor.agent.app.mobile.db.EventsDatasource;
import com.ixnodor.agent.app.mobile.db.MEvent;
import com.ixnodor.agent.app.mobile.g2.AnrListener;
import com.ixnodor.agent.app.mobile.g2.Ixnodor_trace;
import com.ixnodor.agent.app.mobile.g2.HttpNativeCollection;
import com.ixnodor.agent.app.mobile.g2.TransactionState;
import com.ixnodor.agent.app.mobile.g2.ViewHelper;
import com.ixnodor.agent.app.socket.SocketClient;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.DBUtils;
import com.ixnodor.agent.app.util.JsonSpread;
import com.ixnodor.agent.app.util.StringUtil;
import com.ixnodor.agent.app.util.UploadUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.client.HttpResponseException;

/**
 * Only one instance is ever created, and it serves as the upload loop in run. Every other member
 * is static and is shared by the app threads, the thread pool and the background threads started
 * during init.
 */
public class MobileDispatcher extends Thread {
	public static final String CRASH_DEFAULT = "-";
	/**
	 * Set by the static block. When false, native crash collection is skipped, and insertHttp does
	 * not wait for native timing data.
	 */
	public static boolean isLoadLib = false;
	/**
	 * Gates the live collector in initNativeCrashAndCurl.
	 */
	public static boolean isLiveLoadLib = false;
	/**
	 * uid and dev_val are filled by initUUID from the device id factory on every init run.
	 */
	public static String uid;
	public static String dev_val;
	/**
	 * Stays null until init opens it. dbinsert and deleteClickEvents return early while it is
	 * null, so events recorded before init are dropped.
	 */
	public static EventsDatasource db = null;
	public static DeviceUuidFactory duf;
	public static SessionObserver sessionObserver;
	/**
	 * 1 means a new user and 0 a returning one. loadNewUser sets it, setNewUser clears it after
	 * the first successful upload, and handleCrossDaySend and directSendData copy it into each
	 * payload's is_new.
	 */
	public static int newUser = 1;
	public static MServerConfig mServerConfig = null;
	/**
	 * Becomes true only as the last step of init or of the fallback, so a second caller that
	 * arrives before that point runs the steps again.
	 */
	private static boolean created = false;
	/**
	 * Only the first non-null context is kept (see initAppContext). It is used for file paths,
	 * preferences and the Wi-Fi check.
	 */
	public static Context mAPPContext = null;
	public static AndroidCpuMemMonitor cpuMemMonitor = null;
	private static AnrListener mAnrFileListener = null;
	/**
	 * sendData sets this while crash or ANR rows are waiting, and deleteClickEvents reads it so
	 * that it keeps click rows during that time. run resets it to false at the top of each cycle.
	 */
	public static boolean hasCrash;
	public static boolean isCurlstart;
	public static boolean isLiveLoadInit;
	public static boolean isNativeCrashInit;
	
	/**
	 * Captured at init. It becomes the timestamp of the startup event and the start of the startup
	 * duration measured at onResume.
	 */
	public static long mainStartedMilli;
	
	static {
		try {
			// The native library is loaded only on API levels 5 through 24. On any other level
			// isLoadLib stays false, so native crash capture and the per-request native wait are
			// skipped without an error.
			if (Build.VERSION.SDK_INT >= 5 && Build.VERSION.SDK_INT <= 24) {
				System.loadLibrary("Ixnodor");
				isLoadLib = true;
				Log.i("[IXNODOR]", "Load libIxnodor.so successfully");
			} else {
				Log.e("[IXNODOR]", "Does not support the NDK in API " + Build.VERSION.SDK_INT);
			}
		} catch (UnsatisfiedLinkError e) {
			isLoadLib = false;
			e.printStackTrace();
			Log.e("[IXNODOR]", "Load libIxnodor.so unsuccessfully");
		} catch (Exception e) {
			isLoadLib = false;
			e.printStackTrace();
			Log.e("[IXNODOR]", "Load libIxnodor.so unsuccessfully");
		} catch (Error e) {
			isLoadLib = false;
			e.printStackTrace();
			Log.e("[IXNODOR]", "Load libIxnodor.so unsuccessfully");
		}
		// The second library is tried on every API level. Its failures are only logged and leave
		// isLiveLoadLib false.
		try {
			System.loadLibrary("IxnodorLive");
			isLiveLoadLib = true;
			Log.i("[IXNODOR]", "Load libIxnodorLive.so successfully");
		} catch (UnsatisfiedLinkError e) {
			isLiveLoadLib = false;
			Log.e("[IXNODOR]", "Load libIxnodorLive.so unsuccessfully");
		} catch (Exception e) {
			isLiveLoadLib = false;
			Log.e("[IXNODOR]", "Load libIxnodorLive.so unsuccessfully");
		} catch (Error e) {
			isLiveLoadLib = false;
			Log.e("[IXNODOR]", "Load libIxnodorLive.so unsuccessfully");
		}
	}

	/**
	 * Returns true only after an init path has run to its final step.
	 */
	public static boolean isInitFinished() {
		return created;
	}

	/**
	 * The single upload thread. dbinsert uses a null value as its sign that init has not happened,
	 * and drops the event.
	 */
	private static MobileDispatcher mobileDispatcher = null;
	
	/**
	 * Holds the onCreate record until the matching onStart, so that the stored duration covers the
	 * time from onCreate entry to the end of onStart.
	 */
	private static MViewController mc_oncreate = null;
	
	// init thread pool
	public static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(SendPolicyUtil.THREAD_POOL_COUNT);
	public static ExecutorService fixedNativeThreadPool = Executors.newFixedThreadPool(4);
	
	/**
	 * Native timing records shared with the collector thread. They are read and removed under
	 * httpNativeLock in getHttpNativeInfo, and each record is matched to at most one request.
	 */
	public static List<MHttpNative> mHttpNative = new ArrayList<MHttpNative>();
	public static Object httpNativeLock = new Object(); 
	
	/**
	 * Passes the application context on, so the Application cast inside init succeeds even when an
	 * Activity is given. A null context throws here before any check.
	 */
	public static void IxnodorInit(Context context) {
		if (false == created) {
			init(context.getApplicationContext());
		}
	}
	
	/**
	 * The factory is built only once. uid and dev_val are read from it again on each call.
	 */
	private static void initUUID(Context context) {
		if(null == duf) {
			duf = new DeviceUuidFactory(context);
		}
		uid = duf.getDeviceUuid().toString();
		dev_val = duf.getDeviceValue();
	}
	
	/**
	 * Without a key, loadServerConfig fetches nothing and immediateSendData refuses to upload. The
	 * config thread reads the key when it runs, so the key should be set before init.
	 */
	public static void setIxnodorAppKey(String APPkey, boolean debug) {
		ConfManager.mappInfo.setAppKey(APPkey);
		ConfManager.debug.set(debug);
		CLog.setDebug(debug);
	}

	private static MUserinfo user_info = null;
	/**
	 * Each call replaces the stored object. sendUserInfo posts it after a later successful data
	 * upload and keeps retrying on later uploads until one post succeeds.
	 */
	public static void setCustomUserInfo(String userId, Map<String, String> userInfo) {
		user_info = new MUserinfo();
		user_info.id = userId;
		user_info.ext_user_info = userInfo;
	}
	
	private static String appChannel = "";
	/**
	 * Null or empty names are rejected and leave the previous channel in place. The return value
	 * tells whether the new one was stored.
	 */
	public static boolean setChannel(String channel) {
		if (channel == null || channel.isEmpty()) {
			return false;
		} else {
			appChannel = channel;
			return true;
		}
	}
	
	public static String getChannel() {
		return appChannel;
	}

	/**
	 * Returns an empty string until init has created the session observer.
	 */
	public static String getSessionId() {
		if(MobileDispatcher.sessionObserver != null)
			return MobileDispatcher.sessionObserver.getSessionId();
		else
			return "";
	}

	/**
	 * The order of steps matters. The config object, the upload thread and the database must all
	 * exist before the startup event is inserted, because dbinsert drops events while
	 * mobileDispatcher or db is null.
	 */
	private static void init(Context context) {
		if (created) {
			return;
		}

		IxnodorTimer.syncTimeCheck();

		initAppContext(context);
		ConfManager.init(context.getAssets());
		mServerConfig = new MServerConfig(context);
		// The config object is created before any thread starts, because run, sendData and
		// initNativeCrashAndCurl read its flags and intervals.
		mServerConfig.getSharedPreference();
		EventsHolder.act = context;

		// If thread setup throws, the failure is swallowed. If the upload thread was never
		// constructed, mobileDispatcher stays null and every later dbinsert returns without
		// storing.
		if (mobileDispatcher == null) {
			try {
				// 开启数据发送
				mobileDispatcher = new MobileDispatcher();
				// As a daemon the loop never keeps the process alive. Minimum priority keeps
				// uploads from competing with app threads.
				mobileDispatcher.setDaemon(true);
				mobileDispatcher.setPriority(MIN_PRIORITY);
				mobileDispatcher.start();
				
				// 开启CPU 
				AndroidCpuMemMonitor monitor = new AndroidCpuMemMonitor();
				monitor.setDaemon(true);
				monitor.start();
				
				// 开启http采集事件
				HttpNativeCollection httpNativeCollection = new HttpNativeCollection();
				httpNativeCollection.setDaemon(true);
				httpNativeCollection.start();
			} catch (Exception e) {
			} catch (Error e) {
			}
		}

		initUUID(context);
		mainStartedMilli = IxnodorTimer.getIxnodorTimeMilli();
		
		if (!created) {
			// The database is opened before loadNewUser and before the startup event, so that the
			// first insert has somewhere to go.
			db = new EventsDatasource(context);
			db.open();
			sessionObserver = new SessionObserver();
			loadNewUser(context);
			
			// 收集 调用java自带的接口处理捕获未捕获异常
			InterceptHelper.handleException();
			// This first call uses whatever config was loaded from preferences. getServerConfig
			// calls it again after a fetch, and the per-collector flags keep each collector from
			// starting twice.
			initNativeCrashAndCurl();
			
			// The startup marker is stored as an event-tracking row. During upload, such rows are
			// moved into the click table instead of being sent with the main batch.
			MUserEvent userEvent = new MUserEvent();
			userEvent.timestamp = mainStartedMilli;
			userEvent.target_name = "StartupPage";
			userEvent.event_tag = "Startup";
			dbinsert(userEvent.toString(), "nest_event_tracking", userEvent, 0);

		}
	    // Runs outside the created check, but initAnr does nothing once a listener exists.
	    initAnr(context);
		
		try {
			// 在application中监控生命周期
			((Application) context).registerActivityLifecycleCallbacks(new IxnodorActivityLifecycleCallbacks());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns at once, because the fetch runs on its own thread. Until it finishes, the
		// preference-loaded config stays in effect.
		loadServerConfig();

		if (!created) {
			try {
				// Runs a one-off flush 3 s after start, apart from the loop's interval. It first
				// turns a native crash file left by an earlier run into a stored row, and then
				// sends.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(3000);
							saveNativeData();
							
							sendData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}

		// Set only after every step, so that isInitFinished reports true only once the SDK is
		// fully running.
		created = true;

		CLog.i("[IXNODOR]", "IXNODOR SDK Started!");
	}
	
	/**
	 * Fallback init, triggered from the first instrumented Activity callback when IxnodorInit
	 * was not called. It repeats init's steps using the Activity's application context.
	 */
	public static void mainActivityOnCreateCaughtException(Activity act) {
		if (created) {
			return;
		}

		IxnodorTimer.syncTimeCheck();

		// Every context used here is the Activity's application context, so that nothing ties the
		// Activity itself to static fields.
		initAppContext(act.getApplicationContext());
		ConfManager.init(act.getApplicationContext().getAssets());
		mServerConfig = new MServerConfig(act.getApplicationContext());
		mServerConfig.getSharedPreference();
		EventsHolder.act = act.getApplicationContext();

		if (mobileDispatcher == null) {
			try {
				// 开启数据发送
				mobileDispatcher = new MobileDispatcher();
				mobileDispatcher.setDaemon(true);
				mobileDispatcher.setPriority(MIN_PRIORITY);
				mobileDispatcher.start();
				
				// 开启CPU 
				AndroidCpuMemMonitor monitor = new AndroidCpuMemMonitor();
				monitor.setDaemon(true);
				monitor.start();
				
				// 开启http采集事件
				HttpNativeCollection httpNativeCollection = new HttpNativeCollection();
				httpNativeCollection.setDaemon(true);
				httpNativeCollection.start();
			} catch (Exception e) {
			} catch (Error e) {
			}
		}

		initUUID(act.getApplicationContext());
		mainStartedMilli = IxnodorTimer.getIxnodorTimeMilli();
		
		if (!created) {
			db = new EventsDatasource(act.getApplicationContext());
			db.open();
			sessionObserver = new SessionObserver();
			loadNewUser(act.getApplicationContext());
			
			// 收集 调用java自带的接口处理捕获未捕获异常
			InterceptHelper.handleException();
			initNativeCrashAndCurl();
			
			MUserEvent userEvent = new MUserEvent();
			userEvent.timestamp = mainStartedMilli;
			userEvent.target_name = "StartupPage";
			userEvent.event_tag = "Startup";
			dbinsert(userEvent.toString(), "nest_event_tracking", userEvent, 0);

		}
	    initAnr(act.getApplicationContext());
		
		// Unlike init, the registration is not wrapped in a try block. A failure here goes back to
		// enterActivityLifeCycleMethod and skips the rest of this method, including setting
		// created.
		act.getApplication().registerActivityLifecycleCallbacks(new IxnodorActivityLifecycleCallbacks());

		loadServerConfig();

		if (!created) {
			try {
				new Thread() {
					public void run() {
						try {
							Thread.sleep(3000);
							saveNativeData();
							
							sendData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}

		created = true;

		CLog.i("[IXNODOR]", "IXNODOR SDK Started!");
	}
	
	
	/** 
	 * 创建一个内部存储文件
	 * @param context 上下文
	 * @param fileName 文件名
	 * @return 生成的内部存储文件
	 */
	public static File getInternalFilesDirectory(Context context, String fileName) {
		
		// Returns null for a null context or an empty name. If creation fails, the failure is only
		// logged, and the returned File may not exist.
		if(null == context || TextUtils.isEmpty(fileName)) {
			CLog.e("[IXNODOR]", "context or fileName is null.");
			return null;
		}

		File file = new File(context.getFilesDir(), fileName);

		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				CLog.e("[IXNODOR]", "create the new File " + file.getPath() + " fail.");
			}
		}
		return file;
	}
	
	
	/**
	 * A new user is marked by a file named after the package in the external storage root.
	 * Example: the first launch finds no file, writes "1" and sets newUser to 1; the next launch
	 * finds the file and sets 0. When storage is missing or the write fails, the value comes from
	 * the "newUser" preference, which defaults to 1. Any other exception also gives 1.
	 */
	private static void loadNewUser(Context context) {
		try {
			File externalStorage = Environment.getExternalStorageDirectory();
			if (externalStorage.exists()) {

				File flagFile = new File(externalStorage + "/"
						+ context.getPackageName() + ".txt");
				if (flagFile.exists()) {
					newUser = 0;
				} else {
					try {
						FileOutputStream writeResult = new FileOutputStream(
								externalStorage + "/"
										+ context.getPackageName() + ".txt");
						writeResult.write(String.valueOf(1).getBytes());
						writeResult.close();
						newUser = 1;
					} catch (Exception e) {
						newUser = context.getSharedPreferences("newUser",
								Context.MODE_PRIVATE).getInt("newUser", 1);
					}
				}
			} else {

				newUser = context.getSharedPreferences("newUser",
						Context.MODE_PRIVATE).getInt("newUser", 1);

			}
		} catch (Exception e) {
			newUser = 1;
		}
	}

	/**
	 * Watches the system ANR directory. The listener is kept in a static field, so only the first
	 * call starts watching.
	 */
	public static void initAnr(Context context){
		if (mAnrFileListener == null) {
			mAnrFileListener = new AnrListener(context, "/data/anr/");
			//开启anr监听
			mAnrFileListener.startWatching();
		}
	}

	/**
	 * Keeps only the first context given, so later calls cannot replace it.
	 */
	public static void initAppContext(Context context) {
		if(mAPPContext == null &&  context != null)
		{
			mAPPContext = context.getApplicationContext();
		}
	}
	
	/**
	 * Synchronized because it is called both from init and from the config-fetch thread. Each
	 * collector starts at most once per process, and only when its library loaded and its
	 * server-config switch is on.
	 */
	public static synchronized void initNativeCrashAndCurl() {
		try {
			// Native Crash
			if (isLoadLib && mServerConfig != null && mServerConfig.isOpenCrash && !isNativeCrashInit) {
				
				CLog.d("[IXNODOR]", "Crash collector is start.");
				// A null file, from a missing context, leaves isNativeCrashInit false, so the next
				// call after a config fetch tries again.
				File nativeCrashFile = getInternalFilesDirectory(mAPPContext, "nativeCrash.txt");
				if(null != nativeCrashFile) {
					LoadLibNativeCrash.setNativeCrashFile(nativeCrashFile.getPath());
					LoadLibNativeCrash.nativeInit(nativeCrashFile.getPath());
					isNativeCrashInit = true;
				}
			}
			// Curl
			if (mServerConfig != null && mServerConfig.isOpenCurl && !isCurlstart) {
				CLog.d("[IXNODOR]", "Curl collector is start.");
				CurlInfoCollection curlInfoCollection = new CurlInfoCollection();
				curlInfoCollection.start();
				isCurlstart = true;
			}
			
			if (isLiveLoadLib && mServerConfig != null && mServerConfig.isOpenLive && !isLiveLoadInit) {
				CLog.d("[IXNODOR]", "Live collector is start.");
				LiveInfoCollection liveInfoCollection = new LiveInfoCollection();
				liveInfoCollection.start();
				isLiveLoadInit = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Updated at onCreate entry and at onStart. insertCommonEvent stamps it onto each interaction
	 * event as viewClassName.
	 */
	public static String currViewClassName = "";
	/**
	 * Set at each onStart, so the next activity's onCreate record names this activity as its
	 * previous class.
	 */
	public static String previousActivityClassName = "";

	/**
	 * Runs on the thread being measured, so its thread id and name are recorded. threadType is
	 * true only when that thread's id is 1. All failures are swallowed, so instrumentation never
	 * throws into app code.
	 */
	public static void insertCommonEvent(long startTimeMilli, long durationTimeMilli, String className, String methodName, String eventType){
		try {
			MInteractionEvent minterEvent = new MInteractionEvent();
			minterEvent.startTimeMilli = startTimeMilli;
			minterEvent.durationTimeMilli = durationTimeMilli;
			minterEvent.className = className;
			minterEvent.methodName = methodName;

			Thread cur = Thread.currentThread();
			minterEvent.threadID = cur.getId();
			minterEvent.threadName = cur.getName();
			minterEvent.threadType = (cur.getId() == 1);
			
			minterEvent.eventType = eventType;

			minterEvent.viewClassName = currViewClassName;

			CLog.i("[IXNODOR]", "Interaction " + eventType + " Data : " + minterEvent.toString());
			dbinsert(minterEvent.toString(), "nest_interactive", minterEvent, 0);
		} catch (Exception e) {

		} catch (Error e) {

		}
	}
	
	/**
	 * The entry time of the lifecycle method in progress. It is one shared value, so an insert
	 * call uses whichever enter call came last.
	 */
	private static long enter_time = 0;
	/**
	 * The first instrumented callback runs the fallback init if the app never called IxnodorInit.
	 * Only onCreate updates currViewClassName here.
	 */
	public static void enterActivityLifeCycleMethod(Activity activity, String methodName) {
		if (!created) {
			mainActivityOnCreateCaughtException(activity);
		}

		enter_time = IxnodorTimer.getIxnodorTimeMilli();

		if (activity != null && methodName.equals("onCreate")) {
			currViewClassName = (activity.getClass().getName() != null ? activity.getClass().getName() : "");

			CLog.i("[IXNODOR]", "Current View ClassName : " + currViewClassName);
		}
	}
	
	/**
	 * 初始化ThreadPool,用来处理一些轻量级任务
	 */
	public static void initThreadPool() {
		if (fixedThreadPool == null) {
			fixedThreadPool = Executors.newFixedThreadPool(SendPolicyUtil.THREAD_POOL_COUNT);
		}
	}

	/**
	 * onCreate only prepares a record. onStart completes and stores it, or stores its own record
	 * if none is pending. onStop stores its own record. onResume records startup time when
	 * enableStartup is set. Any other method name stores nothing.
	 */
	public static void insertActivityLifeCycleMethod(Activity activity, boolean enableStartup, String methodName) {
		if (activity == null || methodName == null) {
			return;
		}

		String class_name = (activity.getClass().getName() != null ? activity.getClass().getName().replace('.', '/') : "");

		String activityName = (activity.getClass().getName() != null ? activity.getClass().getName() : "N");
		String activityTile = "N";
		if(activity.getTitle() != null){
			activityTile = activity.getTitle()+"";
		}

		if (methodName.equals("onCreate")) {
			// A pending record from an earlier onCreate that never reached onStart is discarded
			// here.
			if (mc_oncreate != null) {
				mc_oncreate = null;
			}
			mc_oncreate = new MViewController();
			mc_oncreate.class_name = activityName;
			mc_oncreate.timestamp = enter_time;

			mc_oncreate.duration = IxnodorTimer.getIxnodorTimeMilli() - enter_time;
			// A clock step or a zero-length call could give zero or a negative value, so durations
			// are clamped to 1 ms.
			if (mc_oncreate.duration <= 0) {
				mc_oncreate.duration = 1;
			}

			mc_oncreate.view_class = activityName;
			mc_oncreate.view_class_raw = mc_oncreate.view_class;

			mc_oncreate.view_event = methodName;
			mc_oncreate.previous_class = previousActivityClassName;

			mc_oncreate.view_event_raw = methodName;
			mc_oncreate.method_name = methodName;
			mc_oncreate.page_name = activityTile;

		} else if (methodName.equals("onStart")) {

			if (mc_oncreate != null) {
				// Recomputed from the onCreate entry time. Example: onCreate is entered at 1000 ms
				// and left at 1040 ms, and onStart ends at 1100 ms, so the stored duration is 100
				// ms instead of the earlier 40 ms.
				mc_oncreate.duration = IxnodorTimer.getIxnodorTimeMilli() - mc_oncreate.timestamp;
				if (mc_oncreate.duration <= 0) {
					mc_oncreate.duration = 1;
				}

				CLog.i("[IXNODOR]", "ViewController onCreate method Data : " + mc_oncreate.toString());
				dbinsert(mc_oncreate.toString(), "nest_view_tracking", mc_oncreate, 0);
				mc_oncreate = null;
			} else {
				MViewController mc_onstart = new MViewController();
				mc_onstart.class_name = activityName;
				mc_onstart.timestamp = enter_time;

				mc_onstart.duration = IxnodorTimer.getIxnodorTimeMilli() - enter_time;
				if (mc_onstart.duration <= 0) {
					mc_onstart.duration = 1;
				}

				mc_onstart.view_class = activityName;
				mc_onstart.view_class_raw = mc_onstart.view_class;

				mc_onstart.view_event = methodName;
				mc_onstart.view_event_raw = methodName;
				mc_onstart.previous_class = "";
				mc_onstart.method_name = methodName;
				mc_onstart.page_name = activityTile;

				CLog.i("[IXNODOR]", "ViewController onStart method Data : " + mc_onstart.toString());
				dbinsert(mc_onstart.toString(), "nest_view_tracking", mc_onstart, 0);
			}
			// Marks this activity as current and previous, so that the next onCreate record links
			// back to it.
			currViewClassName = activityName;

			previousActivityClassName = activityName;

			CLog.i("[IXNODOR]", "Previous ClassName : " + previousActivityClassName);

		} else if (methodName.equals("onStop")) {
			MViewController mc_onstop = new MViewController();
			mc_onstop.class_name = activityName;
			mc_onstop.timestamp = enter_time;

			mc_onstop.duration = IxnodorTimer.getIxnodorTimeMilli() - enter_time;
			if (mc_onstop.duration <= 0) {
				mc_onstop.duration = 1;
			}

			mc_onstop.view_class = activityName;
			mc_onstop.view_class_raw = mc_onstop.view_class;

			mc_onstop.view_event = methodName;
			mc_onstop.view_event_raw = methodName;
			mc_onstop.previous_class = "";
			mc_onstop.method_name = methodName;
			mc_onstop.page_name = activityTile;

			CLog.i("[IXNODOR]", "ViewController onStop method Data : " + mc_onstop.toString());
			dbinsert(mc_onstop.toString(), "nest_view_tracking", mc_onstop, 0);

		} else if (enableStartup && methodName.equals("onResume")) {
			MStartup startup = new MStartup();
			startup.endMilli = IxnodorTimer.getIxnodorTimeMilli();
			startup.startMilli = mainStartedMilli;
			// Both values are milliseconds. Example: init at 5000 and onResume at 7300 store 2300
			// in durationMicro. Every onResume with enableStartup set stores a new startup row.
			startup.durationMicro = startup.endMilli - startup.startMilli;

			dbinsert(startup.toString(), "nest_startups", startup, 0);
		}
	}
	
	/**
	 * The end time, session id and (for status 400 or higher) memory figures are captured on the
	 * caller's thread, so that pool queueing does not change them. The record itself is built and
	 * stored on the pool.
	 */
	public static void insertHttpEvent(final TransactionState transactionState) {
		try {
			transactionState.endTimeMicro = IxnodorTimer.getIxnodorTimeMilli();
			transactionState.session_id = getSessionId();

			if (transactionState.getStatusCode() >= 400) {
				transactionState.mem_free = EventsHolder.getCurrAppMemAvail();
				transactionState.mem_used = EventsHolder.getCurrAppMemUsed();
			}

			Runnable savingData = new Runnable() {
				@Override
				public void run() {
					insertHttp(transactionState);
				}
			};
			initThreadPool();
			MobileDispatcher.fixedThreadPool.execute(savingData);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * response_time is the end time minus the start time, cast to int. Example: 1000 and 1200 give
	 * 200. The error fields (headers, stack, body, memory) are filled only for status 400 or
	 * higher.
	 */
	public static void insertHttp(final TransactionState transactionState) {
		try {
			MRequest mRequest = new MRequest();
			mRequest.url = transactionState.getUrl();
			mRequest.domain = StringUtil.getDomain(mRequest.url);
			mRequest.httpMethod = transactionState.getHttpMethod();
			mRequest.execute_time = transactionState.startTimeMicro;
			mRequest.session_id = transactionState.session_id;
			mRequest.response_time = (int) (transactionState.endTimeMicro - transactionState.startTimeMicro);

			mRequest.ixnodor_request_info = transactionState.IXNODOR_REQUEST_INFO;// http连锁追踪头

			mRequest.request_trace = transactionState.getRequestTrace();

			mRequest.request_id = transactionState.getRequestID();

			mRequest.http_body = transactionState.getHttpBody();

			if (transactionState.getStatusCode() >= 400) {						
				mRequest.error_code = "" + transactionState.getStatusCode();
				mRequest.error_type = "http";
				mRequest.is_error = 1;
				mRequest.responseHeaders = JsonSpread.map2Json(transactionState.responseHeadersMap);
				mRequest.exceptionStack = CWUtil.getStackFromStackTrace(transactionState.threadStack);
				mRequest.responseBody = transactionState.responseBody;

				mRequest.mem_free = transactionState.mem_free;
				mRequest.mem_used = transactionState.mem_used;
			}
			// The sleep lets the native collector add its DNS, TCP and SSL timing for this request
			// to mHttpNative before the lookup. It blocks one pool thread for HTTP_SLEEP_TIME.
			if (MobileDispatcher.isLoadLib) {
				// 等待本地采集数据
				try {
					Thread.sleep(SendPolicyUtil.HTTP_SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getHttpNativeInfo(mRequest);
			}

			if (transactionState.getTransactionData() != null) {
				mRequest.receive = (int) transactionState.getTransactionData().getBytesReceived();
				mRequest.send = (int) transactionState.getTransactionData().getBytesSent();
				
				// Transaction data supplies the first-packet time only when the native lookup set
				// no positive value and the request is not marked as an error.
				if (mRequest.first_packet_time <= 0 && mRequest.is_error != 1) {
					mRequest.first_packet_time = transactionState.getTransactionData().getTime();
				}
			}

			CLog.i("[IXNODOR]", "HTTP Data : " + mRequest.toString());
			dbinsert(mRequest.toString(), "requests", mRequest, 0);

		} catch (Exception e) {

		} catch (Error e) {

		}
	}

	
	/**
	 * The exception variant always captures memory figures, whatever the status code.
	 */
	public static void insertHttpEvent(final TransactionState transactionState, final Exception exception) {
		try {
			transactionState.endTimeMicro = IxnodorTimer.getIxnodorTimeMilli();
			transactionState.session_id = getSessionId();
			transactionState.mem_free = EventsHolder.getCurrAppMemAvail();
			transactionState.mem_used = EventsHolder.getCurrAppMemUsed();

			Runnable savingData = new Runnable() {
				@Override
				public void run() {
					insertHttp(transactionState, exception);
				}
			};
			initThreadPool();
			MobileDispatcher.fixedThreadPool.execute(savingData);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * An HttpResponseException, or a positive error code, counts as an HTTP error only when the
	 * status is 400 or higher; otherwise is_error stays 0. Any other exception is a network error,
	 * coded by networkErrorEnum. When the device is offline, error_type becomes "nonet".
	 */
	public static void insertHttp(final TransactionState transactionState, Exception exception) {
		try {
			MRequest mError = new MRequest();
			mError.done = true;
			mError.url = transactionState.getUrl();
			mError.domain = StringUtil.getDomain(mError.url);
			mError.httpMethod = transactionState.getHttpMethod();
			mError.execute_time = transactionState.startTimeMicro;
			mError.response_time = (int) (transactionState.endTimeMicro - transactionState.startTimeMicro);
			mError.session_id = transactionState.session_id;

			mError.ixnodor_request_info = transactionState.IXNODOR_REQUEST_INFO;// http连锁追踪头

			mError.request_trace = transactionState.getRequestTrace();
			mError.request_id = transactionState.getRequestID();
			mError.http_body = transactionState.getHttpBody();

			mError.mem_free = transactionState.mem_free;
			mError.mem_used = transactionState.mem_used;

			mError.is_error = 0;
			if (exception instanceof HttpResponseException || transactionState.getErrorCode() > 0) {
				if (transactionState.getStatusCode() >= 400) {
					mError.is_error = 1;
					mError.error_code = "" + transactionState.getStatusCode();
					mError.error_type = "http";
					mError.responseHeaders = JsonSpread.map2Json(transactionState.responseHeadersMap);
					mError.exceptionStack = CWUtil.getStackFromThrowable(exception);
					mError.responseBody = transactionState.responseBody;
				}
			} else {
				networkErrorEnum(mError, exception);

				mError.is_error = 1;
				mError.error_type = "network";
				mError.responseHeaders = JsonSpread.map2Json(transactionState.responseHeadersMap);
				mError.exceptionStack = CWUtil.getStackFromThrowable(exception);
				mError.responseBody = transactionState.responseBody;
			}

			if (!EventsHolder.isNetworkConnected()) {
				mError.error_type = "nonet";
			}

			// Replaces the domain from StringUtil with the URL cut off before the path (see
			// domain).
			domain(mError);

			if (isLoadLib) {
				// 等待本地采集数据
				try {
					Thread.sleep(SendPolicyUtil.HTTP_SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getHttpNativeInfo(mError);
			}

			if (transactionState.getTransactionData() != null) {
				mError.receive = (int) transactionState.getTransactionData().getBytesReceived();
				mError.send = (int) transactionState.getTransactionData().getBytesSent();
				if (mError.first_packet_time <= 0 && mError.is_error != 1) {
					// Here the first-packet time is the data timestamp minus the request start,
					// whereas insertHttp takes getTime as it is.
					mError.first_packet_time = (transactionState.getTransactionData().getTimestamp() - transactionState.startTimeMicro);
				}
			}

			CLog.i("[IXNODOR]", "Error HTTP Data : " + mError.toString());

			dbinsert(mError.toString(), "requests", mError, 0);
		} catch (Exception e) {
		} catch (Error e) {

		}
	}

	
	/**
	 * Caps first_packet_time at response_time. Example: 300 against 250 stores 250.
	 */
	private static void checkFirstPacket(MRequest mError) {
		if (mError.first_packet_time > mError.response_time) {
			mError.first_packet_time = mError.response_time;
		}
	}

	
	/**
	 * The size check outside the lock is only a quick skip when the list is empty. The lookup
	 * takes the first native record whose DNS start, converted to SDK milliseconds, is later than
	 * the request's execute_time and whose URL matches the request's domain. The record is
	 * removed, so no other request reuses it, and the loop breaks at once, so the index shift from
	 * removal does not matter.
	 */
	public static void getHttpNativeInfo(MRequest mRequest) {
		if (mHttpNative.size() > 0) {
			synchronized (httpNativeLock) {
				for (int i = 0; i < mHttpNative.size(); i++) {
					MHttpNative mHN = mHttpNative.get(i);
					if (IxnodorTimer.getIxnodorTimeMilli(mHN.dnsStartTime) > mRequest.execute_time) {
						if (StringUtil.hasDomain(mRequest.url, mHN.url)) {
							mRequest.dnsDuration = mHN.dnsdur;
							mRequest.tcpDuration = mHN.tcpdur;
							mRequest.sslDuration = mHN.ssldur;
							if(mHN.firstdur > 0)
							{
								mRequest.first_packet_time = (long)mHN.firstdur;
							}
							mHttpNative.remove(i);
							break;
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Builds an interaction event from a finished trace, with duration equal to exit minus enter
	 * time. Unlike insertCommonEvent, it sets no viewClassName.
	 */
	public static void insetInteractionEvent(Ixnodor_trace ixnodor_trace) {
		MInteractionEvent clickEvent = new MInteractionEvent();
		clickEvent.startTimeMilli = ixnodor_trace.enterTimeMilli;
		clickEvent.durationTimeMilli = (ixnodor_trace.exitTimeMilli - clickEvent.startTimeMilli);
		clickEvent.threadType = (ixnodor_trace.threadType == 1);
		clickEvent.threadID = ixnodor_trace.threadId;
		clickEvent.threadName = ixnodor_trace.threadName;
		clickEvent.className = ixnodor_trace.className;
		clickEvent.methodName = ixnodor_trace.methodName;
		clickEvent.eventType = ixnodor_trace.eventType;
		dbinsert(clickEvent.toString(), "nest_interactive", clickEvent, 0);
	}

	
	/**
	 * These three methods only forward to MInteractionEvent's thread tracking.
	 */
	public static void IxnodorThreadStart() {
		MInteractionEvent.threadStart();
	}

	public static void IxnodorThreadStart(Object object) {
		MInteractionEvent.threadStart(object);
	}

	public static void IxnodorThreadEnd(String threadStrId, String method) {
		MInteractionEvent.threadEnd(threadStrId, method);
	}
	
	/**
	 * Does nothing when no view can be resolved from the arguments. Otherwise it records one user
	 * event, and in record mode it also queues a screenshot.
	 */
	public static void monitorListener(List<Object> objectList, String className, String methodName, String viewClassName) {
		String page_name = "";
		
		View currentView = ViewHelper.getCurrentView(objectList, viewClassName);

		if (currentView != null) {

			String view_id = "";
			try {
				// The view id is stored as its decimal string, for example "-1" for a view with no
				// id.
				view_id = "" + currentView.getId();
			} catch (Exception e) {
			}
			String action_title = null;
			try {
				// getText and getTitle are called through reflection, so any view type that
				// declares them works. A missing method, or a result that is not a String, ends in
				// a caught exception and leaves the title null.
				Method m = findMethod(currentView.getClass(), "getText", new Class[] {});
				action_title = (String) m.invoke(currentView, new Object[] {});
			} catch (Exception e) {
			}

			if (action_title == null) {
				try {
					Method m = findMethod(currentView.getClass(), "getTitle", new Class[] {});
					action_title = (String) m.invoke(currentView, new Object[] {});
				} catch (Exception e) {
				}
			}

			// The fallback searches the view's own children when it is a group. Otherwise it
			// searches the second object passed in, if that object is a ViewGroup.
			if (action_title == null) {
				if (currentView instanceof ViewGroup) {
					ViewGroup viewGroup = (ViewGroup) currentView;
					action_title = drillComponents(viewGroup);
				} else if (objectList.size() > 1 ) {
					Object viewGroupObj = objectList.get(1);
					if(viewGroupObj instanceof ViewGroup)
					{
						ViewGroup viewGroup = (ViewGroup) viewGroupObj;
						action_title = drillComponents(viewGroup);
					} 
				}
			}

			if (action_title == null) {
				action_title = "N";
			}
			
			String superview_name = "N";
			try {
				Method superview_m = findMethod(currentView.getClass(), "getParent", new Class[] {});
				Object superview = superview_m.invoke(currentView, new Object[] {});
				if (superview != null) {
					superview_name = superview.getClass().getName();
				}

			} catch (Exception e) {
			}

			MUserEvent mUserEvent = new MUserEvent();
			mUserEvent.event_type = methodName;
			mUserEvent.timestamp = IxnodorTimer.getIxnodorTimeMilli();
			mUserEvent.action_name = methodName;
			// 动作控件的名称
			mUserEvent.action_tile = action_title;
			// 标识本次事件,如订阅、注册等,terminal内默认为 按钮title
			mUserEvent.event_tag = (action_title.equals("N") ? methodName : action_title);

			// The latest event is also kept in static fields of MUserEvent for other code to read.
			MUserEvent.globalEventTag = mUserEvent.event_tag;

			mUserEvent.sender_name = currentView.getClass().getName();

			mUserEvent.superview_name = superview_name;

			// Class names in slash form are turned into dotted form. A null className leaves the
			// empty page_name.
			mUserEvent.target_name = className == null ? page_name : className.replace("/", ".");

			MUserEvent.globalUserEvent = mUserEvent;

			// In record mode, a screenshot is taken off the calling thread and queued for the
			// socket client, ended with the `<IXNODOR_END>` marker.
			if (ConfManager.mrecord.isRecord) {
				
				final MActionRecord actionRecord = new MActionRecord();
				actionRecord.event_class = className;
				actionRecord.event_method = methodName;

				actionRecord.event_text = action_title;
				try {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {

								// Captured on a separate thread so that drawing the screen image
								// does not slow the click handler. The inner class can use the
								// record because it is final.
								actionRecord.img_data = ViewHelper.getScreenImage(currentView);

								String data = actionRecord.toString() + "<IXNODOR_END>";

								SocketClient.getInstance().addListData(data);
							} catch (Exception e) {

							}
						}
					}).start();
				} catch (Exception e) {

				} catch (Error e) {

				}

			}

			CLog.i("[IXNODOR]", "MonitorListener Data : " + mUserEvent.toString());

			dbinsert(mUserEvent.toString(), "nest_event_tracking", mUserEvent, 0);
		}

	}

	/**
	 * Searches declared methods, including non-public ones, from the class up through its
	 * superclasses. It returns null once past the top, and the caller's invoke on null then
	 * throws, which is caught.
	 */
	private static Method findMethod(Class<?> clazz, String name, Class[] parameters) {
		if (clazz == null) {
			return null;
		}
		try {
			return clazz.getDeclaredMethod(name, parameters);
		} catch (Exception e) {
			Class<?> parent = clazz.getSuperclass();
			return findMethod(parent, name, parameters);
		}
	}

	
	/**
	 * Looks only at direct children, with no recursion into deeper levels. The first child that
	 * yields a text or title wins, and null means no child had one.
	 */
	private static String drillComponents(ViewGroup viewGroup) {

		for (int i = 0; i < viewGroup.getChildCount(); i++) {

			View subCompent = viewGroup.getChildAt(i);
			String action_title = null;
			try {
				Method m = findMethod(subCompent.getClass(), "getText", new Class[] {});
				action_title = (String) m.invoke(subCompent, new Object[] {});
			} catch (Exception e) {
			} catch (Error e) {
			}

			if (action_title == null) {
				try {
					Method m = findMethod(subCompent.getClass(), "getTitle", new Class[] {});
					action_title = (String) m.invoke(subCompent, new Object[] {});
				} catch (Exception e) {
				} catch (Error e) {
				}
			}

			if (action_title != null) {
				return action_title;
			}
		}
		return null;
	}
	
	/**
	 * The native file gives three strings: crash time, signal line and session info. Fewer than
	 * three means there is no crash to store. A stack already present among the stored crash rows
	 * is not stored again, but the file is deleted in both cases so it is handled only once.
	 */
	private static void saveNativeData() {
		String[] crashContentStrs = LoadLibNativeCrash.insertFileData();
		if(crashContentStrs ==null || crashContentStrs.length < 3){
			CLog.i("[IXNODOR]", "-----saveNativeData  is not native crash data");
			return;
		}
		// mTimeStr mSignalStr mSession
		if (crashContentStrs[0] != null && crashContentStrs[1] != null && crashContentStrs[2] != null) {
			
			MBasic basicInfo = EventsHolder.collectInfo();
			
			// Loads every stored crash row into the payload list only to test for duplicates. The
			// returned id is not used here.
			MobileDispatcher.prepareForSubmit(basicInfo, "thread_breakdowns", basicInfo.thread_breakdowns);
			
			// 己存在退出
			String existedStr = basicInfo.thread_breakdowns.toString();
			CLog.i("[IXNODOR]", "NativeCrash str : " + crashContentStrs[1]);
			String mCurCrashStr = LoadLibNativeCrash.getNativeStack(LoadLibNativeCrash.handleNativeStack(crashContentStrs[1]));
			// 己经存在
			if (existedStr.indexOf(mCurCrashStr) != -1) {
				CLog.i("[IXNODOR]", "----- not need to save native crash data.  ");
				LoadLibNativeCrash.deleteFileData();
				return;
			}
			
			MThreadBreakdown mCrash = new MThreadBreakdown();
			
			Map<Integer, String> mSIG = LoadLibNativeCrash.getmSIG();
			
			mCrash.crash_type = 2;
			mCrash.cpu_arch = LoadLibNativeCrash.getCpuArchitecture();
			mCrash.mem_free = EventsHolder.freeMem();
			String mSignalStr = crashContentStrs[1];
			String signal = "-";
			if(mSignalStr != null) {
				// The signal line is split on spaces into at most three parts, and the second part
				// is the signal number. Example: "x 11 rest" gives key 11, which becomes
				// "<name>(11)" when the map has a name for it; otherwise the name stays "-".
				String[] mSignalArray = crashContentStrs[1].split(" ", 3);
				if(mSignalArray != null && mSignalArray.length >= 2) {
					Integer key = Integer.valueOf(mSignalArray[1]);
					if(mSIG.get(key)!= null ) {
						signal = mSIG.get(key) +"("  +key +")";
					}
				}
			}
			mCrash.crash_name = signal;
			
			try {
				// Session info has the form setup&&start&&id. If it has fewer than three parts,
				// the session fields stay unset. A parse failure is logged and the crash is still
				// stored.
				String[] SessionStrArray = crashContentStrs[2].split("&&");
				mCrash.session_end = Long.parseLong(crashContentStrs[0]);
				
				if(SessionStrArray.length >= 3) {
					mCrash.session_setup = Integer.parseInt(SessionStrArray[0].toString());
					mCrash.session_start = Long.parseLong(SessionStrArray[1]);
					mCrash.session_id = SessionStrArray[2].toString();
					
					CLog.i("[IXNODOR]", "NativeCrash session : " +  mCrash.session_id + "||" + mCrash.session_setup + "||" + mCrash.session_start+ "||" + mCrash.session_end);
				}
			} catch (Exception e) {
				CLog.e("[IXNODOR]", "NativeCrash not session, Exception : " + e.toString());
			}
			
			mCrash.native_track = mCurCrashStr;
			
			// An empty time string falls back to the current time for both collect_time and
			// timestamp.
			if (TextUtils.isEmpty(crashContentStrs[0])) {
				mCrash.collect_time = IxnodorTimer.getIxnodorTimeMilli();
				mCrash.timestamp = IxnodorTimer.getIxnodorTimeMilli();
			} else {
				mCrash.collect_time = Long.parseLong(crashContentStrs[0]);
				mCrash.timestamp = Long.parseLong(crashContentStrs[0]);
			}
			
			CLog.i("[IXNODOR]", "-----insert  NDK Crash Data Info : " + mCrash.toString());
			dbinsert(mCrash.toString(), "thread_breakdowns", mCrash, 0);
			LoadLibNativeCrash.deleteFileData();
		}
	}
	
	public void destroy() {
		EventsHolder.destory();
	}

	/**
	 * The loop never exits. Each cycle's exceptions and errors are caught, so one failed cycle
	 * does not stop later uploads.
	 */
	public void run() {
		int outLimitedCount = 0;
		// 发送
		while (true) {

			try {
				long mThreadSleepTime = 60;
				if (mServerConfig != null) {
					// Read again every cycle, so a new interval from a config fetch takes effect
					// on the next sleep. The default is 60 s when no config exists.
					mThreadSleepTime = mServerConfig.submitInterval.get();
				}
				CLog.i("[IXNODOR]", "submitInterval : " + mThreadSleepTime);
				hasCrash = false;
				// sleep is static, so this pauses the loop thread itself. Example: an interval of
				// 60 sleeps 60000 ms.
				this.currentThread().sleep(mThreadSleepTime * 1000);
				// When the license has expired, all stored main rows up to now and all click rows
				// are deleted, and the cycle skips sending.
				if(CWUtil.isExpired(mServerConfig)) {
					CLog.w("[IXNODOR]", "-------- License已过期，终止数据发送 --------");
					DBUtils.deleteCommentsByTime(db, IxnodorTimer.getIxnodorTimeMilli());
					db.deleteClickComments();
					continue;
				}
				
				if (mServerConfig.isFreeSend) {
					// 是否支持免流量发送
					CLog.i("[IXNODOR]", "Support FreeSend.");
					// Outside free time, up to two cycles in a row are skipped. Example: the
					// counter goes 1, 2 (both skipped), then 3, which resets it and sends anyway,
					// so data waits at most three intervals.
					boolean isFree = UploadUtil.isFreeTime();
					if (isFree) {
						outLimitedCount = 0;
						CLog.i("[IXNODOR]", "Current is FreeSend.");
					} else {
						CLog.i("[IXNODOR]", "Current is not FreeSend.");
						outLimitedCount++;
						if (outLimitedCount < 3) {
							continue;
						}else {
							outLimitedCount = 0;
						}
					}
				} else {
					CLog.i("[IXNODOR]", "do not support FreeSend.");
				}
				sendData();
				outLimitedCount = 0;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Also runs once from the delayed startup thread, so it can run at the same time as the loop's
	 * call.
	 */
	private static void sendData() {
		try {
			//判断删除过期的数据
			if (mServerConfig != null) {
				// Rows older than dataPeriod are removed first, from both the main and the click
				// tables, so they are never sent.
				DBUtils.deleteCommentsByTime(db, IxnodorTimer.getIxnodorTimeMilli() - mServerConfig.dataPeriod.get(),"nest_sessions");
				db.deleteClickCommentsByTime(IxnodorTimer.getIxnodorTimeMilli() - mServerConfig.dataPeriod.get());
			}
			// 计算可用内存
			long avail = EventsHolder.getAvailableMemSize();
			// 判断内存
			if (avail >= SendPolicyUtil.MEM_UNUSED_SIZE) {// 1M
				// 是否发送全部数据
				boolean isWifi = true;
				// num limits the number of batches per pass when not on Wi-Fi. On Wi-Fi, isWifi
				// stays true and the pass continues until the table is drained or a send fails.
				int num = 1;
				if (mServerConfig.isWifiSend) {
					CLog.i("[IXNODOR]", "Support WIFI.");
					if (UploadUtil.isWifiNet(mAPPContext)) {
						CLog.i("[IXNODOR]", "WiFi environment, send all data.");
					} else {
						// 支持Wifi，当前网络不是WIFI网络，只发送部分数据
						CLog.i("[IXNODOR]", "Non WiFi environment, send some data.");
						int size = db.getEventsCount();
						CLog.i("[IXNODOR]", "sqlite total number = " + size);
						if (size > SendPolicyUtil.SQLITE_DATA_NUM ) {
							
							// A table above SQLITE_DATA_NUM gets enough batches to bring it down.
							// Example: with size 2000 above the limit, num is ceil(8000 /
							// SEND_BATCH_DATA_NUM).
							num = (int) Math.ceil((size + 6000.0 - SendPolicyUtil.SQLITE_DATA_NUM) / (double) SendPolicyUtil.SEND_BATCH_DATA_NUM);
							
						} else if (size > SendPolicyUtil.SEND_ONCE_DATA_NUM) {
							
							// A mid-sized table sends a SEND_DATA_PERCENT share of its rows in
							// batches. When that share fits within SEND_ONCE_DATA_NUM, 5 batches
							// are allowed instead.
							int alen = (int) Math.ceil(size * SendPolicyUtil.SEND_DATA_PERCENT);
							
							if (alen > SendPolicyUtil.SEND_ONCE_DATA_NUM) {
								num = (int) Math.ceil((alen / (double) SendPolicyUtil.SEND_BATCH_DATA_NUM));
							} else {
								num = 5;
							}
						} else {
							
							num = 5;
						}
						CLog.i("[IXNODOR]", "num = " + num);
						isWifi = false;
					}
				} else {
					CLog.i("[IXNODOR]", "do not support WIFI.");
				}
				boolean hasCrashEvent = db.hasCurrTypeEvent("thread_breakdowns");
				boolean hasAnrEvent = db.hasCurrTypeEvent("nest_anr");
				// Checked before the main pass, because that pass moves event-tracking rows into
				// the click table, and the drain below should send them along with the crash.
				hasCrash = hasCrashEvent || hasAnrEvent;
				ContinuedOrNotSendData(isWifi, num);
				
				if (hasCrash) {
					// While a crash or ANR is pending, the click table is drained in batches of 20
					// so user actions go out together with the crash data. A failed send ends the
					// drain until the next cycle.
					while (db.getClickEventsCount() > 0) {
						if (!handleCrossDaySend(db.getClickEvents(SendPolicyUtil.SEND_BATCH_DATA_NUM), false)) {
							break;
						}
					}
				}
				// Cleared after the drain, so that deleteClickEvents may delete click rows again.
				hasCrash = false;

			} else {
				CLog.w("[IXNODOR]", "There is not enough available memory.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes event-tracking rows from the main table and all click rows, but only while no crash
	 * or ANR is pending in the flag or in the database, so that the user's actions before a crash
	 * are kept.
	 */
	public static void deleteClickEvents() {
		try {
			if (db == null) {
				return;
			}
			boolean isClickSend = !hasCrash && !db.hasCurrTypeEvent("thread_breakdowns") && !db.hasCurrTypeEvent("nest_anr");
			if (isClickSend) {
				int deleteCount = db.deleteCommentsByType("nest_event_tracking");
				deleteCount += db.deleteClickComments();
				CLog.i("[IXNODOR]", "Delete ClickEvent Count : " + deleteCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one batch per loop step. It continues only while rows remain, the last send succeeded,
	 * the table held a full batch before that send, and either Wi-Fi is on or fewer than num
	 * batches have gone out. Example: num=5 stops after the fifth send, because ++count reaches 5.
	 */
	private static void ContinuedOrNotSendData( boolean isWifi, int num) {

		int count = 0;
		boolean isContinued = true;// 是否继续发送
		while (isContinued) {//数据量大继续发送
			int size = db.getEventsCount();
			// The short-circuit means count is increased only after a successful send of a full
			// batch on a non-Wi-Fi network.
			isContinued = size > 0 && immediateSendData() && size >= SendPolicyUtil.SEND_BATCH_DATA_NUM && (isWifi || ++count < num);
		}
	}
	
	/**
	 * Without an app key, nothing is sent. Rows older than the save interval are deleted, so that
	 * storage stays bounded, and false ends the caller's loop.
	 */
	private static boolean immediateSendData() {
		String appKey = ConfManager.mappInfo.getAppKey();

		if (appKey == null || appKey.equals("")) {
			CLog.w("[IXNODOR]", "Ixnodor Appkey is null and data is not sent.");
			// 删除过期数据
			db.deleteCommentsByTime(IxnodorTimer.getIxnodorTimeMilli() - (ConfManager.mgeneral.getSaveIntervalSeconds() * 1000));
			return false;
		}

		// 获取固定数量的记录进行发送
		return handleCrossDaySend(db.getEvents(SendPolicyUtil.SEND_BATCH_DATA_NUM), true);
	}
	
	/**
	 * Sends at most one payload per call. It takes rows from the front of the list while they fall
	 * in the same minute (timestamp / 60000) as the first kept row. Rows older than dataPeriod are
	 * dropped from the payload but counted for deletion. Rows left in the list stay in the
	 * database for the next call. Returns true only after a successful send, or when every row was
	 * dropped without anything to send.
	 */
	private static boolean handleCrossDaySend(List<MEvent> list, boolean isMainTable) {
		boolean isContinued = true;
		if (list.size() <= 0) {
			return false;
		}
		
		while (list.size() > 0) {
			
			MBasic mBasic = EventsHolder.collectInfo();
			mBasic.is_new = newUser;
			
			MEvent eventInfo = null;
			int count = 0;
			
			long curr_id = 0;
			boolean isForlist = true;
			long CurrTime = 0;
			long timeOut =  IxnodorTimer.getIxnodorTimeMilli() - mServerConfig.dataPeriod.get();
			// i is always 0, because each handled row is removed from the list, so the loop walks
			// the list from the front.
			for (int i = 0; list.size() > 0 && isForlist;) {
				
				eventInfo = list.get(i);
				
				long time = eventInfo.getTimestamp();
				
				if(time < timeOut){
					
					if (eventInfo.get_id() > curr_id) {
						curr_id = eventInfo.get_id();
					}
					list.remove(i);
				} else {
					if (CurrTime == 0) {
						CurrTime = eventInfo.getTimestamp();
					} else {
						
						// Example: kept rows at 600000 and 630000 ms both fall in minute 10. A row
						// at 660000 ms is minute 11 and ends the group without being removed.
						long max = CurrTime / 60000;
						long min = eventInfo.getTimestamp() / 60000;
						if (max != min) {
							isForlist = false;
							break;
						}
						
						// current_time becomes the latest timestamp in the group.
						if (CurrTime < eventInfo.getTimestamp()) {
							CurrTime = eventInfo.getTimestamp();
						}
					}

					if (eventInfo.get_id() > curr_id) {
						curr_id = eventInfo.get_id();
					}

					String type = eventInfo.getType();
					if (isMainTable) {
						// For the main table, event-tracking rows are copied into the click table
						// instead of the payload. They are still counted in curr_id, so deleting
						// by id removes them from the main table.
						if ("nest_event_tracking".equals(type)) {
							db.clickInsert(eventInfo.getEvent(), type,
									eventInfo.getTimestamp());
						} else {
							mBasic.addList(mBasic, type,
									eventInfo.getEvent());
							count++;
						}
					} else {
						mBasic.addList(mBasic, type, eventInfo.getEvent());
						count++;
					}
					list.remove(i);
				}
			}

			// A group with nothing to send still has its expired or moved rows deleted by curr_id,
			// and the loop goes on to the next group in the list.
			if (count <= 0) {
				// 没有要发送的数据，只删除已处理的记录
				if (curr_id > 0) {
					if (isMainTable) {
						DBUtils.deleteCommentsById(db, curr_id);
					} else {
						db.deleteClickCommentsById(curr_id);
					}
				}
				continue;
			}

			if (curr_id <= 0) {
				return false;
			}
			mBasic.is_tracking = true;
			mBasic.current_time = CurrTime;
			//数据发送前最后检测
			if(CWUtil.isExpired(mServerConfig)) {
				CLog.w("[IXNODOR]", "-------- License已过期，终止数据发送 --------");
				DBUtils.deleteCommentsByTime(db, IxnodorTimer.getIxnodorTimeMilli());
				db.deleteClickComments();
				return false;
			}
			// Rows are deleted by the largest id in the payload only after the server accepted it.
			// The new-user flag and the custom user info are handled after a successful send.
			if (send(mBasic)) {
				if (isMainTable) {
					DBUtils.deleteCommentsById(db, curr_id);
				} else {
					db.deleteClickCommentsById(curr_id);
				}
				setNewUser();
				sendUserInfo();
				return true;
			} else {
				// 此次发送数据不成功
				CLog.w("[IXNODOR]", "Failed to send data.");
				// 删除过期数据
				DBUtils.deleteCommentsByTime(db,
						IxnodorTimer.getIxnodorTimeMilli()
								- (ConfManager.mgeneral
										.getSaveIntervalSeconds() * 1000));

				db.deleteClickCommentsByTime(IxnodorTimer
						.getIxnodorTimeMilli()
						- (ConfManager.mgeneral.getSaveIntervalSeconds() * 1000));
				return false;
			}
		}
		return isContinued;
	}
	// 存储空间不足时直接发送数据
	private static boolean directSendData(String table, String event, long CurrTime) {
		
		if(event == null || event.equals("")){
			CLog.w("[IXNODOR]", "Data content is empty.");
			return true;
		}
		
		String appKey = ConfManager.mappInfo.getAppKey();

		if (appKey == null || appKey.equals("")) {
			CLog.w("[IXNODOR]", "Ixnodor Appkey is null and data is not sent.");
			// 删除过期数据
			db.deleteCommentsByTime(IxnodorTimer.getIxnodorTimeMilli()
					- (ConfManager.mgeneral.getSaveIntervalSeconds() * 1000));
			return false;
		}

		MBasic mBasic = EventsHolder.collectInfo();
		mBasic.is_new = newUser;

		mBasic.current_time = CurrTime;

		mBasic.addList(mBasic, table, event);

		mBasic.is_tracking = true;

		if (send(mBasic)) {
			setNewUser();
			sendUserInfo();
			return true;
		} else {
			// 此次发送数据不成功
			CLog.w("[IXNODOR]", "Failed to send data.");
			// 删除过期数据
			db.deleteCommentsByTime(IxnodorTimer.getIxnodorTimeMilli()
					- (ConfManager.mgeneral.getSaveIntervalSeconds() * 1000));
		}
		return false;
	}

	/**
	 * Runs after each successful upload but does work only for a new user. When the flag file
	 * exists it already marks the user, so only the in-memory value changes; otherwise the
	 * "newUser" preference is set to 0.
	 */
	private static void setNewUser() {
		if (newUser == 1) {
			File externalStorage = Environment.getExternalStorageDirectory();
			if (externalStorage.exists()) {
				File flagFile = new File(externalStorage + "/"
						+ mAPPContext.getPackageName() + ".txt");
				if (flagFile.exists()) {

				} else {
					mAPPContext.getSharedPreferences("newUser",
							Context.MODE_PRIVATE).edit()
							.putInt("newUser", 0).commit();
				}
			} else {

				mAPPContext.getSharedPreferences("newUser",
						Context.MODE_PRIVATE).edit().putInt("newUser", 0)
						.commit();
			}

			newUser = 0;
		}
	}

	
	/**
	 * Posts the stored user info, with the app key and uid attached, only while it has not yet
	 * been posted successfully.
	 */
	private static void sendUserInfo() {
		if (user_info != null) {
			String appKey = ConfManager.mappInfo.getAppKey();

			if (appKey == null || appKey.equals("")) {
				return;
			}
			user_info.app_key = appKey;
			user_info.uid = uid;

			if (user_info.done) {
				return;
			} else {
				user_info.done = sendUserInfo(user_info.toString());
			}
		}
	}

	
	/**
	 * The body is the raw string bytes in the platform charset. The response is read to the end
	 * and ignored. Any exception, including an error status, returns false.
	 */
	private static boolean sendUserInfo(String data) {
		HttpURLConnection conn = getConn(ConfManager.mappInfo.userInfo);
		if (conn == null) {
			return false;
		}

		try {

			OutputStream out = conn.getOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(out);

			bos.write(data.getBytes());

			bos.flush();

			bos.close();
			out.close();

			InputStream in = conn.getInputStream();

			while (in.read() != -1) {
			}

			in.close();

			conn.disconnect();

			CLog.i("[IXNODOR]", "User info is submitted successfu.\r\n" + data + "===>>");

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Fetches server config on a background thread with up to three attempts. Example:
	 * failureTimes goes 1, 2, 3 across attempts and breaks at 4, or the loop stops early on
	 * success. The request timestamp is in seconds.
	 */
	private static void loadServerConfig() {
		try {
			new Thread() {
				public void run() {
					String appKey = ConfManager.mappInfo.getAppKey();

					if (appKey == null || appKey.equals("")) {
						return;
					}

					MConfigRequest configInfo = new MConfigRequest();
					configInfo.appKey = appKey;

					String ver = EventsHolder.versionName();

					if (ver == null) {
						ver = "null";
					}

					configInfo.appVer = ver;
					configInfo.timestamp = IxnodorTimer
							.getIxnodorTimeMilli() / 1000;
					int failureTimes = 1;
					boolean isSucced = false;

					while (!isSucced) {

						isSucced = getServerConfig(configInfo.toString());

						failureTimes++;
						if (failureTimes > 3) {
							break;
						}
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();

		} catch (Error e) {
			e.printStackTrace();

		}
	}

	/**
	 * Reads the whole response in 128-byte chunks and passes it to the config parser. Collectors
	 * are then started for any switch the new config turns on.
	 */
	private static boolean getServerConfig(String data) {
		HttpURLConnection conn = getConn(ConfManager.mappInfo.configUrl);
		if (null == conn) {
			return false;
		}

		try {

			OutputStream out = conn.getOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(out);

			bos.write(data.getBytes());

			bos.flush();

			bos.close();
			out.close();

			InputStream in = conn.getInputStream();

			StringBuilder builder = new StringBuilder();

			byte buff[] = new byte[128];
			int len = -1;
			while ((len = in.read(buff)) != -1) {
				builder.append(new String(buff, 0, len));
			}
			CLog.i("[IXNODOR]", "Config Data : " + builder.toString());

			if (mServerConfig != null) {
				mServerConfig.parse(builder.toString());
			}

			in.close();

			conn.disconnect();

			initNativeCrashAndCurl();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		return false;
	}
	/**
	 * Each attempt opens a new connection, and there is no delay between attempts.
	 */
	private static boolean send(MBasic mbasic) {

		for (int i = 1; i <= 3; i++) {
			if (resend(mbasic)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The form body is "type=android&version=v2&rumData=" followed by the payload, and all of it
	 * is gzip-compressed with a matching Content-Encoding header. Closing the writer finishes the
	 * gzip stream. Success means the full response was read without an exception.
	 */
	private static boolean resend(MBasic mbasic) {
		String data = "";
		HttpURLConnection conn = getConn(ConfManager.mappInfo.dataURL);
		if (null == conn) {
			return false;
		}
		
		try {
			data = "type=android&version=v2&rumData="+mbasic.toString();
			conn.setRequestProperty("Content-Encoding", "gzip");
			OutputStream out = conn.getOutputStream();
			BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(out)));

			bos.write(data);
			bos.flush();

			bos.close();
			out.close();

			InputStream in = conn.getInputStream();

			while (in.read() != -1) {	

			}

			in.close();

			conn.disconnect();

			CLog.i("[IXNODOR]", "Data is submitted successfully.");
			CLog.i("[IXNODOR]", "Data Info : " + mbasic.toString());
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		conn.disconnect();

		return false;
	}

	/**
	 * Returns null only when the URL or the connection cannot be created. The connect and read
	 * timeouts are 8 s.
	 */
	private static HttpURLConnection getConn(String path) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
		} catch (Exception e) {			
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Appends the event text of every stored row of the given type to list, and returns the
	 * largest row id seen, or 0 when there are none.
	 */
	private static long prepareForSubmit(MBasic mBasic, String tag,
			List<String> list) {
		long curr_id = 0;
		List<MEvent> list_mEvent = db.getEventsByType(tag);
		for (MEvent eventInfo : list_mEvent) {

			list.add(eventInfo.getEvent());

			if (eventInfo.get_id() > curr_id) {
				curr_id = eventInfo.get_id();
			}
		}

		return curr_id;
	}

	/**
	 * Adds up to limit stored rows to mBasic by type. It returns null when the table is empty, and
	 * otherwise a new event with id 0 and the current time.
	 */
	private static MEvent prepareForSubmit(MBasic mBasic, int limit) {

		MEvent eventInfo = null;

		List<MEvent> list = db.getEvents(limit);

		if (list.size() > 0) {

			eventInfo = new MEvent();

			eventInfo.set_id(0);

			eventInfo.setTimestamp(IxnodorTimer.getIxnodorTimeMilli());

			long curr_id = 0;

			for (int i = 0; i < list.size(); i++) {
				MEvent tEventInfo = list.get(i);
				if (tEventInfo.get_id() > curr_id) {
					curr_id = tEventInfo.get_id();
				}

				mBasic.addList(mBasic, tEventInfo.getType(),
						tEventInfo.getEvent());
			}
		}

		return eventInfo;
	}

	/**
	 * Specific SocketException subclasses are tested before SocketException itself, so they keep
	 * their own codes. An exception of a type not listed gets its simple class name, for example
	 * "IOException".
	 */
	private static void networkErrorEnum(MRequest mError, Exception exception) {

		if (exception instanceof BindException) {
			mError.error_code = "51";
		} else if (exception instanceof ConnectException) {
			mError.error_code = "52";
		} else if (exception instanceof HttpRetryException) {
			mError.error_code = "53";
		} else if (exception instanceof MalformedURLException) {
			mError.error_code = "54";
		} else if (exception instanceof NoRouteToHostException) {
			mError.error_code = "55";
		} else if (exception instanceof PortUnreachableException) {
			mError.error_code = "56";
		} else if (exception instanceof ProtocolException) {
			mError.error_code = "57";
		} else if (exception instanceof SocketException) {
			mError.error_code = "58";
		} else if (exception instanceof SocketTimeoutException) {
			mError.error_code = "59";
		} else if (exception instanceof UnknownHostException) {
			mError.error_code = "60";
		} else if (exception instanceof UnknownServiceException) {
			mError.error_code = "61";
		} else if (exception instanceof SSLException) {
			mError.error_code = "62";
		} else if (exception instanceof SSLHandshakeException) {
			mError.error_code = "63";
		} else if (exception instanceof SSLKeyException) {
			mError.error_code = "64";
		} else if (exception instanceof SSLPeerUnverifiedException) {
			mError.error_code = "65";
		} else if (exception instanceof SSLProtocolException) {
			mError.error_code = "66";
		} else if (exception instanceof FileNotFoundException) {
			mError.error_code = "67";
		} else {
			mError.error_code = exception.getClass().getSimpleName();
		}
	}

	private static void domain(MRequest mError) {

		try {
			int firstSlash = mError.url.indexOf("/");
			int hostEnd = mError.url.indexOf("/", firstSlash + 2);
			mError.domain = mError.url.substring(0, hostEnd);
		} catch (Exception e) {

		}
	}

	
	/**
	 * Does nothing until init has created the session observer.
	 */
	public static void updateSessionTime() {
		if (MobileDispatcher.sessionObserver != null){
			MobileDispatcher.sessionObserver.updateTime();
		}
	}

	

	/**
	 * Every recorded event passes through here. It drops events when the license has expired or
	 * init has not run. With enough disk and memory it stores the event with the time from
	 * getEffectiveTime. With low disk but enough memory it sends the event at once on the pool.
	 * With neither, it drops the event. Exceptions are swallowed, so recording never throws into
	 * the app.
	 */
	public static void dbinsert(String event, String type, Object eventData, int limit) {
		if(CWUtil.isExpired(mServerConfig)) {
			CLog.w("[IXNODOR]", "-------- License已过期，终止数据采集 --------");
			return;
		}
		// 检查数据库是否创建成功
		if(mobileDispatcher == null || db == null) {
			return;
		}
		try {
			//可用的内存是否小于5M，小于5M数据不入库
			long availMemSize = EventsHolder.getAvailableInternalMemorySize();
			
			long appMemSize = EventsHolder.getAvailableMemSize();

			if (availMemSize >= SendPolicyUtil.DISK_UNUSED_SIZE ) {
				if (appMemSize >= SendPolicyUtil.MEM_UNUSED_SIZE ) {
					db.insert(event, type, DBUtils.getEffectiveTime(eventData, limit));
					CLog.i("[IXNODOR]", "Data is collected successfully.");
					
				} else {
					//内存可用小于1M
					CLog.w("[IXNODOR]", "There is not enough available memory.");
				}
			} else {
				// 判断内存
				if (appMemSize >= SendPolicyUtil.MEM_UNUSED_SIZE) {
					CLog.w("[IXNODOR]", "There is not enough available internal storage.");
					CLog.i("[IXNODOR]", "Send data immediately.");
					try {
						initThreadPool();
						// The effective time is computed on the recording thread, and the network
						// send runs on the pool.
						Runnable directSendData = new directThread(type, event, DBUtils.getEffectiveTime(eventData, limit));
						fixedThreadPool.execute(directSendData);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Error e) {
						e.printStackTrace();
					}
				}else{
					CLog.w("[IXNODOR]", "There is not enough available memory and not enough available storage.");
				}
			}
		} catch (Exception e) {

		} catch (Error e) {

		}
	}
	
	/**
	 * Carries one event to directSendData on the pool. Any failure is swallowed, and the event is
	 * not stored.
	 */
	private static class directThread implements Runnable {
		private String type;
		private String value;
		private long time;
		
		public directThread(String type, String value, long time) {
			this.type = type;
			this.value = value;
			this.time = time;
		}

		@Override
		public void run() {
			try {
				directSendData(type, value, time);
			} catch (Exception e) {
				
			} catch (Error e) {
				
			}
		}
	}

}
