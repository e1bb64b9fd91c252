package d;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the REST client's call under its generated name: one JSON POST, run off the main
 * thread, its outcome delivered to the callback on the main thread.
 */
public class b_2<T> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final URL url;
    private final String jsonBody;
    private final Type responseType;
    private final d.a.a.a_2 converter;

    b_2(URL url, String jsonBody, Type responseType, d.a.a.a_2 converter) {
        this.url = url;
        this.jsonBody = jsonBody;
        this.responseType = responseType;
        this.converter = converter;
    }

    /** Sends the request and calls back on the main thread. */
    public void a(final d_2<T> callback) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                l<T> response = execute();
                mainThread.post(() -> callback.onResponse(this, response));
            } catch (IOException | RuntimeException e) {
                mainThread.post(() -> callback.onFailure(this, e));
            }
        });
    }

    private l<T> execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                T body = converter.gson.fromJson(read(connection.getInputStream()), responseType);
                return new l<>(code, body, null);
            }
            return new l<>(code, null, new l.ErrorBody(read(connection.getErrorStream())));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
