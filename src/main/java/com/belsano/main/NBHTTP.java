/*
 * Runs form-encoded POST requests on a fixed thread pool and hands each reply to its callback on
 * the main thread. Callers first pass their params through getCommonReqParams, which adds the
 * game, key, device and time fields plus an MD5 sign, and then call post. request does the
 * blocking I/O, and post turns any exception into a synthetic failure reply.
 */
package com.belsano.main;

import android.os.Handler;
import android.os.Looper;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 异步表单POST请求，回调在主线程执行
 */
class NBHTTP {
    private static final String TAG = "NBHTTP";
    private static NBHTTP sInstance;
    /**
     * The pool size caps how many requests run at once; any further requests wait in the
     * executor's queue.
     */
    private final ExecutorService mPool = Executors.newFixedThreadPool(ConstNB.HTTP_THREAD_POOL_SIZE);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private NBHTTP() {
    }

    protected static synchronized NBHTTP getInstance() {
        if (sInstance == null) {
            sInstance = new NBHTTP();
        }
        return sInstance;
    }

    /**
     * 能解析为JSON对象的返回都交给onSuccess，其余(网络错误等)以{"code":999}交给onFailed
     */
    protected void post(final String url, final Map<String, String> params, final NBHTTPResult callback) {
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                boolean ok;
                try {
                    String body = request(url, params);
                    if (ConstNB.HTTP_DEBUG) {
                        NBUtils.log(TAG, url + " <- " + body);
                    }
                    // The HTTP status is not checked here. An error status with a JSON body still
                    // goes to onSuccess, while a body that is not JSON throws at this line.
                    result = new JSONObject(body);
                    ok = true;
                } catch (Exception e) {
                    NBUtils.log(TAG, url + " 请求失败:" + e);
                    result = new JSONObject();
                    try {
                        result.put("code", 999);
                        // String.valueOf turns a null exception message into the text "null", so
                        // msg is always present.
                        result.put("msg", String.valueOf(e.getMessage()));
                    } catch (Exception ignored) {
                    }
                    ok = false;
                }
                // The values are copied into finals because the inner Runnable can capture only
                // effectively final locals.
                final JSONObject reply = result;
                final boolean success = ok;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess(reply);
                        } else {
                            callback.onFailed(reply);
                        }
                    }
                });
            }
        });
    }

    private String request(String url, Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A separator goes before every pair except the first, giving a=1&b=2. The pair order
            // follows the map's iteration and does not affect the sign, which is built from sorted
            // keys.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(ConstNB.HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(ConstNB.HTTP_READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(form.toString().getBytes("UTF-8"));
            os.close();
            // A status of 400 or above reads the error stream, so an error body can still be
            // parsed. When that stream is null the body is empty, and JSON parsing then fails.
            InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (is != null && (n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 加入公共参数与签名：sign = md5(按参数名排序的k=v用&连接 + GAME_KEY)
     */
    protected static Map<String, String> getCommonReqParams(Map<String, String> params) {
        params.put("game_id", ConstNB.GAME_ID);
        params.put("pf_key", ConstSDK.PF_KEY_TO_BELSANO);
        params.put("udid", NB.getInstance().mActivity == null ? ""
                : PassportMiit.getInstance().getOAID(NB.getInstance().mActivity));
        params.put("version", ConstNB.VERSION);
        // Unix time in seconds.
        params.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder text = new StringBuilder();
        // TreeMap sorts by key, so the signed text does not depend on insertion order. For
        // example, {b=2, a=1} signs "a=1&b=2" followed by GAME_KEY. Values are not URL-encoded
        // here.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // sign is added only after the text is built, so it is never part of its own input; a sign
        // key passed in by a caller would be signed and then overwritten.
        params.put("sign", md5(text + ConstNB.GAME_KEY));
        return params;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // %032x pads with leading zeros, so the hex string is always 32 characters even when
            // the digest starts with zero bytes.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }
}
