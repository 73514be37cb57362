/*
 * Stand-in for the app's HTTP client library (not served under this name): only the chain the
 * dialogs call, post().url(u).addParams(k, v).build().execute(callback). It sends a real form POST
 * through java.net.HttpURLConnection off the main thread (network.Call) and hands the callback
 * onBefore, then onResponse or onError, on the main thread.
 */
package app.http.client.core;

import java.util.LinkedHashMap;
import java.util.Map;

import network.Call;
import network.Request;

public class HttpUtils {

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static class PostFormBuilder {
        private String url;
        private final Map<String, String> params = new LinkedHashMap<>();

        public PostFormBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostFormBuilder addParams(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Call build() {
            return new Call(new Request(url, params));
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
