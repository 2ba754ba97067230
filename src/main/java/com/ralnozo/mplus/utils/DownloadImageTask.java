/*
 * Only the first URL passed to execute is used. Fetching and decoding run in doInBackground, off
 * the main thread. onPostExecute runs on the main thread and touches the view only when a bitmap
 * came back, so a network failure, a decode failure or an empty URL leaves the view untouched.
 */
package com.ralnozo.mplus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image and sets it as the view's background; an empty URL leaves the view as it is.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private View view;

    public DownloadImageTask(View view) {
        this.view = view;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        if (TextUtils.isEmpty(urls[0])) {
            return null;
        }
        try {
            // decodeStream returns null for data that is not an image, and onPostExecute then
            // skips it.
            InputStream in = new URL(urls[0]).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            L.e(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        }
    }
}
