/*
 * Owns one Volley request queue and an image loader backed by a bitmap LRU cache; both are made on
 * the first getInstance call. addRequest applies a shared timeout and retry policy and an optional
 * tag, and cancelAll later uses that tag to drop matching requests. loadImage passes image loads
 * to the Volley ImageLoader, which keeps decoded bitmaps in that cache. createSSLSocketFactory
 * builds a TLS socket factory that trusts a BKS keystore bundled as a raw resource.
 */
package com.ralnozo.mplus.api;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class RequestManager {

    private static RequestManager instance;

    public RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private BitmapLruCache mLruCache;

    /**
     * 最大请求次数
     */
    public static final int TIMES_OF_RETRY = 5;
    /**
     * 请求超时时间
     */
    public static final int OUT_TIME = 25000;

    private RequestManager(Context context) {
        // getMemoryClass is the per-app heap limit in megabytes, so maxSize is that limit in
        // bytes, and the cache gets a third of it. Example: a memory class of 192 gives 201326592
        // bytes and a cache size of 67108864.
        int maxSize = 1024 * 1024 * ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        mLruCache = new BitmapLruCache(maxSize / 3);
        mRequestQueue = newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, mLruCache);
    }

    /**
     * Creates the instance on the first call; the Context passed on any later call is ignored.
     */
    public static RequestManager getInstance(Context context) {
        if (null == instance) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    private RequestQueue newRequestQueue(Context context) {
        RequestQueue instance = Volley.newRequestQueue(context);
        // Volley.newRequestQueue already starts the queue, and start() stops any running
        // dispatchers before it starts new ones, so this call leaves a single running set.
        instance.start();
        return instance;
    }

    public void addRequest(Request<?> request, Object tag) {
        if (null != tag) {
            // Volley cancels by identity, so cancelAll must pass this same tag object.
            request.setTag(tag);
        }
        // 设置超时时间和次数
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(OUT_TIME,
                TIMES_OF_RETRY, 1.0f);
        // The initial timeout is 25000 ms, with 5 retries and a backoff of 1.0. After each
        // timed-out attempt Volley adds the current timeout times 1.0, so the attempts wait 25,
        // 50, 100, 200, 400 and 800 seconds. That makes six attempts in all, because
        // TIMES_OF_RETRY counts the retries after the first attempt.
        request.setRetryPolicy(retryPolicy);
        mRequestQueue.add(request);
    }

    public void cancelAll(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    /**
     * 获取RequestQueue
     *
     * @return RequestQueue
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    /**
     * 获取ImageLoader
     *
     * @return ImageLoader
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader != null) {
            return mImageLoader;
        } else {
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }

    /**
     * 加载网络图片
     *
     * @param requestUrl 入参,要加载图片的Url
     * @param listener   入参,加载图片后的回调
     * @return ImageContainer对象，含有原始url、bitmap、requesturl等属性
     */
    public ImageLoader.ImageContainer loadImage(String requestUrl, ImageLoader.ImageListener listener) {
        // A width and height of zero tell Volley's ImageLoader to decode at full size.
        return loadImage(requestUrl, listener, 0, 0);
    }

    /**
     * 加载网络图片
     *
     * @param requestUrl 入参,要加载图片的Url
     * @param listener   入参,加载图片后的回调
     * @param maxWidth   入参,指定图片显示的最大宽度
     * @param maxHeight  入参,指定图片显示的最大高度
     * @return ImageContainer对象，含有原始url、bitmap、requesturl等属性
     */
    public ImageLoader.ImageContainer loadImage(String requestUrl, ImageLoader.ImageListener listener,
                                                int maxWidth, int maxHeight) {

        return mImageLoader.get(requestUrl, listener, maxWidth, maxHeight);
    }

    private SSLSocketFactory createSSLSocketFactory(Context mContext, int resId,
                                                    String password) throws CertificateException,
            NoSuchAlgorithmException, IOException, KeyStoreException,
            KeyManagementException {
        // password must match the keystore, or load throws. No key managers are given and trust
        // comes only from that store, so the factory accepts servers whose chains lead to its
        // certificates.
        InputStream ins = mContext.getResources().openRawResource(resId);// 获得证书KeyStore
        KeyStore trustStore = KeyStore.getInstance("BKS");
        trustStore.load(ins, password.toCharArray());// 根据证书的密码生产keystore
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, new SecureRandom());
        return sslContext.getSocketFactory();
    }

}
