/*
 * Sends HTTP and HTTPS requests and reads the replies back as strings. The three request methods
 * share one flow: build the URL from host, optional port and path, open it through HttpInjector,
 * and for POST optionally transform the body according to Configuration's enc setting. The final
 * bytes are then signed into an Authorization header, the connection is opened, the body is
 * written, and either the OK body or the error body is read. The HTTPS overload that takes a
 * Context trusts one certificate from the app's assets, and falls back to the six-argument HTTPS
 * method when no file name is given. desKey is shared state read by the POST encoding step, and
 * failures are printed and turned into a null result rather than thrown.
 */
package com.brarizo.mobile.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.brarizo.mobile.config.Configuration;
import com.ixnodor.agent.app.mobile.g2.HttpInjector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * All members are static. httpsRequest (six arguments), httpRequest and getMarsConfigContent are
 * static synchronized, so they share the class lock: while one of them waits on the network, calls
 * to the others block. The Context overload is not synchronized itself, but takes the same lock
 * when it delegates.
 */
public class HttpUtils {
    static {
        // Neither public field has an initializer, so these assignments at class load are their
        // starting values until a caller overwrites them.
        desKey = "";
        TRUST_ALL_CERT = false;
    }

    /**
     * Passed as its platform-default-charset bytes, as the last argument to EncUtils.md5 when the
     * Authorization header is computed.
     */
    private final static String SECOND_PART = "ikiquu2zifm4yzatarvyijh@qkqussrz";
    public static boolean TRUST_ALL_CERT;
    /**
     * Read when each POST is built, by the enc 1, 3 and default branches, so a new value takes
     * effect on the next request.
     */
    public static String desKey;

