/*
 * Stand-in for the HTTP client library's call type: runs one Request as a form POST through
 * java.net.HttpURLConnection on a thread of its own and answers on the main thread. A failed
 * connection, a status other than 2xx or a body the callback cannot parse goes to onError.
 */
package network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.http.client.core.HttpUtils;

public class Call {
    private final Request request;

    public Call(Request request) {
        this.request = request;
    }

    public <T> void execute(final HttpUtils.Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> callback.onBefore(request, 0));
        new Thread(() -> {
            try {
                final T response = callback.parseNetworkResponse(post(), 0);
                main.post(() -> callback.onResponse(response, 0));
            } catch (final Exception e) {
                main.post(() -> callback.onError(this, e, 0));
            }
        }).start();
    }

    private String post() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.formBody().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + request.url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
