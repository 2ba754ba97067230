/*
 * Lets a page take a photo or pick one from the in-app gallery, then compresses the chosen file to
 * at most 1 MB and hands its path to the listener. goCamear or goGallery starts the other screen.
 * The owning Activity must forward its onActivityResult here so the result can be matched by
 * request code.
 */
package com.ralnozo.mplus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.ralnozo.mplus.picker.CommonImagePickerDetailActivity;
import com.ralnozo.mplus.picker.CommonImagePickerListActivity;

import java.io.File;

/**
 * 拍照或从相册选图，压缩后回调图片路径
 */
public class CamearUtils {
    // 不能与页面的其他请求码(1 选择文件, 10 银联)相同
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_GALLERY = 3;

    private Activity activity;
    private CallBackDataListener listener;
    /**
     * Set by goCamear and read back in onActivityResult; the camera app writes the photo into this
     * file rather than returning it as data.
     */
    private File cameraFile;

    public interface CallBackDataListener {
        void CallBack(String path);
    }

    public CamearUtils(Activity activity) {
        this.activity = activity;
    }

    public void setListener(CallBackDataListener listener) {
        this.listener = listener;
    }

    public void goCamear() {
        cameraFile = new File(activity.getCacheDir(), System.currentTimeMillis() + ".jpg");
        activity.startActivityForResult(cameraIntent(activity, cameraFile), REQUEST_CAMERA);
    }

    public void goGallery() {
        activity.startActivityForResult(new Intent(activity, CommonImagePickerListActivity.class), REQUEST_GALLERY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String path = null;
        // The file is checked because RESULT_OK alone does not show that anything was written.
        if (requestCode == REQUEST_CAMERA && cameraFile != null && cameraFile.exists()) {
            path = cameraFile.getAbsolutePath();
        } else if (requestCode == REQUEST_GALLERY && data != null) {
            path = data.getStringExtra(CommonImagePickerDetailActivity.KEY_BUNDLE_RESULT_IMAGE_PATH);
        }
        if (path != null && listener != null) {
            // Compression runs on the calling thread. The listener gets the compressed copy's
            // path, or the original path when the file cannot be decoded as an image.
            listener.CallBack(BitmapUtils.compressImage(new File(path), 1024 * 1024).getAbsolutePath());
        }
    }

    /**
     * 相机把照片写入 file，经 FileProvider 授权
     */
    static Intent cameraIntent(Context context, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
