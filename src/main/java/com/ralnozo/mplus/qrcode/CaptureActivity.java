/*
 * Shows a full-screen camera preview and tries a QR decode on each frame. On the first success it
 * posts the text on the default EventBus and closes. The camera lives from onResume to onPause,
 * while the surface comes and goes through the holder callbacks. The preview is therefore started
 * by whichever of onResume and surfaceCreated happens second, using hasSurface and a non-null
 * camera to tell which came first.
 */
package com.ralnozo.mplus.qrcode;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.bean.EventCenter;
import com.ralnozo.mplus.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.List;

/**
 * 扫描二维码，识别结果通过 EventCenter(16) 返回网页
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceView surfaceView;
    private Camera camera;
    /**
     * Frame dimensions used by onPreviewFrame, read when the camera opens.
     */
    private Camera.Size previewSize;
    private boolean hasSurface;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the camera supports it, because setParameters
            // throws on an unsupported mode.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            previewSize = parameters.getPreviewSize();
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            ToastUtil.show("打开相机失败");
            finish();
            return;
        }
        if (hasSurface) {
            startPreview(surfaceView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared first so that no frame is delivered while the camera is
            // being stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * 每一帧 NV21 数据的亮度部分交给 ZXing 识别，识别不到就等下一帧
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames can still arrive after a successful decode has called finish(), and this check
        // stops a second result from being posted.
        if (isFinishing() || previewSize == null) {
            return;
        }
        // An NV21 frame begins with width*height luminance bytes, and those are all ZXing reads
        // here. For example, a 1280x720 preview uses the first 921600 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            EventBus.getDefault().post(new EventCenter<String>(Constants.EVENT_SCANSUCCESS, text));
            finish();
        } catch (ReaderException e) {
            // 本帧没有可识别的二维码
        } finally {
            // The reader is reset after every frame, whether the decode succeeded or not, so no
            // state from one decode carries into the next.
            reader.reset();
        }
    }
}
