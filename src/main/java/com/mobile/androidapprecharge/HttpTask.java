package com.mobile.androidapprecharge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// GETs a URL off the main thread and hands the body to the callback on the main thread
public class HttpTask {

    private final String url;
    private final ResponseCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpTask(Context context, String url, ResponseCallback callback) {
        this.url = url.replace(" ", "%20");
        this.callback = callback;
    }

    public void execute() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        postError();
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    conn.disconnect();
                    final String body = out.toString("UTF-8");
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onResponse(body);
                        }
                    });
                } catch (Exception ex) {
                    postError();
                }
            }
        }).start();
    }

    private void postError() {
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onError();
            }
        });
    }
}
