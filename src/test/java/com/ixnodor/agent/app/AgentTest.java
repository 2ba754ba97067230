/*
 * Robolectric tests of the agent. The agent hooks an app's activity lifecycle, HTTP clients, JSON
 * parsing, sockets and crashes, and stores each observation as a typed row in MobileDispatcher.db.
 * The agent keeps its state in statics, so setUp resets MobileDispatcher, the lifecycle callbacks
 * and SessionObserver to "not started". setUp also starts a local HttpServer that counts hits,
 * keeps request bodies and answers "pong" with an X-Test header. Most tests call
 * MobileDispatcher.IxnodorInit(app), exercise one injector or helper, then poll for the stored row
 * with waitEvent. Some tests reach private members such as sendData and static fields by
 * reflection; others check parsing, DES, device-id and session-id helpers on their own.
 */
package com.ixnodor.agent.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.ixnodor.agent.app.callback.IxnodorActivityLifecycleCallbacks;
import com.ixnodor.agent.app.conf.ConfManager;
import com.ixnodor.agent.app.intercept.InterceptHelper;
import com.ixnodor.agent.app.mobile.db.IxnodorSharedPreferences;
import com.ixnodor.agent.app.mobile.db.MEvent;
import com.ixnodor.agent.app.mobile.events.CurlInfoCollection;
import com.ixnodor.agent.app.mobile.events.DeviceUuidFactory;
import com.ixnodor.agent.app.mobile.events.LiveInfoCollection;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.events.SessionObserver;
import com.ixnodor.agent.app.mobile.events.SessionObserver1;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;
import com.ixnodor.agent.app.mobile.g2.HttpsUrlConnectionDelegate;
import com.ixnodor.agent.app.mobile.g2.IxnodorInputStream;
import com.ixnodor.agent.app.mobile.g2.IxnodorOutputStream;
import com.ixnodor.agent.app.mobile.g2.JSONArrayInjector;
import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import com.ixnodor.agent.app.mobile.g2.NIOSocketInjector;
import com.ixnodor.agent.app.mobile.g2.SocketInjector;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ralnozo.mplus.base.BaseApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    private Application app;
    private HttpServer server;
    /**
     * An AtomicInteger because the server handler runs on its own thread. bodies is read only
     * after the matching response has arrived.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final List<String> bodies = new ArrayList<String>();

    /**
     * An empty Activity subclass, used so that a known class name must appear in the stored view
     * row.
     */
    public static class ProbeActivity extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One agent lives per JVM; put it back to "not started" so each test starts it on its own app.
        setStatic(MobileDispatcher.class, "created", false);
        setStatic(IxnodorActivityLifecycleCallbacks.class, "startupRecorded", false);
        // These statics hold the app context, database, server config and session observer. They
        // are cleared with the flags so that nothing from an earlier test's agent carries over.
        MobileDispatcher.mAPPContext = null;
        MobileDispatcher.db = null;
        MobileDispatcher.mServerConfig = null;
        MobileDispatcher.sessionObserver = null;
        SessionObserver.isInit = false;
        // Port 0 picks a free port; each test gets its own server, stopped in tearDown.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            bodies.add(read(exchange.getRequestBody()));
            byte[] answer = "pong".getBytes("UTF-8");
            exchange.getResponseHeaders().add("X-Test", "1");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void applicationStartsAgent() throws Exception {
        // Calling onCreate on the Robolectric application, a BaseApplication, must start the agent
        // by itself. That start must produce a session row for the current session id and a
        // StartupPage tracking row.
        app.onCreate();
        assertTrue(app instanceof BaseApplication);
        assertTrue(MobileDispatcher.isInitFinished());
        assertSame(app, MobileDispatcher.mAPPContext);
        assertNotNull(waitEvent("nest_sessions", MobileDispatcher.getSessionId()));
        assertNotNull(waitEvent("nest_event_tracking", "StartupPage"));
    }

    @Test
    public void activityViewAndStartupAreStored() throws Exception {
        MobileDispatcher.IxnodorInit(app);
        // setup() drives create, start, resume and visible. The lifecycle callbacks must record an
        // onCreate view row naming ProbeActivity and a startup row that has a "du" field.
        Robolectric.buildActivity(ProbeActivity.class).setup();
        assertNotNull(waitEvent("nest_view_tracking", "\"ve\":\"onCreate\""));
        assertTrue(waitEvent("nest_view_tracking", "onCreate").contains(ProbeActivity.class.getName()));
        assertNotNull(waitEvent("nest_startups", "\"du\":"));
    }

    @Test
    public void httpTransactionThroughInjectorIsStored() throws Exception {
        // The first post happens before init and the second after. Both must reach the server and
        // get "pong", but only the second may be stored, so exactly one "requests" row must exist.
        // bodies.get(1) shows the second body arrived intact.
        assertEquals("pong", post("before"));
        MobileDispatcher.IxnodorInit(app);
        assertEquals("pong", post("after"));
        assertEquals("after", bodies.get(1));
        String event = waitEvent("requests", "/echo");
        // The row is passed as the message, so a failed check shows what was stored.
        assertTrue(event, event.contains("\"hm\":\"POST\"") && event.contains("\"rec\":4"));
        assertEquals(1, MobileDispatcher.db.getEventsByType("requests").size());
    }

    @Test
    public void jsonParseThroughInjectorsIsStored() throws Exception {
        // Before init the injectors must still parse normally. After init with isOpenInteractive
        // set, parses must be stored as "json" rows.
        assertEquals(1, JSONObjectInjector.JSONObjectInjector("{\"a\":1}", "F", "m").getInt("a"));
        MobileDispatcher.IxnodorInit(app);
        MobileDispatcher.mServerConfig.isOpenInteractive = true;
        assertEquals(2, JSONArrayInjector.JSONArrayInjector("[1,2]", "F", "m").length());
        assertEquals("x", JSONObjectInjector.JSONObjectInjector("{\"b\":\"x\"}", "F", "m").getString("b"));
        assertNotNull(waitEvent("nest_interactive", "\"tp\":\"json\""));
    }

    @Test
    public void nothingIsUploadedWithoutKey() throws Exception {
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points every upload URL at the local server. With no app key set, sendData must send
        // nothing, leaving hits at 0 and the session rows still in the database.
        ConfManager.mappInfo.dataDomain = local;
        ConfManager.mappInfo.userDomain = local;
        ConfManager.mappInfo.configUrl = local + "/config";
        MobileDispatcher.IxnodorInit(app);
        assertNotNull(waitEvent("nest_sessions", ""));
        // Init builds dataURL from dataDomain plus dataParam.
        assertEquals(local + ConfManager.mappInfo.dataParam, ConfManager.mappInfo.dataURL);
        Method send = MobileDispatcher.class.getDeclaredMethod("sendData");
        send.setAccessible(true);
        send.invoke(null);
        // A fixed half-second wait, since the absence of a request cannot be polled for.
        Thread.sleep(500);
        assertEquals(0, hits.get());
        assertFalse(MobileDispatcher.db.getEventsByType("nest_sessions").isEmpty());
    }

    @Test
    public void uncaughtExceptionIsStoredThenPreviousHandlerRuns() {
        final List<Throwable> seen = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is installed before init so the agent's InterceptHelper takes its
        // place and can pass crashes on to it. The original is restored right away, so a failing
        // assertion cannot leave the agent's handler installed for the JVM.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        MobileDispatcher.IxnodorInit(app);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(original);
        assertTrue(handler instanceof InterceptHelper);
        IllegalStateException boom = new IllegalStateException("boom");
        // The crash must reach the earlier handler exactly once, as the same exception object. A
        // stored preference value must also name the exception's class.
        handler.uncaughtException(Thread.currentThread(), boom);
        assertEquals(1, seen.size());
        assertSame(boom, seen.get(0));
        boolean stored = false;
        for (Object v : IxnodorSharedPreferences.getInstance().getSharedPreferences().getAll().values()) {
            stored |= v.toString().contains("\"crash_name\":\"java.lang.IllegalStateException\"");
        }
        assertTrue(stored);
    }

    @Test
    public void lowMemoryDropsEvents() throws Exception {
        MobileDispatcher.IxnodorInit(app);
        MobileDispatcher.dbinsert("{\"k\":\"enough\"}", "probe", "", 0);
        assertNotNull(waitEvent("probe", "enough"));
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        // A MemoryInfo with 512 KB available is reported. The second insert must then be dropped,
        // leaving one "probe" row after a fixed 500 ms wait.
        low.availMem = 512 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        MobileDispatcher.dbinsert("{\"k\":\"low\"}", "probe", "", 0);
        Thread.sleep(500);
        assertEquals(1, MobileDispatcher.db.getEventsByType("probe").size());
    }

    private String post(String body) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
        // Opened through HttpInjector.openConnection; the header and body checks show the returned
        // connection still passes both on.
        HttpURLConnection conn = (HttpURLConnection) HttpInjector.openConnection(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        assertEquals(200, conn.getResponseCode());
        assertEquals("1", conn.getHeaderField("X-Test"));
        String answer = read(conn.getInputStream());
        conn.disconnect();
        return answer;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        in.close();
        return bos.toString("UTF-8");
    }

    /** Stored rows are written on worker threads; waits up to 5 s for a row of the type holding text. */
    private static String waitEvent(String type, String text) throws InterruptedException {
        // 50 polls 100 ms apart. Returns the first row of the type whose text contains the given
        // text, or null; an empty text matches any row.
        for (int i = 0; i < 50; i++) {
            for (MEvent e : MobileDispatcher.db.getEventsByType(type)) {
                if (e.getEvent().contains(text)) {
                    return e.getEvent();
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void desNeverHandsBackItsInput() {
        // No particular output is fixed; encode and decode with the same key must only not return
        // their input unchanged.
        org.junit.Assert.assertNotEquals("ticket", com.ixnodor.agent.app.util.DesUtil.encode("12345678", "ticket"));
        org.junit.Assert.assertNotEquals("0A1B", com.ixnodor.agent.app.util.DesUtil.decode("12345678", "0A1B"));
    }

    @Test
    public void appInfoNodeParseKeepsConfigAndBuildsLiveUrl() throws Exception {
        com.ixnodor.agent.app.conf.MAppInfo listed = new com.ixnodor.agent.app.conf.MAppInfo();
        // parse takes both a NodeList and an Element. Parsing an empty config element afterwards
        // must keep the configUrl set by the first parse.
        listed.parse(xml("<a><config>http://c/set</config></a>").getChildNodes());
        listed.parse(xml("<a><config/></a>"));
        assertEquals("http://c/set", listed.configUrl);
        com.ixnodor.agent.app.conf.MAppInfo noded = new com.ixnodor.agent.app.conf.MAppInfo();
        noded.parse(xml("<a><datadomain>http://d</datadomain></a>"));
        // liveDataUrl is formed by appending LIVE_DATA_DEF to the parsed datadomain.
        assertEquals("http://d" + com.ixnodor.agent.app.conf.MAppInfo.LIVE_DATA_DEF, noded.liveDataUrl);
    }

    @Test
    public void serverConfigKeepsThirtyDayDataPeriod() {
        com.ixnodor.agent.app.conf.MServerConfig conf = new com.ixnodor.agent.app.conf.MServerConfig(app);
        // A dataPeriod of 43200 must become 43200 × 60 × 1000 = 2,592,000,000 ms. That is above
        // the int maximum of 2,147,483,647, so the value must be kept as a long; the expected
        // value uses 43200L for the same reason.
        conf.parse("{\"code\":1000,\"data\":{\"dataPeriod\":43200}}");
        assertEquals(43200L * 60 * 1000, conf.dataPeriod.get());
    }

    @Test
    public void okhttpCancelReachesTheSentCall() throws Exception {
        com.squareup.okhttp.Call call = com.ixnodor.agent.app.mobile.okhttp.OkhttpInjector.newCall(new com.squareup.okhttp.OkHttpClient(),
                new com.squareup.okhttp.Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + "/echo").build());
        // Cancelling the wrapped call before execute must reach the real call. execute must then
        // throw IOException and the server must see no request.
        call.cancel();
        assertTrue(call.isCanceled());
        try {
            call.execute();
            org.junit.Assert.fail("cancelled call was sent");
        } catch (java.io.IOException expected) {
        }
        assertEquals(0, hits.get());
    }

    @Test
    public void streamingOkhttpReplyIsHandedOnUnread() throws Exception {
        server.createContext("/stream", exchange -> {
            // A length of 0 makes the server send a chunked reply. The handler writes "tick" and
            // leaves the exchange open, so the body never ends and reading to the end would block.
            // Both the okhttp and okhttp3 wrappers must hand the response on with those 4 bytes
            // readable.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("tick".getBytes("UTF-8"));
            exchange.getResponseBody().flush();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        com.squareup.okhttp.Response two = com.ixnodor.agent.app.mobile.okhttp.OkhttpInjector.newCall(new com.squareup.okhttp.OkHttpClient(),
                new com.squareup.okhttp.Request.Builder().url(url).build()).execute();
        assertEquals("tick", two.body().source().readUtf8(4));
        okhttp3.Response three = com.ixnodor.agent.app.mobile.okhttp3.Okhttp3Injector.newCall(cleartextClient3(),
                new okhttp3.Request.Builder().url(url).build()).execute();
        assertEquals("tick", three.body().source().readUtf8(4));
    }

    @Test
    public void failedOkhttp3EnqueueReachesTheCallback() throws Exception {
        // The call is executed once first, so enqueuing the same call afterwards fails. The
        // assertion right after enqueue requires that failure to reach onFailure before enqueue
        // returns.
        com.ixnodor.agent.app.mobile.okhttp3.IxnodorCall3 call = new com.ixnodor.agent.app.mobile.okhttp3.IxnodorCall3(cleartextClient3(),
                new okhttp3.Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + "/echo").build());
        call.execute().body().close();
        final List<java.io.IOException> failures = new ArrayList<java.io.IOException>();
        call.enqueue(new okhttp3.Callback() {
            public void onFailure(okhttp3.Call c, java.io.IOException e) {
                failures.add(e);
            }

            public void onResponse(okhttp3.Call c, okhttp3.Response r) {
            }
        }, false);
        assertEquals(1, failures.size());
    }

    /** okhttp3 3.2 cannot read the host's TLS trust manager here; the tests only talk plain HTTP. */
    private static okhttp3.OkHttpClient cleartextClient3() {
        return new okhttp3.OkHttpClient.Builder().connectionSpecs(java.util.Collections.singletonList(okhttp3.ConnectionSpec.CLEARTEXT)).build();
    }

    private static org.w3c.dom.Element xml(String text) throws Exception {
        // Parses the text into a DOM document and returns its root element.
        return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(text))).getDocumentElement();
    }

    @Test
    public void collectorsCloseEachClientAndKeepListeningAfterAReset() throws Exception {
        MobileDispatcher.IxnodorInit(app);
        // isOpenCurl is turned on before the collectors start. At the end it is turned off and a
        // "stop" message goes to the curl collector. Both collectors are daemon threads, so
        // neither can keep the JVM alive.
        MobileDispatcher.mServerConfig.isOpenCurl = true;
        for (Thread collector : new Thread[] {new CurlInfoCollection(), new LiveInfoCollection()}) {
            collector.setDaemon(true);
            collector.start();
        }
        for (int port : new int[] {CurlInfoCollection.PORT, LiveInfoCollection.PORT}) {
            // A client with null data resets its connection. The next client on the same port must
            // still get an answer, read as end of stream (-1), which shows the collector closed
            // the reset client and went on accepting.
            collectorClient(port, null);
            assertEquals(-1, collectorClient(port, "data"));
        }
        MobileDispatcher.mServerConfig.isOpenCurl = false;
        collectorClient(CurlInfoCollection.PORT, "stop");
    }

    @Test
    public void deviceIdFileOnSharedStorageHoldsNoImei() throws Exception {
        // The application's own start already made an id without the permission; forget it.
        setStatic(DeviceUuidFactory.class, "uuid", null);
        // The stored id is removed from preferences too, so the factory must create a new one
        // under the conditions set below.
        app.getSharedPreferences("device_id_1.4.7.xml", 0).edit().clear().commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        DeviceUuidFactory factory = new DeviceUuidFactory(app);
        // With the permission granted, storage mounted and a device id set, the uuid must be the
        // name-based UUID of the id's UTF-8 bytes. The file written to external storage must start
        // with that uuid and "&&" and must not contain the raw id.
        assertEquals(UUID.nameUUIDFromBytes("860000000000001".getBytes("UTF-8")).toString(), factory.getDeviceUuid());
        String stored = read(new FileInputStream(new File(Environment.getExternalStorageDirectory(),
                "cloudwisesdk/" + app.getPackageName() + ".txt")));
        assertTrue(stored, stored.startsWith(factory.getDeviceUuid() + "&&") && !stored.contains("860000000000001"));
    }

    @Test
    public void launchActivityCreatedAfterAFinishedSessionOpensANewSessionId() {
        SessionObserver1 observer = new SessionObserver1();
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each round creates, starts and stops a "Launch" activity. The id read after the
            // start in the second round must differ from the first round's.
            observer.addActivityLifecycleEvent(app, true, "Launch", "onCreate", 0);
            observer.addActivityLifecycleEvent(app, true, "Launch", "onStart", 0);
            ids[i] = observer.getSessionId();
            observer.addActivityLifecycleEvent(app, true, "Launch", "onStop", 0);
        }
        assertNotEquals(ids[0], ids[1]);
    }

    @Test
    public void failedUploadWithPendingCrashEndsTheClickDrain() throws Exception {
        // Binding and then closing gives a port that refuses connections. The upload fails, yet
        // the send cycle must end within 10 seconds, and the click row must still be stored (count
        // 1).
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        Thread sender = sendWithPendingCrash(closed.getLocalPort());
        sender.join(10000);
        assertFalse(sender.isAlive());
        assertEquals(1, MobileDispatcher.db.getClickEventsCount());
    }

    @Test
    public void uploadGivesUpOnAStalledServer() throws Exception {
        // Accepts the upload connection but never reads or answers it, so the agent must close it
        // itself. The read below returns only then; the 15-second timeouts fail the test
        // otherwise.
        ServerSocket stalled = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        stalled.setSoTimeout(15000);
        sendWithPendingCrash(stalled.getLocalPort());
        Socket upload = stalled.accept();
        upload.setSoTimeout(15000);
        // Never answered: returns only once the agent closes the connection.
        read(upload.getInputStream());
        upload.close();
        stalled.close();
    }

    /** Stores a crash row and a click row, then runs one send cycle to the port on its own thread. */
    private Thread sendWithPendingCrash(int port) throws Exception {
        MobileDispatcher.IxnodorInit(app);
        // Set after IxnodorInit, which builds dataURL from the configured domain, so the send goes
        // to the given port.
        ConfManager.mappInfo.dataURL = "http://127.0.0.1:" + port + "/data";
        long now = IxnodorTimer.getIxnodorTimeMilli();
        MobileDispatcher.db.insert("{\"k\":\"crash\"}", "thread_breakdowns", now);
        MobileDispatcher.dbinsert("{\"k\":\"flush\"}", "probe", "", 0);
        // Confirms the crash row is stored before the click row is added and sending starts.
        assertNotNull(waitEvent("thread_breakdowns", "crash"));
        MobileDispatcher.db.clickInsert("{\"k\":\"click\"}", "nest_event_tracking", now);
        Method send = MobileDispatcher.class.getDeclaredMethod("sendData");
        send.setAccessible(true);
        // The private static sendData runs by reflection on a daemon thread, so a hung send blocks
        // neither the test nor JVM exit.
        Thread sender = new Thread(() -> {
            try {
                send.invoke(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sender.setDaemon(true);
        sender.start();
        return sender;
    }

    /** Sends data to a collector and reads its answer (5 s at most); null data resets the connection. */
    private static int collectorClient(int port, String data) throws Exception {
        Socket socket = null;
        // Up to 51 attempts (i from 0 to 50) 100 ms apart, because the collector thread may not be
        // listening yet. The 51st refusal is rethrown.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (java.net.ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        if (data == null) {
            // Linger on with a timeout of 0 makes close send a reset instead of a normal close.
            socket.setSoLinger(true, 0);
            socket.close();
            return 0;
        }
        try {
            socket.getOutputStream().write(data.getBytes("UTF-8"));
            // shutdownOutput marks the end of the data so the collector can finish reading. The
            // first byte of its answer is returned, or -1 at end of stream.
            socket.shutdownOutput();
            socket.setSoTimeout(5000);
            return socket.getInputStream().read();
        } finally {
            socket.close();
        }
    }

    @Test
    public void httpTransactionsEndedWithoutReadingTheBodyAreStored() throws Exception {
        MobileDispatcher.IxnodorInit(app);
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/unread");
        HttpURLConnection conn = (HttpURLConnection) HttpInjector.openConnection(url);
        // Only the response code is read before disconnect, never the body, yet a row must still
        // be stored. The TLS cases use PongTlsConnection: getContent alone, and a response code
        // followed by disconnect, must each store a row for their path.
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
        assertNotNull(waitEvent("requests", "/unread"));
        assertEquals("pong", new HttpsUrlConnectionDelegate(new PongTlsConnection("/content")).getContent());
        assertNotNull(waitEvent("requests", "/content"));
        HttpsUrlConnectionDelegate tls = new HttpsUrlConnectionDelegate(new PongTlsConnection("/closed"));
        assertEquals(200, tls.getResponseCode());
        tls.disconnect();
        assertNotNull(waitEvent("requests", "/closed"));
    }

    @Test
    public void socketStreamWrappersCountBytesAndPassOnReadFlushAndClose() throws Exception {
        MobileDispatcher.IxnodorInit(app);
        MobileDispatcher.mServerConfig.isOpenSocket = true;
        final List<String> closed = new ArrayList<String>();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Wraps a BufferedOutputStream, so the two bytes written reach sent only if flush is
        // passed through. The close override records that close reaches the inner stream.
        OutputStream out = new IxnodorOutputStream(new BufferedOutputStream(sent) {
            @Override
            public void close() throws IOException {
                closed.add("out");
                super.close();
            }
        }, "s1", "", "", 0);
        out.write(200);
        out.write(0);
        out.flush();
        assertEquals(2, sent.size());
        out.close();
        InputStream in = new IxnodorInputStream(new ByteArrayInputStream(new byte[] {7, 8}) {
            @Override
            public void close() {
                closed.add("in");
            }
        }, "s1", "", "", 0);
        // Reads 7 alone, then a 4-byte buffer receives only the remaining byte (count 1), then -1.
        // The stored row must have "dtn":2, and no row may carry "dn":-1.
        assertEquals(7, in.read());
        assertEquals(1, in.read(new byte[4]));
        assertEquals(-1, in.read(new byte[4]));
        in.close();
        assertEquals(Arrays.asList("out", "in"), closed);
        assertNotNull(waitEvent("nest_socket", "\"dtn\":2,"));
        assertNull(waitEvent("nest_socket", "\"dn\":-1"));
    }

    @Test
    public void nioChannelOpenedWithItsAddressIsRecordedUntilClosed() throws Exception {
        MobileDispatcher.IxnodorInit(app);
        MobileDispatcher.mServerConfig.isOpenSocket = true;
        ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        // The channel is opened through NIOSocketInjector with its address. Rows with "ss" of 2, 3
        // and 4 must be stored, and the channel must leave mNIOEventMap once closed.
        SocketChannel sc = NIOSocketInjector.open(listener.getLocalAddress());
        SocketChannel peer = listener.accept();
        assertEquals(3, NIOSocketInjector.write(sc, ByteBuffer.wrap(new byte[] {1, 2, 3})));
        peer.write(ByteBuffer.wrap(new byte[] {4, 5}));
        assertEquals(2, NIOSocketInjector.read(sc, ByteBuffer.allocate(8)));
        NIOSocketInjector.close(sc);
        peer.close();
        listener.close();
        assertNotNull(waitEvent("nest_socket", "\"ss\":\"2\""));
        assertNotNull(waitEvent("nest_socket", "\"ss\":\"3\""));
        assertNotNull(waitEvent("nest_socket", "\"ss\":\"4\""));
        assertFalse(NIOSocketInjector.mNIOEventMap.containsKey(sc));
    }

    @Test
    public void nioScatteringReadDoesNotHoldUpAWriteOnAnotherChannel() throws Exception {
        ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        final SocketChannel idle = SocketChannel.open(listener.getLocalAddress());
        final SocketChannel busy = SocketChannel.open(listener.getLocalAddress());
        // The reader blocks in a scattering read on a channel nobody writes to, and the 300 ms
        // sleep gives it time to block. A scattering write on another channel must then finish
        // within 2 seconds. stalled is captured before idle is closed, which releases the reader
        // so both threads end before the assertion.
        Thread reader = new Thread(() -> {
            try {
                NIOSocketInjector.read(idle, new ByteBuffer[] {ByteBuffer.allocate(4)});
            } catch (IOException ignored) {
            }
        });
        reader.start();
        Thread.sleep(300);
        Thread writer = new Thread(() -> {
            try {
                NIOSocketInjector.write(busy, new ByteBuffer[] {ByteBuffer.wrap(new byte[] {1})});
            } catch (IOException ignored) {
            }
        });
        writer.start();
        writer.join(2000);
        boolean stalled = writer.isAlive();
        idle.close();
        reader.join();
        writer.join();
        busy.close();
        listener.close();
        assertFalse(stalled);
    }

    @Test
    public void socketEventsKeepDnsTimeAndDistinctIds() throws Exception {
        MobileDispatcher.IxnodorInit(app);
        MobileDispatcher.mServerConfig.isOpenSocket = true;
        // The last float argument, 12.5, must appear as "dns":12.5 in the stored row.
        SocketInjector.SocketConnectException(new ConnectException("refused"), "127.0.0.1", 9, 3f, 12.5f);
        assertNotNull(waitEvent("nest_socket", "\"dns\":12.5,"));
        String uid = MobileDispatcher.uid;
        // A fixed uid is set while ids are made and the original is restored afterwards. Twenty
        // calls 2 ms apart must give 20 distinct ids from each injector.
        MobileDispatcher.uid = "8f3a1c2d18774bf0";
        Set<String> ids = new HashSet<String>();
        Set<String> nioIds = new HashSet<String>();
        for (int i = 0; i < 20; i++) {
            ids.add(SocketInjector.initSocketID("127.0.0.1"));
            nioIds.add(NIOSocketInjector.initSocketID(new InetSocketAddress("127.0.0.1", 80)));
            Thread.sleep(2);
        }
        MobileDispatcher.uid = uid;
        assertEquals(20, ids.size());
        assertEquals(20, nioIds.size());
    }

    /** A TLS connection that answers 200 and "pong" without a network, as no TLS server runs here. */
    public static class PongTlsConnection extends HttpsURLConnection {
        /**
         * Nothing is ever connected to this URL; connect only sets the inherited connected flag,
         * and the other overrides return fixed values.
         */
        PongTlsConnection(String path) throws java.net.MalformedURLException {
            super(new URL("https://127.0.0.1" + path));
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            return null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return null;
        }

        @Override
        public int getResponseCode() {
            return 200;
        }

        @Override
        public int getContentLength() {
            // 4 is the length of "pong", the value getContent returns.
            return 4;
        }

        @Override
        public Object getContent() {
            return "pong";
        }
    }
}
