/* Part of the Fast Android Networking replacement (see AndroidNetworking): a request and its builder. */
package com.androidnetworking.common;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AndroidNetworking");
        thread.setDaemon(true);
        return thread;
    });

    private final Builder builder;

    ANRequest(Builder builder) {
        this.builder = builder;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        EXECUTOR.execute(() -> {
            Thread.currentThread().setPriority(builder.priority.threadPriority);
            Handler main = new Handler(Looper.getMainLooper());
            try {
                JSONObject response = new JSONObject(new String(fetch(), StandardCharsets.UTF_8));
                main.post(() -> listener.onResponse(response));
            } catch (IOException | JSONException e) {
                ANError error = e instanceof ANError ? (ANError) e : new ANError(e);
                main.post(() -> listener.onError(error));
            }
        });
    }

    private byte[] fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.url.build().toString()).openConnection();
        try {
            connection.setRequestMethod(builder.method);
            for (Map.Entry<String, String> header : builder.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (builder.method.equals("POST")) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                // The status and body reach the listener only inside the error's message, for
                // example "HTTP 404: ...". Fast Android Networking's ANError keeps them apart, for
                // getErrorCode and getErrorBody.
                throw new ANError(code, new String(readAll(connection.getErrorStream()), StandardCharsets.UTF_8));
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(out);
            }
        }
        return out.toByteArray();
    }

    public static class Builder {
        final String method;
        final Uri.Builder url;
        final Map<String, String> headers = new LinkedHashMap<>();
        Priority priority = Priority.MEDIUM;

        public Builder(String method, String url) {
            this.method = method;
            this.url = Uri.parse(url).buildUpon();
        }

        public Builder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public Builder addQueryParameter(String key, String value) {
            url.appendQueryParameter(key, value);
            return this;
        }

        public Builder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
