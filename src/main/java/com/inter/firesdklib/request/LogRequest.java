/*
 * Sends one log record to the log server as a form POST. perform() builds a URL-encoded body,
 * posts it, fails on any status other than 200 and returns the reply body. Request.execute()
 * routes that result or exception to the callback.
 */
package com.inter.firesdklib.request;

import android.content.Context;
import android.text.TextUtils;

import com.inter.firesdklib.core.SdkState;
import com.inter.firesdklib.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one log record (a crash report or a counted key) to the log server as a form POST of
 * uid, pkg, channel, count and content. The server answers 200 once it has stored the record.
 */
public class LogRequest extends Request<String> {

    /**
     * The log server's address, set by the host app. While it is unset every request fails.
     */
    public static String serverUrl;

    private final Context context;
    private final String content;
    /**
     * Sent as-is in the body's count field.
     */
    private final int count;

    private LogRequest(Context context, String content, int count, Callback<String> callback) {
        super(callback);
        this.context = context;
        this.content = content;
        this.count = count;
    }

    public static LogRequest create(Context context, String content, int count, Callback<String> callback) {
        return new LogRequest(context, content, count, callback);
    }

    @Override
    protected String perform() throws Exception {
        // Checked on every send, so a URL set later takes effect without rebuilding the request.
        if (TextUtils.isEmpty(serverUrl)) {
            throw new IOException("LogRequest.serverUrl is not set");
        }
        // Every value except count is URL-encoded. A count of 3 with content "a b" gives
        // "...&count=3&content=a+b".
        String body = "uid=" + encode(AppUtils.getDeviceId(context))
                + "&pkg=" + encode(context.getPackageName())
                + "&channel=" + encode(SdkState.channel)
                + "&count=" + count
                + "&content=" + encode(content);
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            // Both the connect and the read step give up after 30 seconds and throw, which ends in
            // onError.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, so the callback reports an error
            // even when the server did answer.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("log server answered " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                response.write(buffer, 0, n);
            }
            in.close();
            return response.toString("UTF-8");
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        // A null value is sent as an empty field instead of failing.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
