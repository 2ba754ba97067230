/*
 * Sends POST requests through the shared RequestManager queue and turns each reply into a
 * CallbackListener call. executeRequest appends a relative path to Api.HOST, sends form parameters
 * and adds the version, OS, cinema and company codes. executeRequestJson posts the parameters as a
 * JSON body to a full URL. Both treat a resultCode of "0" as success; otherwise they show
 * resultDesc as a toast and pass resultData, or the error text, to onFailure. LogWrite prints the
 * URL, each parameter and the reply to the log.
 */
package com.ralnozo.mplus.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.base.BaseApplication;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.utils.CommonUtils;
import com.ralnozo.mplus.utils.JSONUtils;
import com.ralnozo.mplus.utils.L;
import com.ralnozo.mplus.utils.SPUtils;
import com.ralnozo.mplus.utils.ToastUtil;
import com.ralnozo.mplus.utils.VersionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求方式
 */
public class RequestUtils {

    public static void executeRequest(String path, final Map<String, String> params,
                                      final CallbackListener listener) {
        // Defaults to no tag, so requests sent this way cannot be singled out by cancelAll.
        executeRequest(path, params, null, listener);
    }

    public static void executeRequest(String path, final Map<String, String> params, Object tag,
                                      final CallbackListener listener) {
        executeRequest(Request.Method.POST, path, params, tag, listener);
    }

    /**
     * 封装请求
     */
    public static void executeRequest(int method, final String path,
                                      final Map<String, String> params, Object tag, final CallbackListener listener) {

        // Filled inside getParams, which Volley runs on its network thread before sending. The
        // response and error handlers read it afterwards only for logging, so it holds the
        // parameters that were actually sent.
        final Map<String, String> keyParams = new HashMap<String, String>();

        // path is appended to the current Api.HOST, so it should be a bare path such as
        // Api.GET_BASE_CONFIGURATION.
        final String requestUrl = Api.HOST + path;

        StringRequest request = new StringRequest(method, requestUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            LogWrite(requestUrl, params, keyParams, response);

                            if (listener == null)
                                return;

                            // Any code other than "0" goes to the failure branch, and onSuccess
                            // receives the whole raw reply, not only resultData.
                            String resultCode = JSONUtils.getString(response, "resultCode");
                            if ("0".equals(resultCode)) {
                                if (!TextUtils.isEmpty(response)) {
                                    listener.onSuccess(response);
                                }
                            } else {
                                // In this branch the user always sees a toast: resultDesc when it
                                // is present, and a generic server-error text otherwise. The
                                // listener gets resultData, which may be empty.
                                String resultDesc = JSONUtils.getString(response, "resultDesc");
                                String resultData = JSONUtils.getString(response, "resultData");
                                if (!TextUtils.isEmpty(resultDesc)) {
                                    ToastUtil.show(resultDesc);
                                } else {
                                    ToastUtil.show("服务器异常！");
                                }
                                listener.onFailure(resultData);
                            }
                        } catch (Exception e) {
                            // Any exception thrown while logging, parsing or inside the listener's
                            // onSuccess lands here and is reported as a failure with the exception
                            // message.
                            listener.onFailure(e.getMessage());
                            L.e(e.getMessage());
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    // An HTTP error status carries the server's body, which is passed on after
                    // decoding with the platform default charset. Errors without a response, such
                    // as timeouts, pass Volley's message instead.
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        if (listener != null) {
                            listener.onFailure(new String(error.networkResponse.data));
                        }
                        LogWrite(requestUrl, params, keyParams, "\n"
                                + new String(error.networkResponse.data));
                    } else {
                        if (listener != null) {
                            listener.onFailure(error.getMessage());
                        }
                        LogWrite(requestUrl, params, keyParams, "" + error.toString());
                    }
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // 添加参数
                String mCVersion = VersionManager.getAppVersionName(BaseApplication.getInstance()); // 当前版本号
                // These puts modify the caller's map, so a map reused for another request still
                // carries these entries, and any caller keys with the same names are overwritten.
                params.put("CVersion", mCVersion);
                params.put("OS", "Android");

                // cinema_code comes from shared preferences and defaults to an empty string.
                String cinemaCode = (String) SPUtils.get("cinema_code", "");
                params.put("cinemaCode", cinemaCode); // 影院编码

                String companyCode = CommonUtils.getString(R.string.movieCode);
                params.put("companyCode", companyCode); // 公司编码

                Set<String> keys = params.keySet();
                // Volley builds the body again on each retry, so the copy is cleared first to hold
                // only the latest values.
                keyParams.clear();
                for (String key : keys) {
                    try {
                        keyParams.put(key, params.get(key));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return keyParams;
            }
        };
        RequestManager.getInstance(BaseApplication.getInstance()).addRequest(
                request, tag);
    }

