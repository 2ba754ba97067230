package com.ixnodor.agent.app.mobile.g2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixnodor.agent.app.util.BitmapUtil;

import java.util.List;

/**
 * Finds the view behind a listener call and takes screenshots for record mode.
 */
public class ViewHelper {

    /**
     * The first view among the listener's arguments whose class is viewClassName ("/" or "."
     * separated); without such a view, the first view at all.
     */
    public static View getCurrentView(List<Object> objectList, String viewClassName) {
        if (objectList == null) {
            return null;
        }
        // Internal names with '/' are turned into the dotted form that Class.getName uses. A null
        // name matches no class, so the first view is returned.
        String name = viewClassName != null ? viewClassName.replace('/', '.') : "";
        View first = null;
        for (Object o : objectList) {
            if (o instanceof View) {
                if (o.getClass().getName().equals(name)) {
                    return (View) o;
                }
                if (first == null) {
                    first = (View) o;
                }
            }
        }
        return first;
    }

    /**
     * The window the view is in, drawn to a bitmap and Base64 encoded; null when it has no size.
     */
    public static String getScreenImage(View view) {
        View root = view.getRootView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        // RGB_565 takes 2 bytes per pixel, so a 1080x1920 window needs about 4.1 MB.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.RGB_565);
        root.draw(new Canvas(bitmap));
        String image = BitmapUtil.bitmapToBase64(bitmap);
        // Recycled right after encoding, so the pixel memory is freed at once.
        bitmap.recycle();
        return image;
    }
}
