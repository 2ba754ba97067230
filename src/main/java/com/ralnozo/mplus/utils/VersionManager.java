/*
 * Every field of the reply is read with JSONUtils.getString, which gives an empty string for
 * anything missing or unparseable. A malformed reply therefore shows no dialog.
 */
package com.ralnozo.mplus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralnozo.mplus.api.Api;
import com.ralnozo.mplus.api.RequestUtils;
import com.ralnozo.mplus.listener.CallbackListener;

import java.util.HashMap;

/**
 * 版本检查: when the server says a newer version exists (resultData isUpdate "1", with versionName,
 * versionDesc and downloadUrl), it is offered for download.
 */
public class VersionManager {

    private Activity mActivity;

    public VersionManager(Activity activity) {
        this.mActivity = activity;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void checkVersion() {
        RequestUtils.executeRequest(Api.VERSION, new HashMap<String, String>(), new CallbackListener() {
            @Override
            public void onSuccess(String result) {
                // resultData is taken out as its own JSON text and parsed again for each field.
                // The reply arrives asynchronously, possibly after the page has begun closing, so
                // the dialog is skipped when the Activity is finishing.
                String data = JSONUtils.getString(result, "resultData");
                // isUpdate is "1" when versionName is newer than the CVersion the request sent.
                if ("1".equals(JSONUtils.getString(data, "isUpdate")) && !mActivity.isFinishing()) {
                    showUpdateDialog(JSONUtils.getString(data, "versionName"),
                            JSONUtils.getString(data, "versionDesc"), JSONUtils.getString(data, "downloadUrl"));
                }
            }

            @Override
            public void onFailure(String result) {
                L.e(result);
            }
        });
    }

    private void showUpdateDialog(String versionName, String description, final String downloadUrl) {
        new AlertDialog.Builder(mActivity)
                .setTitle("发现新版本" + versionName)
                .setMessage(description)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the URL to any app that handles ACTION_VIEW; if no such app
                        // exists, startActivity throws ActivityNotFoundException.
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