    public static void executeRequestJson(String url,
                                          final Map<String, String> params, final CallbackListener listener) {
        // 添加参数
        params.put("version", VersionManager.getAppVersionName(BaseApplication.getInstance())); // 当前版本号
        params.put("cinemaCode", (String) SPUtils.get("cinema_code", "")); // 影院编码
        // The caller's map has now gained version and cinemaCode. Unlike executeRequest, the key
        // here is "version" rather than "CVersion", OS and companyCode are not added, and url is
        // used as given, without Api.HOST.
        final Map<String, String> keyParams = new HashMap<String, String>();
        Set<String> keys = params.keySet();
        keyParams.clear();
        for (String key : keys) {
            try {
                keyParams.put(key, params.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final String requestUrl = url;
        // The shared Volley queue, but not through addRequest, so these requests skip the shared
        // retry policy and cannot be cancelled by tag.
        RequestQueue queue = RequestManager.getInstance(BaseApplication.getInstance()).getRequestQueue();

        // The body is built from the copy once, here, so values added to params after this call
        // are not sent.
        JSONObject jsonObject = new JSONObject(keyParams);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogWrite(requestUrl, params, keyParams, response.toString());

                if (listener == null)
                    return;

                try {
                    // getString throws JSONException when resultCode, resultDesc or resultData is
                    // missing, and that path reports the exception message to onFailure.
                    String stringCode = response.getString("resultCode");
                    if ("0".equals(stringCode)) {
                        listener.onSuccess(response.toString());
                    } else {
                        String resultDesc = response.getString("resultDesc");

                        if (!TextUtils.isEmpty(resultDesc)) {
                            ToastUtil.show(resultDesc);
                        } else {
                            ToastUtil.show("服务器异常！");
                        }

                        listener.onFailure(response.getString("resultData"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(e.getMessage());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        if (listener != null) {
                            listener.onFailure(new String(error.networkResponse.data));
                        }
                        LogWrite(requestUrl, params, keyParams, "\n"
                                + new String(error.networkResponse.data));
                    } else {
                        if (listener != null) {
                            listener.onFailure(error.getMessage());
                        }
                        LogWrite(requestUrl, params, keyParams, "" + error.toString());
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type",
                        "application/json;charset=utf-8");
                return headers;
            }

        };
        queue.add(request);
    }

    public static void LogWrite(String requestUrl, final Map<String, String> params,
                                final Map<String, String> keyParams, String result) {
        // Example: the keys OS and cinemaCode first build url?OS=Android&cinemaCode=123&, and the
        // substring below drops the final character, here the trailing &. With no keys it drops
        // the lone ? instead.
        StringBuffer sb = new StringBuffer();
        sb.append(requestUrl);
        sb.append("?");
        if (keyParams != null) {
            Set<String> keys = keyParams.keySet();
            int maxKeyLen = 0;
            String key;
            for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
                key = iterator.next();
                if (key.length() > maxKeyLen) {
                    maxKeyLen = key.length();
                }
                sb.append(key);
                sb.append("=");
                sb.append(keyParams.get(key));

                sb.append("&");
            }
            // Every KEY= line is padded to the longest key plus 9 columns, which puts five spaces
            // after the longest KEY=name. Example: with OS and cinemaCode the width is 19, so
            // KEY=OS gets 13 spaces and KEY=cinemaCode gets 5.
            maxKeyLen += 9;
            L.i(sb.substring(0, sb.length() - 1).replace("\n", ""));
            String spaceStr = "                                          ";
            for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
                key = iterator.next();
                String keyStr = "KEY=" + key;
                if (keyStr.length() <= maxKeyLen) {
                    keyStr = keyStr + spaceStr.substring(0, maxKeyLen - keyStr.length());
                }
                // Values are read from params rather than keyParams; both carry the same keys
                // here.
                L.i(keyStr + "VALUE=" + params.get(key));

            }
        } else {
            L.i(sb.substring(0, sb.length() - 1));
        }
        L.i("result=" + result);
    }

    /**
     * 取消请求
     */
    public static void cancelAll(String tag) {

        // Cancelled requests get no callback, so their listener sees neither onSuccess nor
        // onFailure.
        RequestManager.getInstance(BaseApplication.getInstance()).cancelAll(
                tag);
    }
}
