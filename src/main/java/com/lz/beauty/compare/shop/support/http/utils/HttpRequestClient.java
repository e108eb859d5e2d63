/*
 * doGet and doPost both hand off to request, and a GET differs from a POST only in having null
 * params. request calls onHttpStart on the caller's thread, runs send on a new thread, and posts
 * send's outcome back to the main looper. send can swap the scheme, host and port for the base URL
 * set in a system property. It posts any params as a UTF-8 form and reads the whole body as UTF-8,
 * or gives null on an IOException.
 */
package com.lz.beauty.compare.shop.support.http.utils;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a request off the main thread and answers on it: onHttpStart, then processData with the
 * body of any HTTP answer or onFailed where none came, then onFinish.
 */
public class HttpRequestClient {
    /** A base URL such as http://127.0.0.1:8080: set, every request goes there with its own path and query. */
    public static final String BASE_URL_PROPERTY = "shop.http.base";

    public static void doGet(Context context, String url, DataCallBack callBack, int id) {
        request(context, url, null, callBack, id);
    }

    public static void doPost(Context context, String url, Map<String, Object> params, DataCallBack callBack, int id) {
        request(context, url, params, callBack, id);
    }

    private static void request(Context context, String url, Map<String, Object> params, DataCallBack callBack, int id) {
        // The handler is bound to the context's main looper before the thread starts, so every
        // callback after onHttpStart runs on the main thread.
        Handler main = new Handler(context.getMainLooper());
        callBack.onHttpStart();
        // The thread is named after this class, and WeChatStart.requestInFlight finds pending
        // requests by that name, so renaming the thread breaks its wait.
        new Thread(() -> {
            String body = send(url, params);
            main.post(() -> {
                if (body != null) {
                    callBack.processData(body, true, id);
                } else {
                    callBack.onFailed(id);
                }
                callBack.onFinish(id);
            });
        }, HttpRequestClient.class.getSimpleName()).start();
    }

    /** The body of the answer, or null where no answer came; params, where given, are posted as a form. */
    private static String send(String url, Map<String, Object> params) {
        try {
            URL target = new URL(url);
            String base = System.getProperty(BASE_URL_PROPERTY);
            if (base != null) {
                // getFile keeps the path and the query, so a URL with path /sns/userinfo and query
                // access_token=t becomes base + "/sns/userinfo?access_token=t".
                target = new URL(base + target.getFile());
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (params != null) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    // "&" goes only between pairs, so {a=1, b="x y"} gives a=1&b=x+y, in the map's
                    // iteration order; a null value is sent as the text null.
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A status of 400 or above is read from the error stream, so an HTTP error still
            // reaches processData with isSuccess true. That stream can be null, which the loop
            // checks.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
