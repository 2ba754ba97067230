/*
 * Robolectric tests drive the BfdAgent SDK against a local TrackingServer that is started once and
 * shared by all tests in the class. setUp points both shared preferences and Configuration at that
 * server. Events go out through BfdAgent.userAction and are checked by polling either the server's
 * received events or the SDK's message queues in shared preferences. waitFor drains the main
 * looper between polls so that work the SDK posts there can run. Other tests use a refusing HTTP
 * server, an unbound port, the WebView JS bridge, a ServerSocket standing in for the mars host,
 * and the default uncaught-exception handler. Global singletons they change are put back in
 * tearDown or in finally blocks.
 */
package com.brarizo.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.brarizo.mobile.analytics.AnalyticsControl;
import com.brarizo.mobile.analytics.AnalyticsSocketManager;
import com.brarizo.mobile.analytics.ListenerControl;
import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.ConfigView;
import com.brarizo.mobile.helper.CrashHandler;
import com.brarizo.mobile.helper.MobileAgentHelper;
import com.brarizo.mobile.helper.MobileBDIJSInterface;
import com.brarizo.mobile.utils.SaveUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import tracking.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BfdAgentTest {

    /**
     * Static so one server serves every test instance. It is created lazily in the first setUp on
     * port 0, which lets the system pick a free port, and stopped after the class.
     */
    private static TrackingServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = TrackingServer.start(0);
        }
        context = RuntimeEnvironment.getApplication();
        // The app key is stored before each test. pointAt then aims the event and recommendation
        // hosts back at the shared server, undoing any dead host an earlier test set.
        SaveUtils.saveString2Sp(context, "bfd_appkey", "mplus");
        pointAt(server.getHost());
    }

    @After
    public void tearDown() {
        // Configuration is a singleton shared across tests, so the limit is reset to 5000 after
        // queueLimitDropsOlderEvents lowers it to 3.
        Configuration.getInstance().setCacheLimit(5000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so a later run in the same JVM starts a fresh server in setUp.
        server = null;
    }

    @Test
    public void userActionWithMapReachesServer() throws Exception {
        final String iid = newId();
        BfdAgent.userAction(context, "view", Collections.<String, Object>singletonMap("iid", iid));
        // Each iid is a random UUID, so events sent by other tests can never match.
        waitFor(() -> received("view", iid));
    }

    @Test
    public void userActionWithJsonReachesServer() throws Exception {
        final String iid = newId();
        BfdAgent.userAction(context, "view", new org.json.JSONObject().put("iid", iid));
        waitFor(() -> received("view", iid));
    }

    @Test
    public void eventsWaitInQueueFileWhileServerIsDown() throws Exception {
        // deadHost is a port that was free and is now closed, so every send is refused.
        pointAt(deadHost());
        final String first = newId();
        BfdAgent.userAction(context, "view", new org.json.JSONObject().put("iid", first));
        // With the host refusing, the event is kept in the "bfd_cached_" queue instead of being
        // delivered, which the next assertion confirms.
        waitFor(() -> queued("bfd_cached_", first));
        assertFalse(received("view", first));

        pointAt(server.getHost());
        final String second = newId();
        // Once the host works again, sending a new event must also flush the queued one, so both
        // reach the server.
        BfdAgent.userAction(context, "view", new org.json.JSONObject().put("iid", second));
        waitFor(() -> received("view", first) && received("view", second));
    }

    @Test
    public void queueLimitDropsOlderEvents() throws Exception {
        pointAt(deadHost());
        // Four events against a limit of 3: after the fourth is queued, at most three may remain
        // and the first, oldest one must be gone.
        Configuration.getInstance().setCacheLimit(3);
        String[] ids = {newId(), newId(), newId(), newId()};
        for (String id : ids) {
            BfdAgent.userAction(context, "view", new org.json.JSONObject().put("iid", id));
        }
        // Waits only for the last id, because earlier ones may already have been dropped.
        waitFor(() -> queued("bfd_cached_", ids[3]));
        assertTrue(SaveUtils.loadMessages(context, "bfd_cached_").length() <= 3);
        assertFalse(queued("bfd_cached_", ids[0]));
    }

    @Test
    public void batchesTheServerRejectsStayQueued() throws Exception {
        startSdk(); // handshake with the tracking server
        // A StringBuffer, because the HttpServer handler appends from its own thread while waitFor
        // reads it on the test thread.
        final StringBuffer rejected = new StringBuffer();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            rejected.append(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            // Answers with status 200 but a rejection body. The test expects both batches to stay
            // queued despite the success status, and to reach the real server later.
            byte[] answer = "[1,\"rejected\"]".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        refusing.start();
        final String normal = newId(), realTime = newId();
        try {
            // A normal event and a real-time event (isRealTime true) must both reach the refusing
            // server before it is stopped.
            pointAt("127.0.0.1:" + refusing.getAddress().getPort());
            BfdAgent.userAction(context, "view", new org.json.JSONObject().put("iid", normal));
            BfdAgent.userAction(context, "view", new org.json.JSONObject().put("iid", realTime).put("isRealTime", true));
            waitFor(() -> rejected.indexOf(normal) >= 0 && rejected.indexOf(realTime) >= 0);
        } finally {
            refusing.stop(0);
        }
        pointAt(server.getHost());
        // A further real-time event to the live server triggers a send that must also carry both
        // earlier rejected events.
        BfdAgent.userAction(context, "view", new org.json.JSONObject().put("iid", newId()).put("isRealTime", true));
        waitFor(() -> received("view", normal) && received("view", realTime));
    }

    @Test
    public void recommendDeliversServerAnswerOnMainThread() throws Exception {
        String base = newId(), often = newId(), once = newId();
        // Seeds history with base once, often twice and once a single time. The recommendation for
        // base must then leave out base and rank often ahead of once.
        for (String id : new String[] {base, often, often, once}) {
            BfdAgent.userAction(context, "view", new org.json.JSONObject().put("iid", id));
        }
        waitFor(() -> received("view", once));

        final Object[] answer = new Object[3];
        BfdAgent.recommend(context, "rec_view", new org.json.JSONObject().put("iid", base), (rid, data) -> {
            answer[0] = rid;
            answer[1] = data;
            answer[2] = Thread.currentThread();
        });
        waitFor(() -> answer[2] != null);
        // The callback must run on the main looper's thread; waitFor's idle call is what lets
        // posted main-thread work run under Robolectric.
        assertSame(Looper.getMainLooper().getThread(), answer[2]);
        assertNotEquals("", answer[0]);
        String data = answer[1].toString();
        assertFalse(data.contains(base));
        // often must be present, and must come before once.
        assertTrue(data.indexOf(often) >= 0 && data.indexOf(often) < data.indexOf(once));
    }

    @Test
    public void recommendAnswersEmptyWhenServerIsDown() throws Exception {
        // Only the recommendation host is dead here. The callback must still arrive, with an empty
        // rid and an empty JSONArray.
        Configuration.getInstance().setRecHost(deadHost());
        final Object[] answer = new Object[2];
        BfdAgent.recommend(context, "rec_view", new org.json.JSONObject(), (rid, data) -> {
            answer[0] = rid;
            answer[1] = data;
        });
        waitFor(() -> answer[1] != null);
        assertEquals("", answer[0]);
        assertEquals(0, ((JSONArray) answer[1]).length());
    }

    @Test
    public void pageBfdRecCallsBackWithRecommendation() throws Exception {
        String base = newId(), other = newId();
        for (String id : new String[] {base, other}) {
            BfdAgent.userAction(context, "view", new org.json.JSONObject().put("iid", id));
        }
        waitFor(() -> received("view", other));

        final WebView webView = new WebView(context);
        // Acts as a page calling the JS bridge with a "bfd_rec" event that names the JavaScript
        // function to call back.
        new MobileBDIJSInterface(context, webView, true).onBFDEvent("bfd_rec",
                "{\"bid\":\"rec_view\",\"params\":{\"iid\":\"" + base + "\"},\"rec_callback\":\"showRec\"}");
        // Robolectric's WebView shadow keeps the last script passed to evaluateJavascript. The
        // bridge answers by calling showRec with a quoted string holding the recommendation.
        waitFor(() -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("showRec(\""));
        assertTrue(js.contains(other) && !js.contains(base));
    }

    @Test
    public void pageBfdRecRunsNoCallbackThatIsNotAFunctionName() throws Exception {
        final List<String> scripts = new ArrayList<>();
        // Collects every script instead of running it, so the test can count how many callbacks
        // the bridge issued.
        WebView webView = new WebView(context) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        MobileBDIJSInterface bridge = new MobileBDIJSInterface(context, webView, true);
        // The first callback is a function expression and the second a dotted name. Only the
        // dotted name may be run, so exactly one script must appear, and it must start with
        // "app.showRec(".
        bridge.onBFDEvent("bfd_rec", "{\"bid\":\"rec_view\",\"params\":{},\"rec_callback\":\"function (r) { showRec(r) }\"}");
        bridge.onBFDEvent("bfd_rec", "{\"bid\":\"rec_view\",\"params\":{},\"rec_callback\":\"app.showRec\"}");
        waitFor(() -> !scripts.isEmpty());
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0).startsWith("app.showRec(\""));
    }

    @Test
    public void clickTaggingKeepsNoViewOfADestroyedActivity() throws Exception {
        AnalyticsControl control = AnalyticsControl.getInstance();
        control.activityListener(context);
        control.startMarsConfig(context);
        // One empty ConfigView gives the click scan a configuration to bind views with; the list
        // is emptied again in finally.
        ListenerControl.getInstance().setList(Collections.singletonList(new ConfigView()));
        try {
            ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
            View button = new View(screen.get());
            button.setOnClickListener(v -> { });
            button.setAccessibilityDelegate(new View.AccessibilityDelegate());
            screen.get().setContentView(button);
            screen.start().resume().visible();
            shadowOf(Looper.getMainLooper()).idle(); // the scan binds the button
            // The private "map" is read by reflection. It must hold the bound button while the
            // activity lives and no longer hold it once the activity is destroyed.
            Field map = AnalyticsControl.class.getDeclaredField("map");
            map.setAccessible(true);
            assertTrue(((Map<?, ?>) map.get(control)).containsKey(button));

            screen.pause().stop().destroy();
            assertFalse(((Map<?, ?>) map.get(control)).containsKey(button));
        } finally {
            ListenerControl.getInstance().setList(new ArrayList<ConfigView>());
        }
    }

    @Test
    public void markSocketReadEndsWhenServerClosesAndWhenAcceptIsOverdue() throws Exception {
        AnalyticsControl.getInstance(); // made on the main thread, as the SDK's start does
        final AnalyticsSocketManager manager = AnalyticsSocketManager.getInstance();
        Field reader = AnalyticsSocketManager.class.getDeclaredField("mReadThread");
        final Field overdue = AnalyticsSocketManager.class.getDeclaredField("overdueTime");
        reader.setAccessible(true);
        overdue.setAccessible(true);
        Handler handler = new Handler(Looper.getMainLooper());
        // A loopback listener with a backlog of 1 stands in for the mars host set just below.
        try (ServerSocket mars = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Configuration.getInstance().setMarsHost("127.0.0.1:" + mars.getLocalPort());

            // overdueTime is zeroed before each start, so a non-zero value later shows that
            // startSocket has set it.
            overdue.setLong(manager, 0);
            manager.startSocket(handler);
            mars.accept().close(); // the server closes its side
            waitFor(() -> overdue.getLong(manager) != 0);
            Thread thread = (Thread) reader.get(manager);
            // After the server side closes, the reader thread must end within 5 seconds.
            thread.join(5000);
            assertFalse(thread.isAlive());

            overdue.setLong(manager, 0);
            manager.startSocket(handler);
            try (Socket silent = mars.accept()) { // the server never accepts the connection
                waitFor(() -> overdue.getLong(manager) != 0);
                // Moving overdueTime 30 seconds into the past must make the manager close its
                // connection. The silent server end then reads end of stream (-1) within its
                // 5-second timeout.
                overdue.setLong(manager, System.currentTimeMillis() - 30 * 1000);
                silent.setSoTimeout(5000);
                assertEquals(-1, silent.getInputStream().read());
            }
        }
    }

    @Test
    public void crashIsKeptAndSentOnNextStart() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared so that the handler read after startSdk is the one the SDK installed. The
        // original handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler(null);
        final String message = newId();
        try {
            startSdk(); // installs the SDK's CrashHandler
            // The handler is called directly instead of throwing, so the test thread lives on. The
            // crash must then be queued under "bfd_cached_error_".
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException(message));
            assertTrue(queued("bfd_cached_error_", message));

            startSdk(); // the next start
            // After a second start, an "MError" event carrying the message must reach the server,
            // and the message must leave the error queue.
            waitFor(() -> {
                for (JSONObject event : server.getEvents()) {
                    if ("MError".equals(event.getString("actionname")) && event.getString("error").contains(message)) {
                        return true;
                    }
                }
                return false;
            });
            assertFalse(queued("bfd_cached_error_", message));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** Starts the SDK as a new process would, and waits until its first event has arrived. */
    private void startSdk() throws Exception {
        // The private static firstTime is set back to true by reflection, so the next userAction
        // goes through start-up handling again. The "start" event with a fresh iid marks when that
        // has finished.
        Field firstTime = MobileAgentHelper.class.getDeclaredField("firstTime");
        firstTime.setAccessible(true);
        firstTime.set(null, true);
        final String iid = newId();
        BfdAgent.userAction(context, "start", Collections.<String, Object>singletonMap("iid", iid));
        waitFor(() -> received("start", iid));
    }

    private void pointAt(String host) {
        SaveUtils.saveString2Sp(context, "bfd_host", host);
        Configuration.getInstance().setHost(host);
        Configuration.getInstance().setRecHost(host);
    }

    private static String deadHost() throws Exception {
        // Binds port 0 to get a free port and closes it on leaving try-with-resources. Nothing
        // listens at the returned address afterwards, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private boolean received(String action, String iid) {
        for (JSONObject event : server.getEvents()) {
            if (action.equals(event.getString("actionname")) && iid.equals(event.getString("iid"))) {
                return true;
            }
        }
        return false;
    }

    private boolean queued(String tag, String value) {
        // Searches the whole serialized queue text, so the value matches in any field of any
        // message.
        return SaveUtils.loadMessages(context, tag).toString().contains(value);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 15 seconds; after that, assertTrue fails the test with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs work the SDK has posted there, such as main-thread
            // callbacks, which Robolectric otherwise holds back.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
