/*
 * Finds the clickable views of the current activity, sends screenshots and view data over a socket
 * after the device is shaken, and reports clicks on views picked by a downloaded configuration.
 * Two handlers share the work: mHandler runs on the thread that built it, rescans the view tree,
 * binds accessibility delegates and captures a screenshot, then passes the result to the
 * background handler that startMars creates. The background handler owns the shake listener, the
 * socket life cycle and uploads, and a 5-second timer keeps feeding mHandler while connected.
 * Clicks arrive through a shared accessibility delegate and are matched by a hashed element id.
 * activity and context must be set before refreshes do any work.
 */
package com.brarizo.mobile.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.View.AccessibilityDelegate;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.brarizo.mobile.BfdAgent;
import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.ClickViewType;
import com.brarizo.mobile.datatype.ConfigView;
import com.brarizo.mobile.datatype.UploadType;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.MarsJsonUtil;
import com.brarizo.mobile.utils.ScreemShotUtils;
import com.brarizo.mobile.utils.ShakeListenerUtils;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One shared instance from getInstance. It listens to list scrolls and global layout changes so
 * the clickable-view list is rebuilt when the screen changes.
 */
@SuppressLint("NewApi")
// 解决调用getAccessibilityDelegate需要API14
public class AnalyticsControl implements OnScrollListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Set by startMars or startMarsConfig; used for the background and lock-screen checks, the
     * sensor service and the config fetch.
     */
    private Context context; // 上下文
    /**
     * Assigned from outside; scanning, screenshots, id hashing and orientation all read it, and a
     * null value makes a scan return an empty list.
     */
    public Activity activity;// 当前Activity

    /**
     * Set true only on ACCEPT_CONNETION; it gates uploads and decides whether a configured click
     * goes to the socket or to BfdAgent.
     */
    public boolean isConnect = false;// 是否链接
    /**
     * While true, a SHAKE_SUCCESS may open a new socket; it is cleared when one is started and set
     * again when the first send has no screenshot.
     */
    public boolean isCloseSocket = true; // 标记是否socket连接关闭

    /**
     * mHandler ignores every message until startMars or startMarsConfig sets this.
     */
    private boolean isStartMars = false;// 是否开启了数据统计
    /**
     * Orientation captured at the start of each mHandler refresh; getSendDataType compares it
     * again so data taken across a rotation is dropped.
     */
    private boolean isPortrait = false;// 是否是竖屏

    /**
     * Message codes shared by both handlers: LOOP_LISTENER, FIRST_SEND and NORMAL are handled by
     * mHandler, and the others, plus FIRST_SEND again, by the background handler.
     */
    public static final int SHAKE_SUCCESS = 10;
    public static final int SEND_MESSAGE = 20;
    public static final int START_THREAD = 30;
    public static final int ACCEPT_CONNETION = 40;
    public static final int DENY_CONNETION = 50;
    public static final int LOOP_LISTENER = 60;
    public static final int LOOP_START_SCREEM = 70; // 上次截屏
    public static final int FIRST_SEND = 80;
    public static final int NORMAL = 1000;
    public static final int GET_CONFIGRATION = 100;
    public static final int CLOSE_SOCKET = 110;

    /**
     * Hash of the last screenshot that was uploaded successfully; an equal hash means the screen
     * is unchanged and only a heartbeat is sent.
     */
    private String lastMd5 = "";

    /**
     * Background looper thread named listener_thread, created by startMars.
     */
    private HandlerThread mHandlerThread;
    /**
     * Background handler; it stays null when only startMarsConfig was called, and mHandler then
     * refreshes without sending anything.
     */
    Handler handler;
    /**
     * Set together with mSensorManager in startShake and cleared together in stopShake.
     */
    private ShakeListenerUtils shakeUtils; // 摇一摇
    private SensorManager mSensorManager;

    /**
     * Created lazily by getInstance; later calls return the same object.
     */
    private static AnalyticsControl analyticsControl = null;

    // 主线程中刷新可点击view列表，并把截图数据交给后台线程
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        // Each message first refreshes orientation, the clickable-view list and the delegates,
        // then maps LOOP_LISTENER to LOOP_START_SCREEM, FIRST_SEND to FIRST_SEND with isFirstSend
        // true, and NORMAL to SEND_MESSAGE. Any other what, such as the 0 from obtainMessage() in
        // onGlobalLayout and onScrollStateChanged, only refreshes and sends nothing.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isStartMars) {
                return;
            }
            // Taken before the scan so getSendDataType can tell whether the screen rotated while
            // the view tree was being walked.
            isPortrait = getOrientation();
            getAllChildViews();
            bindClick();
            // Without startMars there is no background handler, so the refresh above is the whole
            // effect.
            if (handler == null) {
                return;
            }
            Message sendMsg = null;
            switch (msg.what) {
                case LOOP_LISTENER: // 定时截图
                    sendMsg = handler.obtainMessage(LOOP_START_SCREEM, getSendDataType(false, true));
                    break;
                case FIRST_SEND: // 第一次发送
                    sendMsg = handler.obtainMessage(FIRST_SEND, getSendDataType(true, true));
                    break;
                case NORMAL:
                    sendMsg = handler.obtainMessage(SEND_MESSAGE, getSendDataType(false, true));
                    break;
            }
            if (sendMsg != null) {
                handler.sendMessage(sendMsg);
            }
        }

        // 前台且未锁屏时，取当前可点击view和截图
        private UploadType getSendDataType(boolean isFirstSend, boolean isNeed) {
            // Fills the UploadType only when the app is in the foreground, the screen is not
            // locked, isNeed holds, and the socket is connected or this is the first send. For
            // example, isFirstSend true with isConnect false still captures data; otherwise the
            // object is returned without views added or a screenshot set.
            UploadType uploadType = new UploadType();
            if (!ScreemShotUtils.isBackground(context) && !ScreemShotUtils.isClockScreem(context)
                    && (isConnect && isNeed || isFirstSend && isNeed)) {
                // Copies the current list into the UploadType, so clearing uploadType.list after
                // an upload leaves the control's own list intact.
                if (isPortrait == getOrientation()) {
                    uploadType.list.addAll(list);
                }
                if (isPortrait == getOrientation()) {
                    // The screenshot is taken here on mHandler's thread; the background thread
                    // only encodes and sends it.
                    uploadType.bitmap = ScreemShotUtils.takeScreenShot(activity);
                }
            }
            return uploadType;
        }
    };

    public static AnalyticsControl getInstance() {
        if (analyticsControl == null) {
            analyticsControl = new AnalyticsControl();
        }
        return analyticsControl;
    }

    /**
     * Returns true for portrait and also for any orientation other than landscape; landscape gives
     * false. With no activity it returns the opposite of isPortrait, so the comparison in
     * getSendDataType fails and nothing is captured.
     */
    protected boolean getOrientation() {
        if (activity == null || activity.getResources() == null) {
            return !isPortrait; // 不相等 后面会走到横屏处理
        } else {// 检测横屏，竖屏
            if (activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {// 是否是竖屏
                return true;
            } else {
                return activity.getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;// 是否是横屏
            }
        }
    }

    /**
     * Turns on refreshes without a background thread: clicks can still be matched and reported
     * through BfdAgent, but nothing is uploaded.
     */
    public void startMarsConfig(Context context) {
        isStartMars = true;
        this.context = context;
        // Must run before scans, or isActionOverflowMenuButton never matches the overflow button.
        initActionOverflowMenuButton(); // 初始化actionbar
        ListenerControl.getInstance().bindHandler(mHandler); // 绑定界面刷新用的handler
    }

    /**
     * Starts a background looper that handles the shake, socket and upload messages, then queues
     * START_THREAD so shake listening begins on that thread.
     */
    public void startMars(Context context) {
        isStartMars = true;
        this.context = context;
        // 开启一个后台线程来链接socket
        mHandlerThread = new HandlerThread("listener_thread");
        mHandlerThread.start();
        // msg.obj is cast to UploadType; messages sent with sendEmptyMessage leave uploadType
        // null.
        handler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                UploadType uploadType = null;
                if (msg.obj != null) {
                    uploadType = (UploadType) msg.obj;
                }
                switch (msg.what) {
                    // Registers the accelerometer listener; ShakeListenerUtils is given this
                    // handler.
                    case START_THREAD:
                        startShake();
                        break;
                    case SHAKE_SUCCESS:
                        // Opens the socket only when none is connected and the previous one was
                        // closed; clearing isCloseSocket stops repeated shakes from opening
                        // another, and FIRST_SEND asks mHandler for a fresh scan and screenshot.
                        if (!isConnect && isCloseSocket) { // 没有建立链接的时候
                            AnalyticsSocketManager.getInstance().startSocket(this);
                            isCloseSocket = false;
                            mHandler.sendEmptyMessage(FIRST_SEND);
                        }
                        break;
                    case ACCEPT_CONNETION:
                        // The vibration must come before stopShake, which sets shakeUtils to null.
                        shakeUtils.startVibrator();
                        isConnect = true;
                        stopShake();
                        // Starts the 5-second loop that keeps uploading while connected.
                        startScreemShot();
                        break;
                    case DENY_CONNETION: // 強制關閉
                        closeSocket();
                        break;
                    case SEND_MESSAGE:
                        updateScreemShot(uploadType, false);
                        break;
                    case LOOP_START_SCREEM: // 定时截图
                        updateScreemShot(uploadType, false);
                        break;
                    case FIRST_SEND:// 第一次发送
                        // Clears the last hash so the first screenshot is compared afresh.
                        // uploadType is never null here because mHandler always attaches one; a
                        // missing bitmap (app in background, screen locked or rotated) marks the
                        // socket as closed so a later shake can try again.
                        lastMd5 = "";
                        if (uploadType.bitmap == null) {
                            isCloseSocket = true;
                        }
                        updateScreemShot(uploadType, true);
                        break;
                    case GET_CONFIGRATION:
                        MarsConfig.getMarsConfig(context);
                        break;
                    case CLOSE_SOCKET:
                        closeSocket();
                        break;
                }
            }
        };
        handler.sendEmptyMessage(START_THREAD); // 开启监听
    }

    /**
     * Cancelling the timer and task first stops further LOOP_LISTENER messages before the socket
     * is stopped.
     */
    public void closeSocket() {
        if (this.timer != null) { // 关闭 stat截图
            this.timer.cancel();
            this.timer = null;
        }
        if (this.timerTask != null) { // 关闭 stat截图
            this.timerTask.cancel();
            this.timerTask = null;
        }
        AnalyticsSocketManager.getInstance().stopSocket();
    }

    /**
     * 查询该界面是否有配置信息
     *
     * @param activity
     */
    private void getCurrentMarsView(Activity activity, List<ConfigView> allMarsId) {
        // Rebuilds currentConfigViews from configs whose class name equals the activity's simple
        // name; for an activity class com.example.MainActivity only entries with "MainActivity"
        // are kept. A null activity leaves the previous list untouched.
        if (activity == null) {// 非界面里面的不要查询，如弹窗类
            return;
        }
        final String cur_class_name = activity.getClass().getSimpleName();
        currentConfigViews.clear();
        for (int i = 0, size = allMarsId.size(); i < size; i++) {
            ConfigView tmp = allMarsId.get(i);
            if (cur_class_name.equals(tmp.getCur_class_name())) { // 是本界面类型
                currentConfigViews.add(tmp);
            }
        }
    }

    // 触发点击事件 即按照平台传回的配置信息来发踪点击事件
    public void triggerClick(final View v, final ConfigView configView, final ClickViewType viewType) {
        // When connected, sends a simulate_click message over the socket on the background thread.
        // Otherwise it reports a MarsEvent through BfdAgent.userAction, and only when the config's
        // take_effect flag is set.
        if (Configuration.getInstance().getDebugMode())
            BFDLog.e("触发了点击事件---");
        if (isConnect) { // 触发的点击事件要显示到坐标上去 所以isConnect = true
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MobileDispatcher.IxnodorThreadStart();// IxnodorThreadStart
                    AnalyticsSocketManager.getInstance().sendMsg(MarsJsonUtil.getSimulateStrig(activity, configView, "simulate_click", viewType), activity);
                    MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");// IxnodorThreadEnd
                }
            });

        } else {
            if (configView.getTake_effect()) {// 如果takeEffect为true，则发送到Mars模块。
                BfdAgent.userAction(activity, "MarsEvent", MarsJsonUtil.getMarsParams(activity, configView, viewType));
            }

        }
    }

    // ---------------------------------------------stat
    // start-------------------------------------------
    private void startScreemShot() {
        // Only one timer runs at a time. The first tick fires at once and then every 5000 ms; the
        // timer thread only posts LOOP_LISTENER to mHandler, so scanning and screenshots stay on
        // mHandler's thread.
        if (timer == null && this.timerTask == null) {
            timer = new Timer();
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    mHandler.sendEmptyMessage(LOOP_LISTENER);
                }
            };
            timer.schedule(timerTask, 0, 5000L); // 每5秒一次
        }
    }

    /**
     * 上传截图，截图没有变化或无截图时发送心跳
     */
    public void updateScreemShot(final UploadType uploadType, final boolean isFirstSendData) {
        // Runs on the background handler. If there is a bitmap and this is the first send or the
        // socket is connected, the screenshot's hash is compared with lastMd5: a changed
        // screenshot is uploaded, and an unchanged one or a failed upload sends a heartbeat
        // instead. Without a bitmap a heartbeat is sent as well.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();// IxnodorThreadStart
                if ((isFirstSendData && uploadType.bitmap != null) || isConnect && uploadType.bitmap != null) { // 有截图时比较和上一次是否一样，一样就发送心跳
                    String pictrue = ScreemShotUtils.bitmaptoString(uploadType.bitmap);
                    String curPicMd5 = ScreemShotUtils.stringToMD5(pictrue);
                    if (!lastMd5.equals(curPicMd5)) {
                        if (Configuration.getInstance().getDebugMode())
                            BFDLog.e("lastPicMd5=" + lastMd5 + ";curPicMd5=" + curPicMd5);
                        if (upLoad(pictrue, isFirstSendData, uploadType.list)) { // 照片不一样，发给网站
                            // lastMd5 advances only after a successful upload, so a failed or
                            // refused upload of the same screen is tried again on the next tick.
                            lastMd5 = curPicMd5;
                        } else {
                            if (Configuration.getInstance().getDebugMode())
                                BFDLog.e("");
                            AnalyticsSocketManager.getInstance()
                                    .sendMsg(MarsJsonUtil.getHeartStrig("heart_beat"), activity);
                        }
                    } else {
                        AnalyticsSocketManager.getInstance()
                                .sendMsg(MarsJsonUtil.getHeartStrig("heart_beat"), activity);// 发送socket心跳包
                    }
                } else {
                    AnalyticsSocketManager.getInstance().sendMsg(MarsJsonUtil.getHeartStrig("heart_beat"),
                            activity);// 发送socket心跳包
                }
                // Frees the copied view list and the screenshot memory after each send; the
                // UploadType is not used again.
                uploadType.list.clear();
                if (uploadType.bitmap != null) {
                    uploadType.bitmap.recycle();
                    uploadType.bitmap = null;
                    System.gc();
                }
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");// IxnodorThreadEnd
            }
        });
    }

    /**
     * Returns false when the socket is neither connected nor on its first send, or when no
     * clickable view was found; the caller then sends a heartbeat and keeps the old hash.
     * Otherwise it returns the result of sending the phone_connection JSON with the screenshot and
     * the view list.
     */
    public boolean upLoad(final String pictrue, boolean isFirstSendData, List<ClickViewType> list) { // 照片不一样，发给网站

        if (!isFirstSendData && !isConnect) { // 不是第一次发并且socket未链接好
            return false;
        }
        if (list.size() == 0) { // 没有可点击的view
            return false;
        }
        return AnalyticsSocketManager.getInstance().sendMsg(
                MarsJsonUtil.getJsonStrig(activity, list, "phone_connection", pictrue, isFirstSendData),
                activity);
    }

    /**
     * Configs for the current activity, rebuilt at the end of each bindClick and read by the click
     * delegate.
     */
    List<ConfigView> currentConfigViews = new ArrayList<ConfigView>();
    /**
     * timer and timerTask are set together by startScreemShot and cleared together by closeSocket.
     */
    Timer timer = null;
    TimerTask timerTask = null;

    // -------------------------------------------------stat
    // end---------------------------------------------


    View rootView;
    /**
     * Removes the layout listener from the previous root before scanning, then clears the list, so
     * a null activity or window leaves it empty. The status bar height is read before the walk
     * because each element_y subtracts it. The walk starts with top 0 and the root's height as its
     * bounds.
     */
    public void getAllChildViews() {
        // 移除旧的监听
        if (rootView != null)
            removeOnGlobalLayoutListener(rootView);
        list.clear();
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        rootView = activity.getWindow().getDecorView().getRootView(); // 当前activity布局文件
        statusBarHeight = ScreemShotUtils.getStatusBar(activity); // 获取状态栏高度
        List<String> list_path = new ArrayList<String>();
        List<Integer> list_index = new ArrayList<Integer>();
        list = getAllChildViews(rootView, list_path, list_index, 0, rootView.getHeight());

        // Registered after the scan, so a later layout change posts a refresh through
        // onGlobalLayout.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this); // 界面变化的时候重新获取
    }

    /**
     * Subtracted from each screen y so positions are measured from below the status bar.
     */
    private int statusBarHeight;
    /**
     * Replaced by each scan and read by bindClick, the click delegate, getSendDataType and
     * getCurrentCLickViewList.
     */
    List<ClickViewType> list = new ArrayList<ClickViewType>(); // 所有可点击的view集合


    private void removeOnGlobalLayoutListener(View view) {
        // Before API 16 only the older removeGlobalOnLayoutListener name exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // 小于4.1
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Posts a what-0 message, so a layout change refreshes the list and delegates but uploads
     * nothing.
     */
    @Override
    public void onGlobalLayout() {
        if (Configuration.getInstance().getDebugMode())
            BFDLog.e("view has changed ");
        mHandler.sendMessage(mHandler.obtainMessage());
    }

    /**
     * 递归获取view下所有可点击的子view，记录路径、索引和位置
     */
    public List<ClickViewType> getAllChildViews(View view, List<String> list_path, List<Integer> list_index, int height,
                                                int allheight) {
        // 保存所有点击事件
        List<ClickViewType> list = new ArrayList<ClickViewType>();
        // Only ViewGroups are walked; a leaf returns an empty list because its parent's loop has
        // already added it when needed.
        if (view instanceof ViewGroup) {
            int j = 0;
            ViewGroup vp = (ViewGroup) view;
            boolean isListView = vp instanceof AbsListView;
            if (isListView) {
                AbsListView lv = (AbsListView) vp;
                OnScrollListener scrollListener = getOnScrollListener(lv);
                // Keeps the list's original listener once, and skips this control itself, so a
                // later rescan does not overwrite the saved listener with this one; onScroll calls
                // forward to the saved listener.
                if ((scrollListener != null) && !(scrollListener instanceof AnalyticsControl)) {
                    if (!listener_map.containsKey(lv))
                        listener_map.put(lv, scrollListener);
                }

                // Takes over the scroll listener so that stopping a scroll triggers a rescan.
                lv.setOnScrollListener(this);

            } else if (vp.getClass().getSimpleName().equals("DrawerLayout")) { // 如果是左侧滑动menu
                // 导航抽屉
                if (vp.getChildCount() > 0 && vp.getChildAt(vp.getChildCount() - 1).isShown())
                    j = vp.getChildCount() - 1;
            }
            // j skips the content children of a DrawerLayout when its last child, the drawer, is
            // shown; with 2 children and the drawer at index 1 visible, only index 1 is scanned.
            for (int i = j, size = vp.getChildCount(); i < size; i++) {
                final View childView = vp.getChildAt(i);
                // Hidden children are skipped together with their whole subtree.
                if (childView.isShown()) {
                    ClickViewType viewContainer = new ClickViewType(); // 每次保存view的信息都new一个ClickViewType
                    // 因为list是存的引用，引用的东西里面内容改了会影响list里面的view
                    viewContainer.view = childView;
                    viewContainer.index = i;
                    final int[] location = new int[2];
                    childView.getLocationOnScreen(location);
                    viewContainer.element_x = location[0];// x
                    viewContainer.element_y = location[1] - statusBarHeight; // y
                    viewContainer.element_width = childView.getWidth();// 宽
                    viewContainer.element_height = childView.getHeight();// 高
                    viewContainer.element_visible = childView.isShown();
                    viewContainer.element_alpha = childView.getAlpha();
                    // Copies the parent's path and index lists, then adds this view's class name.
                    // Its index is added only when the parent is not a SwipeRefreshLayout and the
                    // child is not an AbsListView, so the path can be longer than the index list.
                    // For example, path [FrameLayout, LinearLayout] with indexes [0, 1] and a
                    // Button at 2 gives [FrameLayout, LinearLayout, Button] and [0, 1, 2].
                    viewContainer.element_path.addAll(list_path);
                    viewContainer.element_index.addAll(list_index);
                    // 路径上加上自己的类名和索引
                    viewContainer.element_path.add(list_path.size(), childView.getClass().getSimpleName());// 把自己的名字加上
                    if (!vp.getClass().getSimpleName().equals("SwipeRefreshLayout") && // item是swiperefreshlayout的index是0
                            !(childView instanceof AbsListView)) { // 前面是listview的也不要index，已经在前面存了
                        viewContainer.element_index.add(list_index.size(), i);// 把自己索引加上
                    }
                    // Computed only after the path and indexes are complete, because both feed the
                    // hash.
                    viewContainer.element_id = getId(childView, viewContainer.element_path, viewContainer.element_index); // 获取物理id

                    /** 防止子view超出包含它的父view */
                    if (viewContainer.element_y < height) {// y小于height
                        // Clips the top to the parent: with the parent at y=100 and the child at
                        // y=80 with height 50, height becomes 30 and y becomes 100.
                        viewContainer.element_height = viewContainer.element_height
                                - Math.abs(viewContainer.element_y - height);// 改变高度
                        viewContainer.element_y = height; // 高度改变
                    }
                    // Clips the bottom to parent y plus parent height: with the parent at 100 and
                    // height 200 (bottom 300) and the child at 250 with height 80, the overshoot
                    // is 30 and the height becomes 50.
                    if ((viewContainer.element_y + viewContainer.element_height) > (allheight + height)) {
                        viewContainer.element_height = viewContainer.element_height
                                - Math.abs((viewContainer.element_y + viewContainer.element_height) - height - allheight);
                    }

                    // --------------------过滤点击事件---------------------
                    if (isListView) {
                        // Children of a list count as clickable only when the list has an item
                        // click listener; then every visible row is added.
                        AbsListView lv = (AbsListView) vp;
                        lv.destroyDrawingCache(); // 清除缓存
                        if (lv.getOnItemClickListener() != null) {
                            list.add(viewContainer);
                        }

                    } else if (childView instanceof CompoundButton || childView instanceof EditText) {
                        // Checkable buttons and text fields are added whether or not they have a
                        // click listener.
                        list.add(viewContainer);
                    } else if (vp instanceof TabWidget) {// 小tab
                        // Every visible child of a TabWidget counts as clickable.
                        list.add(viewContainer);
                    } else if (isActionOverflowMenuButton(childView)) {// actionbar三个图标
                        list.add(viewContainer);
                    } else if (childView instanceof View) {
                        if (childView instanceof ImageView) {
                            childView.destroyDrawingCache(); // 清除缓存
                        }
                        // Any other view counts only if a click listener is attached.
                        if (childView.hasOnClickListeners()) { // 有点击事件：如果view设置了onclick事件，则返回true
                            list.add(viewContainer);
                        }
                    }
                    // Recurses with the child's clipped y and height as the next bounds, so the
                    // list holds each view before its descendants.
                    list.addAll(getAllChildViews(childView, viewContainer.element_path, viewContainer.element_index,
                            viewContainer.element_y, viewContainer.element_height));
                }
            }
        }
        return list;
    }

    /**
     * Stays null when the overflow class cannot be loaded, and then no view matches.
     */
    Class<?> actionMenuClass = null;

    private boolean isActionOverflowMenuButton(View childView) {
        if (actionMenuClass != null && actionMenuClass.isInstance(childView)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the class once; a missing class is only printed.
     */
    private void initActionOverflowMenuButton() {
        try {
            if (actionMenuClass == null) {
                actionMenuClass = Class.forName("android.support.v7.widget.ActionMenuPresenter$OverflowMenuButton");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过反射获取listview原有的滚动监听
     *
     * @param vp
     * @return
     */
    private OnScrollListener getOnScrollListener(AbsListView vp) {
        // Reads AbsListView's private mOnScrollListener field by reflection; it returns null when
        // none is set or the read fails.
        OnScrollListener listener = null;
        try {
            Field declaredField = AbsListView.class.getDeclaredField("mOnScrollListener");
            declaredField.setAccessible(true);
            Object object = declaredField.get(vp);
            if (object == null) {
                return listener;
            }
            listener = (OnScrollListener) object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listener;
    }

    /**
     * 获取物理id
     *
     * @return
     */
    private String getId(View childview, List<String> path, List<Integer> list_index) {
        // Joins the view id, activity class, view class and the path pairs, then the content
        // description, and returns the MD5 of that string. Each path name carries the index at the
        // same position, if any: path [FrameLayout, Button] with indexes [0] gives
        // "FrameLayout0|Button|". The same view in the same place therefore hashes to the same id
        // in every scan, which is the value compared with the config ids.
        StringBuffer packageNamebuffer = new StringBuffer(); // 获取物理id
        packageNamebuffer.append(childview.getId() + "|");
        packageNamebuffer.append(activity.getClass().getName() + "|");
        packageNamebuffer.append(childview.getClass().getName() + "|");
        StringBuffer tmp = new StringBuffer();
        for (int i = 0, size = path.size(); i < size; i++) {
            if (i < list_index.size()) {
                tmp.append(path.get(i) + list_index.get(i) + "|");
            } else {
                tmp.append(path.get(i) + "|");
            }
        }
        packageNamebuffer.append(tmp.toString() + "|");
        String content_desc = childview.getContentDescription() == null ? "" : childview.getContentDescription().toString();
        packageNamebuffer.append(content_desc);
        return ScreemShotUtils.stringToMD5(packageNamebuffer.toString());
    }

    /**
     * Forwards to the original listener first, then requests a what-0 refresh once scrolling
     * settles.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (listener_map.get(view) != null)
            listener_map.get(view).onScrollStateChanged(view, scrollState);
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {// scroll_idle:状态为静止，什么都没做的时候
            if (Configuration.getInstance().getDebugMode())
                BFDLog.e("scroll finish");
            mHandler.sendMessage(mHandler.obtainMessage());
        }
    }

    /**
     * Only forwards, so the app's own scroll handling keeps working under this listener.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (listener_map.get(view) != null)
            listener_map.get(view).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**************************************************************** 摇一摇 *******************************************************************/
    protected void stopShake() {
        // Unregisters and clears both fields; a second call does nothing.
        if (shakeUtils != null && mSensorManager != null) { // 移除监听
            mSensorManager.unregisterListener(shakeUtils);
            shakeUtils = null;
            mSensorManager = null;
        }
    }

    /**
     * Registers the shake listener only when it is not already set up, using the context from
     * startMars and the accelerometer at normal delay.
     */
    private void startShake() {
        if (null == shakeUtils || mSensorManager == null) {
            shakeUtils = new ShakeListenerUtils(context, handler);
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.registerListener(shakeUtils, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**************************************************************** 摇一摇 *******************************************************************/
    /**************************************************************** 绑定MarsOnClickListener *******************************************************************/
    protected void bindClick() {
        // Returns at once when no click configuration is loaded. Otherwise each clickable view's
        // existing delegate is saved in map so the trigger can forward to it, unless it is already
        // a TriggerAccessibilityDelegate, and the shared delegate is then set on the view. Finally
        // the configs for this activity are selected.
        if (ListenerControl.getInstance().getList().size() == 0) { // 没有点击事件配置
            return;
        }
        for (int i = 0, size = list.size(); i < size; i++) {
            View view = list.get(i).view;
            View.AccessibilityDelegate defultDelegate = getViewAccessibilityDelegate(view);
            if (defultDelegate != null) {
                if (defultDelegate instanceof TriggerAccessibilityDelegate) { // 是我们自己设置的监听
                    newDelegate = (TriggerAccessibilityDelegate) defultDelegate;
                } else {
                    map.put(view, defultDelegate);
                }
            }
            view.setAccessibilityDelegate(newDelegate);
        }
        this.getCurrentMarsView(activity, ListenerControl.getInstance().getList());
    }

    /**
     * Original accessibility delegates, keyed by view, that the trigger delegate forwards events
     * to.
     */
    HashMap<View, AccessibilityDelegate> map = new HashMap<View, AccessibilityDelegate>();
    /**
     * Original scroll listeners, keyed by list, that onScroll and onScrollStateChanged forward to.
     */
    HashMap<AbsListView, OnScrollListener> listener_map = new HashMap<AbsListView, OnScrollListener>();

    /**
     * One delegate is shared by every bound view; the host argument tells which view fired.
     */
    TriggerAccessibilityDelegate newDelegate = new TriggerAccessibilityDelegate();

    /**
     * Calls getAccessibilityDelegate by reflection; any of the three caught exceptions leaves
     * null, and the view is then treated as having no delegate.
     */
    public AccessibilityDelegate getViewAccessibilityDelegate(View view) {
        AccessibilityDelegate defultDelegate = null;
        try { // 使用反射来获取View是否添加了AccessibilityDelegate个监听器
            defultDelegate = (AccessibilityDelegate) view.getClass().getMethod("getAccessibilityDelegate")
                    .invoke(view);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return defultDelegate;
    }

    /**
     * 内部类，判断是否触发点击事件
     *
     */
    class TriggerAccessibilityDelegate extends AccessibilityDelegate {
        @Override
        public void sendAccessibilityEvent(View host, int eventType) { // 判断当前点击view是否配置了点击事件
            // The default handling runs first, then the saved delegate is called unless its class
            // name contains the package string checked below.
            super.sendAccessibilityEvent(host, eventType);
            if (map.containsKey(host)) { // 原来就有AccessibilityDelegate，并且不是talkingdata的AccessibilityDelegate
                if (map.get(host) != null && !map.get(host).getClass().getName().contains("com.tendcloud.tenddata"))
                    map.get(host).sendAccessibilityEvent(host, eventType);
            }
            switch (eventType) {
                case AccessibilityEvent.TYPE_VIEW_CLICKED:
                    String curElementId = "";
                    ClickViewType currentClickViewType = null;
                    // Finds the clicked view in the latest scan by reference and takes its hashed
                    // id.
                    for (int i = 0, size = list.size(); i < size; i++) {
                        ClickViewType clickViewType = list.get(i);
                        if (host == clickViewType.view) { // 点击的view存在list中
                            curElementId = clickViewType.element_id; // 获取物理id
                            currentClickViewType = clickViewType;
                            break;
                        }
                    }
                    // A view that is not in the latest scan is ignored.
                    if (curElementId.equals("") || currentClickViewType == null) { // 找不到当前点击的view
                        break;
                    }
                    // The first config with the same id triggers the click; later matches are not
                    // checked.
                    for (int i = 0, size = currentConfigViews.size(); i < size; i++) {
                        ConfigView mMarsId = currentConfigViews.get(i);
                        if (curElementId.equals(mMarsId.getId())) { // 物理id配置了，触发MarsClick
                            triggerClick(host, mMarsId, currentClickViewType);
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**************************************************************** 绑定MarsOnClickListener *******************************************************************/

     public void activityListener(Context context) {
		// Gets the Application from an Activity or an Application context, ignores any other
		// context, and registers AnalyticsActivityLifeCycle through reflection. Any Throwable is
		// swallowed, so a failed registration does nothing.
		try {
			Application application = null;
			if (context instanceof Activity) {
				application = ((Activity) context).getApplication();
			} else if (context instanceof Application) {
				application = (Application) context;
			}
			if (application != null) {
				Class<?> ActivityLifecycleCallbacks = Class
						.forName("android.app.Application$ActivityLifecycleCallbacks");
				Method method = application.getClass().getMethod(
						"registerActivityLifecycleCallbacks",
						ActivityLifecycleCallbacks);
				method.invoke(application, new AnalyticsActivityLifeCycle());
			}
		} catch (Throwable t) {
			// ignore
		}
    }

    /**
     * Returns the list object current at call time; the next scan clears that object and then
     * replaces the field with a new list.
     */
    public List<ClickViewType> getCurrentCLickViewList() {
        return list;
    }
}