    /**
     * HTTP请求
     *
     * @param host            主机地址
     * @param port            端口号
     * @param pathAndQuery    接口名+参数
     * @param dataFromRequest 请求的内容
     * @param httpMethod      请求的方式 POST，GET
     * @param sampleLevel     采样级别，为 REC 时不加密
     */
    public static synchronized String httpsRequest(String host, String port, String pathAndQuery,
                                                   byte[] dataFromRequest, String httpMethod, String sampleLevel) {
        // Stays null unless a body is read, and every caught exception resets it to null.
        String response = null;
        byte[] data = dataFromRequest;
        InputStream responseStream = null;
        try {
            // Builds a TLS context whose key managers come from a default-type keystore and whose
            // trust managers are null, so JSSE uses the platform's default trust. Any exception
            // thrown during this setup is caught below and gives null.
            KeyStore ca = KeyStore.getInstance(KeyStore.getDefaultType());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(ca, null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            URL url = null;
            if (!"".equals(port) && port != null) {
                url = new URL("https://" + host + ":" + port + pathAndQuery);
            } else {
                url = new URL("https://" + host + pathAndQuery);
            }
            // A connection that is not HTTPS would fail this cast and end in the catch, giving
            // null.
            HttpsURLConnection urlConnection = (HttpsURLConnection) HttpInjector.openConnection(url);
            urlConnection.setDoInput(true);
            // Only the connect phase has a 5000 ms limit; no read timeout is set.
            urlConnection.setConnectTimeout(5000);
            disableConnectionReuseIfNecessary();
            // Must be set before connect() so that the handshake uses this context.
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            if ("POST".equals(httpMethod)) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // sampleLevel "REC" skips both the body transform and the mEnc and mDebug headers,
                // and the body is sent as given.
                if (!"REC".equals(sampleLevel)) {
                    // The transform is looked up in Configuration on every call. Each case sets
                    // mEnc so the server can tell how the body was produced: 2 uses base64Crypto,
                    // 3 uses rsaCrypto with desKey, 4 sends the bytes unchanged, and 1 or any
                    // other value uses desEncCrypto. Example: getEnc() returning 7 falls to
                    // default and sends the desEncCrypto body tagged mEnc 1.
                    switch (Configuration.getInstance().getEnc()) {
                        case 1:
                            data = EncUtils.desEncCrypto(data, desKey);
                            urlConnection.setRequestProperty("mEnc", "1");
                            break;
                        case 2:
                            data = EncUtils.base64Crypto(data);
                            urlConnection.setRequestProperty("mEnc", "2");
                            break;
                        case 3:
                            data = EncUtils.rsaCrypto(data, desKey);
                            urlConnection.setRequestProperty("mEnc", "3");
                            break;
                        case 4:
                            urlConnection.setRequestProperty("mEnc", "4");
                            break;
                        default:
                            data = EncUtils.desEncCrypto(data, desKey);
                            urlConnection.setRequestProperty("mEnc", "1");
                            break;
                    }
                    if (Configuration.getInstance().getDebugMode()) {
                        urlConnection.setRequestProperty("mDebug", "1");
                    }
                }
                // The signature is taken over data after the transform, so it covers exactly the
                // bytes written below. With a null body no Authorization header is sent.
                String authorization = null;
                if (data != null) {
                    // Both key arrays come from getBytes(), which uses the platform default
                    // charset.
                    authorization = EncUtils.md5(data, "jleboroolRlxFnqqgoxlpavvhszxaxnm".getBytes(), SECOND_PART.getBytes());
                }
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                if (authorization != null) {
                    urlConnection.setRequestProperty("Authorization", authorization);
                }
                // All request properties must be set before connect(), because setting them
                // afterwards throws IllegalStateException.
                urlConnection.connect();
                try {
                    // The body has to be written and closed before getResponseCode(), which
                    // completes the exchange and reads the status.
                    urlConnection.getOutputStream().write(data);
                    urlConnection.getOutputStream().flush();
                    urlConnection.getOutputStream().close();
                    // Only status 200 counts as success. Other 2xx codes, such as 201, go down the
                    // error path.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        responseStream = urlConnection.getInputStream();
                        response = getResponse(responseStream);
                    } else {
                        // getErrorStream can return null when the server sent no body, and
                        // getResponse then returns null.
                        responseStream = urlConnection.getErrorStream();
                        String message = getResponse(responseStream);
                        BFDLog.e(message);
                        // Only this one host receives the error body. For any other host a non-200
                        // reply gives null, the same result as a network failure.
                        if ("m.api.sdkvendor.example".equals(host)) {
                            response = message;
                        } else {
                            response = null;
                        }
                    }
                } finally {
                    // Runs on both the success and error paths, after the body has been read into
                    // a string.
                    urlConnection.disconnect();
                }
            } else {
                // GET ignores data, sampleLevel and the encoding setting, and sends no
                // Content-Type, Accept or Authorization headers.
                urlConnection.setRequestMethod("GET");
                try {
                    // getInputStream throws for 4xx and 5xx statuses, so an error reply on GET
                    // ends in the catch and returns null instead of the error body.
                    responseStream = urlConnection.getInputStream();
                    response = getResponse(responseStream);
                } finally {
                    urlConnection.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        } finally {
            // getResponse may already have closed the stream. This close also covers exceptions
            // thrown before getResponse ran.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * HTTP请求
     *
     * @param host            主机地址
     * @param port            端口号
     * @param pathAndQuery    接口名+参数
     * @param dataFromRequest 请求的内容
     * @param httpMethod      请求的方式 POST，GET
     * @param sampleLevel     采样级别，为 REC 时不加密
     */
    public static synchronized String httpRequest(String host, String port, String pathAndQuery, byte[] dataFromRequest,
                                                  String httpMethod, String sampleLevel) {
        // Follows the same flow as httpsRequest but over plain http with no SSL setup. The URL,
        // REC, mEnc, signing, status and cleanup rules are identical.
        String response = null;
        byte[] data = dataFromRequest;
        InputStream responseStream = null;
        try {
            URL url = null;
            if (!"".equals(port) && port != null) {
                url = new URL("http://" + host + ":" + port + pathAndQuery);
            } else {
                url = new URL("http://" + host + pathAndQuery);
            }
            HttpURLConnection urlConnection = (HttpURLConnection) HttpInjector.openConnection(url);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(5000);
            disableConnectionReuseIfNecessary();
            if ("POST".equals(httpMethod)) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                if (!"REC".equals(sampleLevel)) {
                    switch (Configuration.getInstance().getEnc()) {
                        case 1:
                            data = EncUtils.desEncCrypto(data, desKey);
                            urlConnection.setRequestProperty("mEnc", "1");
                            break;
                        case 2:
                            data = EncUtils.base64Crypto(data);
                            urlConnection.setRequestProperty("mEnc", "2");
                            break;
                        case 3:
                            data = EncUtils.rsaCrypto(data, desKey);
                            urlConnection.setRequestProperty("mEnc", "3");
                            break;
                        case 4:
                            urlConnection.setRequestProperty("mEnc", "4");
                            break;
                        default:
                            data = EncUtils.desEncCrypto(data, desKey);
                            urlConnection.setRequestProperty("mEnc", "1");
                            break;
                    }
                    if (Configuration.getInstance().getDebugMode()) {
                        urlConnection.setRequestProperty("mDebug", "1");
                    }
                }
                String authorization = null;
                if (data != null) {
                    authorization = EncUtils.md5(data, "jleboroolRlxFnqqgoxlpavvhszxaxnm".getBytes(), SECOND_PART.getBytes());
                }
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                if (authorization != null) {
                    urlConnection.setRequestProperty("Authorization", authorization);
                }
                urlConnection.connect();
                try {
                    urlConnection.getOutputStream().write(data);
                    urlConnection.getOutputStream().flush();
                    urlConnection.getOutputStream().close();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        responseStream = urlConnection.getInputStream();
                        response = getResponse(responseStream);
                    } else {
                        // As in httpsRequest, an empty error reply gives a null stream and a null
                        // message.
                        responseStream = urlConnection.getErrorStream();
                        String message = getResponse(responseStream);
                        BFDLog.e(message);
                        // Only this host receives the error body; every other host gets null on a
                        // non-200 status.
                        if ("m.api.sdkvendor.example".equals(host)) {
                            response = message;
                        } else {
                            response = null;
                        }
                    }
                } finally {
                    urlConnection.disconnect();
                }
            } else {
                urlConnection.setRequestMethod("GET");
                try {
                    responseStream = urlConnection.getInputStream();
                    response = getResponse(responseStream);
                } finally {
                    urlConnection.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * byte数组转gzip
     */
    @SuppressLint("NewApi")
    private static byte[] getGZIPData(byte[] data) {
        // Compresses data into an in-memory gzip stream. Exceptions are swallowed, so on failure
        // the method returns whatever reached the byte buffer, which can be short or empty.
        GZIPOutputStream gzipStream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            gzipStream = new GZIPOutputStream(new BufferedOutputStream(byteArrayOutputStream));
            gzipStream.write(data);
            // finish() writes the gzip trailer, and without it the returned bytes would not form a
            // complete gzip stream.
            gzipStream.finish();
            gzipStream.flush();
        } catch (Exception e) {

        } finally {
            if (gzipStream != null) {
                try {
                    // Closing the gzip stream also closes the BufferedOutputStream, pushing any
                    // buffered bytes into byteArrayOutputStream.
                    gzipStream.close();
                } catch (IOException e) {
                }
            }
        }
        // Taken after the finally so the result includes everything flushed on close.
        byte[] ret = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * 把服务器返回的响应流读取为字符串
     *
     * @param inputStream 流
     */
    private static String getResponse(InputStream inputStream) {
        // Returns null for a null stream or on any read error. Otherwise it copies the stream in
        // 1024-byte chunks into a buffer that starts at 4096 bytes and grows as needed, then
        // decodes the bytes with the platform default charset.
        String ret = null;
        if (inputStream != null) {
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream(4096);
                byte[] buffer = new byte[1024];
                int leng = 0;
                while ((leng = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, leng);
                }
                // The input stream is closed here on success, and callers may close it again.
                inputStream.close();
                ret = new String(byteArrayOutputStream.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                ret = null;
            } finally {
                try {
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * 默认开启connection的重用，对于android 2.2以下版本需要进行手动设定
     */
    private static void disableConnectionReuseIfNecessary() {
        // Sets http.keepAlive for the whole process rather than one connection, and only below API
        // level 8 (FROYO); on later versions it does nothing.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String httpsRequest(Context ctx, String host, String port, String certFileName, String pathAndQuery,
                                      byte[] dataFromRequest, String httpMethod, String sampleLevel) {
        String response = null;
        byte[] data = dataFromRequest;
        InputStream responseStream = null;
        // A null ctx returns "", which differs from the null that marks a failed request.
        if (ctx == null)
            return "";
        // Without a certificate file name the call goes to the six-argument httpsRequest, which
        // uses default trust and holds the class lock.
        if (BFDUtils.isEmpty(certFileName)) {
            return httpsRequest(host, port, pathAndQuery, data, httpMethod, sampleLevel);
        }
        InputStream inputStream = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The certificate is read by name from the app's assets, and a missing file throws and
            // gives null.
            inputStream = new BufferedInputStream(ctx.getResources().getAssets().open(certFileName));
            Certificate certificate = null;
            try {
                // 处理证书
                certificate = certificateFactory.generateCertificate(inputStream);
            } finally {
                // Closed in its own finally so the asset stream is released even when parsing the
                // certificate fails.
                inputStream.close();
            }
            // load(null, null) creates an empty keystore, which must happen before
            // setCertificateEntry. The single entry, stored under alias "ca", becomes the only
            // trust anchor, so the server's chain must lead to this certificate.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificate);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            URL url = null;
            if (!"".equals(port) && port != null) {
                url = new URL("https://" + host + ":" + port + pathAndQuery);
            } else {
                url = new URL("https://" + host + pathAndQuery);
            }
            HttpsURLConnection urlConnection = (HttpsURLConnection) HttpInjector.openConnection(url);
            // Set before connect so that the handshake checks the server against the
            // single-certificate trust built above.
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(5000);
            disableConnectionReuseIfNecessary();
            // From here on, the POST and GET handling matches httpsRequest, including the REC
            // rule, the mEnc values, the signing order and the status handling.
            if ("POST".equals(httpMethod)) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                if (!"REC".equals(sampleLevel)) {
                    switch (Configuration.getInstance().getEnc()) {
                        case 1:
                            data = EncUtils.desEncCrypto(data, desKey);
                            urlConnection.setRequestProperty("mEnc", "1");
                            break;
                        case 2:
                            data = EncUtils.base64Crypto(data);
                            urlConnection.setRequestProperty("mEnc", "2");
                            break;
                        case 3:
                            data = EncUtils.rsaCrypto(data, desKey);
                            urlConnection.setRequestProperty("mEnc", "3");
                            break;
                        case 4:
                            urlConnection.setRequestProperty("mEnc", "4");
                            break;
                        default:
                            data = EncUtils.desEncCrypto(data, desKey);
                            urlConnection.setRequestProperty("mEnc", "1");
                            break;
                    }
                    if (Configuration.getInstance().getDebugMode()) {
                        urlConnection.setRequestProperty("mDebug", "1");
                    }
                }
                String authorization = null;
                if (data != null) {
                    authorization = EncUtils.md5(data, "jleboroolRlxFnqqgoxlpavvhszxaxnm".getBytes(), SECOND_PART.getBytes());
                }
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                if (authorization != null) {
                    urlConnection.setRequestProperty("Authorization", authorization);
                }
                urlConnection.connect();
                try {
                    urlConnection.getOutputStream().write(data);
                    urlConnection.getOutputStream().flush();
                    urlConnection.getOutputStream().close();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        responseStream = urlConnection.getInputStream();
                        response = getResponse(responseStream);
                    } else {
                        responseStream = urlConnection.getErrorStream();
                        String message = getResponse(responseStream);
                        BFDLog.e(message);
                        if ("m.api.sdkvendor.example".equals(host)) {
                            response = message;
                        } else {
                            response = null;
                        }
                    }
                } finally {
                    urlConnection.disconnect();
                }
            } else {
                urlConnection.setRequestMethod("GET");
                try {
                    responseStream = urlConnection.getInputStream();
                    response = getResponse(responseStream);
                } finally {
                    urlConnection.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    public static synchronized String getMarsConfigContent(String urlPath) {
        // Starts as "", so a failure after the URL check returns "" or the lines read so far,
        // while an empty urlPath returns null.
        String result = "";
        if (BFDUtils.isEmpty(urlPath))
            return null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlPath);
            // HttpsURLConnection extends HttpURLConnection, so an https URL passes this cast too.
            urlConnection = (HttpURLConnection) HttpInjector.openConnection(url);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            // Caches are bypassed so that each call fetches the current content.
            urlConnection.setUseCaches(false);
            // No connect or read timeout is set here, unlike in the request methods.
            urlConnection.setRequestMethod("GET");
            inputStream = urlConnection.getInputStream();
            // The reader decodes with the platform default charset.
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufReader = new BufferedReader(inputStreamReader);
            String line = "";
            // readLine strips the line terminator and the loop appends "\n", so a body of "a\r\nb"
            // becomes "a\nb\n". Whenever anything was read, the result ends with a newline.
            while ((line = bufReader.readLine()) != null)
                result += line + "\n";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both cleanups run on success and failure, and the connection is disconnected only
            // after its stream is closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }
}
