/*
 * Runs the app's request helpers against the backend that the shared test base provides, and
 * records what reaches the callback. Each test sends a request through RequestUtils. A success
 * lands in result[0] and a failure in result[1], so tests wait on those slots or on the list of
 * finished requests. Only tests that call watchSharedQueue attach the finished-request listener.
 * stopWatching removes it after every test, because each test fetches the queue from the same
 * RequestManager.
 */
package com.ralnozo.mplus;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.api.RequestManager;
import com.ralnozo.mplus.api.RequestUtils;
import com.ralnozo.mplus.base.BaseApplication;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.utils.JSONUtils;
import com.ralnozo.mplus.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The Application starts, and the app's requests reach the backend and come back to their listener. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest extends AppTestBase {

    /**
     * Slot 0 holds the last success body and slot 1 the last failure body. Both start null, so a
     * non-null slot means that callback ran.
     */
    private final String[] result = new String[2];

    private final CallbackListener listener = new CallbackListener() {
        @Override
        public void onSuccess(String response) {
            result[0] = response;
        }

        @Override
        public void onFailure(String response) {
            // A null failure body is stored as the string "null", so a failure without a body
            // still counts as arrived in the waits below.
            result[1] = response == null ? "null" : response;
        }
    };

    /** The requests the shared queue has finished, in order. */
    private final List<Request<?>> finished = new Vector<>();
    /**
     * One listener object is kept so that stopWatching can remove this same reference. A fresh
     * method reference there would be a different object.
     */
    private final RequestQueue.RequestFinishedListener<Object> onFinished = finished::add;

    private void watchSharedQueue() {
        RequestManager.getInstance(BaseApplication.getInstance()).getRequestQueue().addRequestFinishedListener(onFinished);
    }

    @After
    public void stopWatching() {
        // Without this removal, the listener would keep collecting finished requests from later
        // tests on the same queue.
        RequestManager.getInstance(BaseApplication.getInstance()).getRequestQueue().removeRequestFinishedListener(onFinished);
    }

    @Test
    public void applicationStarts() {
        assertSame(RuntimeEnvironment.getApplication(), BaseApplication.getInstance());
        assertEquals("#fff4523b", Constants.thremColor);
    }

    @Test
    public void successHandsTheWholeAnswerWithTheAddedFields() {
        SPUtils.put("cinema_code", "C001");
        Map<String, String> params = new HashMap<>();
        params.put("lat", "23.1");
        params.put("lon", "113.2");
        // Only lat and lon are passed. The assertions below expect the helper to add OS, CVersion,
        // cinemaCode taken from the stored cinema_code, and companyCode taken from the movieCode
        // string resource.
        RequestUtils.executeRequest(Api.GET_CINEMAS_CITIES, params, listener);
        // The wait ends on either slot. A failure then shows up as a failed resultCode assertion
        // rather than a hang.
        waitFor(() -> result[0] != null || result[1] != null);
        assertEquals("0", JSONUtils.getString(result[0], "resultCode"));
        assertTrue(JSONUtils.getString(result[0], "resultData").startsWith("["));
        Map<String, String> sent = server.getLastParams();
        assertEquals("23.1", sent.get("lat"));
        assertEquals("Android", sent.get("OS"));
        assertEquals("3.5.0", sent.get("CVersion"));
        assertEquals("C001", sent.get("cinemaCode"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.movieCode), sent.get("companyCode"));
    }

    @Test
    public void refusalShowsItsDescriptionAndPassesTheData() {
        Map<String, String> params = new HashMap<>();
        params.put("memberPhone", "13800138000");
        params.put("password", "wrong-password");
        RequestUtils.executeRequest(Api.MEMBER_LOGIN, params, listener);
        waitFor(() -> result[1] != null);
        assertNull(result[0]);
        // The refused login reaches onFailure with an empty body, and its description "密码错误"
        // appears only as a toast.
        assertEquals("", result[1]);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerWithoutListenerAndRequestCancelledByItsTagStayQuiet() {
        watchSharedQueue();
        // With a null listener the request must still finish without throwing. The finished count
        // reaching one shows that it completed.
        RequestUtils.executeRequest(Api.GET_CINEMAS_CITIES, new HashMap<String, String>(), null);
        waitFor(() -> finished.size() == 1);
        String tag = "cities";
        RequestUtils.executeRequest(Api.GET_CINEMAS_CITIES, new HashMap<String, String>(), tag, listener);
        // The request is cancelled by its tag right after it is queued. Its finished entry must
        // then be marked cancelled, and no success may reach the listener.
        RequestUtils.cancelAll(tag);
        waitFor(() -> finished.size() == 2);
        assertTrue(finished.get(1).isCanceled());
        assertNull(result[0]);
    }

    @Test
    public void jsonRequestGoesThroughTheSharedQueue() {
        watchSharedQueue();
        // This helper takes the full URL, whereas executeRequest takes only the API path. The test
        // requires only that some callback ran, success or failure.
        RequestUtils.executeRequestJson(server.getUrl() + Api.GET_CINEMAS_CITIES, new HashMap<String, String>(), listener);
        waitFor(() -> finished.size() == 1);
        assertTrue(result[0] != null || result[1] != null);
    }
}
