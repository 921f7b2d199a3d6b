// Stand-in for the Fast Android Networking library: a built request. It runs with HttpURLConnection
// on a background thread (GET with the query parameters appended, POST with the body parameters
// form-encoded in UTF-8) and hands the parsed reply, or an ANError, to the listener on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ANRequest {

    private static final int TIMEOUT_MS = 10000;
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final Map<String, String> queryParameters;
    private final Map<String, String> bodyParameters;
    private final String contentType;

    private ANRequest(String method, String url, Map<String, String> headers, Map<String, String> queryParameters,
                      Map<String, String> bodyParameters, String contentType) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.queryParameters = queryParameters;
        this.bodyParameters = bodyParameters;
        this.contentType = contentType;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject response = new JSONObject(fetch());
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    });
                } catch (JSONException e) {
                    postError(listener, new ANError("parseError: " + e.getMessage(), e));
                } catch (ANError e) {
                    postError(listener, e);
                }
            }
        });
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONArray response = new JSONArray(fetch());
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    });
                } catch (JSONException e) {
                    postError(listener, new ANError("parseError: " + e.getMessage(), e));
                } catch (ANError e) {
                    postError(listener, e);
                }
            }
        });
    }

    private static void postError(final JSONObjectRequestListener listener, final ANError error) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    private static void postError(final JSONArrayRequestListener listener, final ANError error) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    private static void startThread(Runnable work) {
        // Each request gets a thread of its own here, while the library runs requests on its
        // executor pool.
        Thread thread = new Thread(work, "ANRequest");
        thread.setDaemon(true);
        thread.start();
    }

    private static void postToMain(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Sends the request and returns the body of a 2xx reply. */
    private String fetch() throws ANError {
        HttpURLConnection connection = null;
        try {
            String target = url;
            if (!queryParameters.isEmpty()) {
                target = target + (target.contains("?") ? "&" : "?") + encode(queryParameters);
            }
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if ("POST".equals(method)) {
                byte[] body = encode(bodyParameters).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType != null ? contentType : FORM_CONTENT_TYPE);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new ANError("responseFromServerError: HTTP " + code + " from " + url, null);
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            throw new ANError("connectionError: " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(Map<String, String> parameters) throws IOException {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(URLEncoder.encode(parameter.getKey(), "UTF-8"));
            encoded.append('=');
            encoded.append(URLEncoder.encode(parameter.getValue() == null ? "" : parameter.getValue(), "UTF-8"));
        }
        return encoded.toString();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static class GetRequestBuilder {

        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> queryParameters = new LinkedHashMap<>();

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        /**
         * The priority is ignored in this stub; the library uses it to order requests waiting in
         * its queue.
         */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest("GET", url, headers, queryParameters, new LinkedHashMap<String, String>(), null);
        }
    }

    public static class PostRequestBuilder {

        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private String contentType;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        public PostRequestBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Ignored here as in the GET builder, unlike the library, where it orders the queued
         * request.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest("POST", url, headers, new LinkedHashMap<String, String>(), bodyParameters, contentType);
        }
    }
}
