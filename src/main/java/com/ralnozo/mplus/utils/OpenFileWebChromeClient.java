/*
 * Handles file inputs in a WebView page by offering a choice between taking a photo and picking
 * from the gallery. onShowFileChooser, or openFileChooser on older WebViews, stores the page's
 * callback. showSelectImg then starts the camera or the picker with request code 1. The Activity
 * reads the picked Uri or getCameraFile in its onActivityResult and must answer the stored
 * callback. Cancelling the dialog answers with null at once, which lets the page open a chooser
 * again.
 */
package com.ralnozo.mplus.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;

/**
 * 网页选择文件：拍照或相册，结果在 Activity 的 onActivityResult(requestCode 1) 中返回给网页
 */
public class OpenFileWebChromeClient extends WebChromeClient {
    private Activity mActivity;
    private File cameraFile;
    /**
     * This field is public so the Activity can deliver the result and clear it. A callback that is
     * left unanswered keeps the page from opening another chooser.
     */
    public ValueCallback<Uri> mFilePathCallback;
    public ValueCallback<Uri[]> mFilePathCallbacks;

    public OpenFileWebChromeClient(Activity activity) {
        mActivity = activity;
    }

    // Android 4.1-4.3
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mFilePathCallback = uploadMsg;
        showSelectImg();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        mFilePathCallbacks = filePathCallback;
        showSelectImg();
        // Returning true means this client will call filePathCallback itself, so every path
        // through the chooser must end in onReceiveValue.
        return true;
    }

    public void showSelectImg() {
        // Without camera permission, only the permission request is made and no dialog appears, so
        // the stored callback stays pending.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 221);
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (which == 0) {
                            cameraFile = new File(mActivity.getCacheDir(), System.currentTimeMillis() + ".jpg");
                            intent = CamearUtils.cameraIntent(mActivity, cameraFile);
                        } else {
                            // Cleared so that the result handler can tell a gallery pick from a
                            // photo by whether getCameraFile returns null.
                            cameraFile = null;
                            intent = new Intent(Intent.ACTION_PICK);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        }
                        mActivity.startActivityForResult(intent, 1);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
                        if (mFilePathCallbacks != null) mFilePathCallbacks.onReceiveValue(null);
                        mFilePathCallback = null;
                        mFilePathCallbacks = null;
                    }
                })
                .show();
    }

    public File getCameraFile() {
        return cameraFile;
    }

    public void clearCamerFile() {
        cameraFile = null;
    }
}
