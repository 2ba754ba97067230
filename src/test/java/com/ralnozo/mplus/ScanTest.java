/*
 * Drives the QR scan flow. The page's JavaScript interface opens CaptureActivity, and the test
 * creates the preview surface itself. It then feeds generated NV21 frames to the shadow camera
 * until a frame with a code finishes the activity. The decoded text must reach the page as a
 * scanSuccess javascript: URL. A second test posts the decoded text straight on the event bus and
 * checks how quotes and percent signs are escaped in that URL.
 */
package com.ralnozo.mplus;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralnozo.mplus.bean.EventCenter;
import com.ralnozo.mplus.interf.JavaScriptInterface;
import com.ralnozo.mplus.qrcode.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page asks for a scan: the camera's preview frames are read until one holds a QR code, whose text goes to the page. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTestBase {

    /** An NV21 preview frame of the given size, white, with the QR code of text (if any) in its middle. */
    static byte[] frame(String text, Camera.Size size) throws WriterException {
        // NV21 is a full-size luma plane followed by a half-size chroma plane, hence
        // width*height*3/2 bytes. For example, 640x480 gives 307200 luma bytes plus 153600 chroma
        // bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma 235 is white on the video range.
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 235);
        // Chroma 128 is neutral, so the frame carries no colour.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            // The 300x300 code is centred. The preview size must be at least 300 pixels each way
            // for it to fit inside the frame.
            int left = (size.width - 300) / 2;
            int top = (size.height - 300) / 2;
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (code.get(x, y)) {
                        // Dark modules get luma 16, which is black on the video range. Only the
                        // luma plane changes; the chroma stays neutral.
                        nv21[(top + y) * size.width + left + x] = 16;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void qrCodeInCameraFrameReachesThePage() throws WriterException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = MainScreenTest.openMain();
        ((JavaScriptInterface) shadowOf(main.mWebView).getJavascriptInterface("JSInterface")).scanCode();
        CaptureActivity capture = next(main, CaptureActivity.class);
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The test calls surfaceCreated on every registered callback itself. The preview asserted
        // below is expected only after these calls.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera is read by reflection from the activity's camera field.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());

        shadowCamera.invokePreviewCallback(frame(null, camera.getParameters().getPreviewSize()));
        // A frame without a code must leave the activity open.
        assertFalse(capture.isFinishing());
        shadowCamera.invokePreviewCallback(frame("TICKET-20240501-0007", camera.getParameters().getPreviewSize()));
        // The first frame holding a code must finish the activity.
        assertTrue(capture.isFinishing());
        waitFor(() -> "javascript:scanSuccess(\"TICKET-20240501-0007\")".equals(shadowOf(main.mWebView).getLastLoadedUrl()));
    }

    @Test
    public void scannedTextWithQuotesReachesThePageAsOneString() {
        MainActivity main = MainScreenTest.openMain();
        // As CaptureActivity hands over a decoded text.
        EventBus.getDefault().post(new EventCenter<String>(16, "5% off \"VIP\" O'Neil"));
        // Double quotes arrive as backslash-quote, so the text stays one JS string. The percent
        // sign arrives as %25, so URL decoding gives back a single %. The single quote is kept
        // because the argument is in double quotes.
        assertEquals("javascript:scanSuccess(\"5%25 off \\\"VIP\\\" O'Neil\")", shadowOf(main.mWebView).getLastLoadedUrl());
    }
}
