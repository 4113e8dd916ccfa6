/*
 * Holds one request (method, URL, headers, optional body, listener) and runs it on a shared thread
 * pool when send is called. perform opens the connection with 30-second connect and read timeouts
 * and writes the body only for POST. It reads the whole response as UTF-8 for 2xx statuses and
 * reports any other status as an error with the reason phrase. Failures with no HTTP status become
 * an error with status -1. Every setter must be called before send, because the worker thread
 * reads the fields afterwards.
 */
package com.evdarix.lib.mlkc.utilities.data;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP call (GET or POST with a text body), sent on a background thread; the listener, if any,
 * hears the response body or the error on that thread.
 */
public class HttpRequest {

    private static final int TIMEOUT_MS = 30000;
    /**
     * The cached pool makes threads as needed and reuses idle ones, so requests never wait behind
     * each other for a thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public enum HttpMethod {
        GET,
        POST
    }

    public static class ApiResponse {
        public final int statusCode;
        public final String body;

        public ApiResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    public static class ErrorResponse {
        public final int statusCode;
        public final String message;

        public ErrorResponse(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message;
        }
    }

    public interface ResponseListener {
        void onSuccess(ApiResponse response);

        void onError(ErrorResponse error);
    }

    private final Context context;
    private final HttpMethod method;
    private final String url;
    /**
     * Headers are sent in the order they were added. Adding the same name again replaces its value
     * instead of sending it twice.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body;
    private ResponseListener listener;

    public HttpRequest(Context context, HttpMethod method, String url) {
        this.context = context;
        this.method = method;
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void send() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The listener is called on this pool thread, so callbacks that touch views must
                // post to the main thread.
                perform();
            }
        });
    }

    private void perform() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A GET ignores any body, and a POST with a null body sends no content.
            if (method == HttpMethod.POST && body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status line.
            int status = connection.getResponseCode();
            // Only 200 to 299 count as success. A 204 gives an empty body string, and a 404 goes
            // to onError with the reason phrase.
            if (status >= 200 && status < 300) {
                String text;
                try (InputStream in = connection.getInputStream()) {
                    text = IOUtils.toString(in, StandardCharsets.UTF_8);
                }
                if (listener != null) {
                    listener.onSuccess(new ApiResponse(status, text));
                }
            } else if (listener != null) {
                // getResponseMessage can be null when the server sends no reason phrase.
                listener.onError(new ErrorResponse(status, connection.getResponseMessage()));
            }
        } catch (IOException | RuntimeException e) {
            if (listener != null) {
                // IOException here includes a malformed URL and a timeout; -1 marks that no HTTP
                // status was received.
                listener.onError(new ErrorResponse(-1, e.toString()));
            }
        } finally {
            if (connection != null) {
                // Disconnecting on every path releases the connection whether the call succeeded
                // or failed.
                connection.disconnect();
            }
        }
    }
}
