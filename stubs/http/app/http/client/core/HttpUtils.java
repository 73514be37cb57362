/*
 * Stand-in for the app's HTTP client library (not served under this name): only the chain the
 * dialogs call, post().url(u).addParams(k, v).build().execute(callback). It sends the form POST
 * through OkHttp and hands the callback onBefore, then onResponse or onError, on the main thread.
 * A failed connection, a status other than 2xx or a body the callback cannot parse goes to onError.
 */
package app.http.client.core;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static class PostFormBuilder {
        private String url;
        private final FormBody.Builder form = new FormBody.Builder();

        public PostFormBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostFormBuilder addParams(String key, String value) {
            form.add(key, value);
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).post(form.build()).build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public <T> void execute(final Callback<T> callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> callback.onBefore(request, 0));
            CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response answer = response) {
                        if (!answer.isSuccessful()) {
                            throw new IOException("HTTP " + answer.code() + " from " + request.url());
                        }
                        final T parsed = callback.parseNetworkResponse(answer.body().string(), 0);
                        main.post(() -> callback.onResponse(parsed, 0));
                    } catch (final Exception e) {
                        main.post(() -> callback.onError(call, e, 0));
                    }
                }
            });
        }
    }

    /** What a call's caller is told; the subclass turns the answer's body into T. */
    public abstract static class Callback<T> {

        public void onBefore(Request request, int id) {
        }

        public abstract T parseNetworkResponse(String body, int id) throws Exception;

        public void onError(Call call, Exception e, int id) {
        }

        public abstract void onResponse(T response, int id);
    }
}
