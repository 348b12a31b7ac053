package com.mobile.androidapprecharge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Sends a request off the main thread and hands the body to the callback on the main thread; the URL's query
// (with the account's UserName, Password and PIN) goes as a POST form body, so no URL carries it
public class HttpTask {

    private final String url;
    private final ResponseCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpTask(Context context, String url, ResponseCallback callback) {
        // Only spaces are escaped. Parameters that were already encoded pass through unchanged.
        this.url = url.replace(" ", "%20");
        this.callback = callback;
    }

    public void execute() {
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                try {
                    // The connection gets the URL without its query, and sendForm writes the query
                    // as the body. Timeouts are set first because getOutputStream opens the
                    // connection.
                    conn = connection(url);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    sendForm(conn, url);
                    // Any status other than 200 goes to onError without the body being read.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        postError();
                        return;
                    }
                    in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    // The whole body is buffered and decoded as UTF-8, whatever Content-Type says.
                    final String body = out.toString("UTF-8");
                    // Callbacks run on the main looper so that they can update views.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onResponse(body);
                        }
                    });
                } catch (Exception ex) {
                    // Any failure, including the 15 s connect timeout or the 30 s read timeout,
                    // leads to onError. Each execute() posts either onResponse or onError.
                    postError();
                } finally {
                    close(in, conn);
                }
            }
        }).start();
    }

    // A connection to the URL without its query
    static HttpURLConnection connection(String url) throws IOException {
        // Splits at the first "?", so "a.aspx?x=1" becomes "a.aspx".
        int query = url.indexOf('?');
        return (HttpURLConnection) new URL(query < 0 ? url : url.substring(0, query)).openConnection();
    }

    // POSTs the URL's query, if it has one, as the connection's form body
    static void sendForm(HttpURLConnection conn, String url) throws IOException {
        int query = url.indexOf('?');
        // Without a query the request stays a GET with no body.
        if (query >= 0) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream form = conn.getOutputStream();
            // The query text is sent unchanged, for example "UserName=u&Password=p".
            form.write(url.substring(query + 1).getBytes("UTF-8"));
            form.close();
        }
    }

    // Closes the response stream and the connection, either of which may be null
    static void close(Closeable in, HttpURLConnection conn) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) {
        }
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void postError() {
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onError();
            }
        });
    }
}
