/*
 * Wraps one OkHttpClient around a base URL and an optional bearer token for talking to the SDK
 * server. The async get, post and postForm methods enqueue a call, read the body on the OkHttp
 * thread, then post to the main looper, where they parse a JSON object with code, msg and data
 * fields. The sync variants block the calling thread and return the parsed object. setBaseUrl and
 * setToken change state that all later requests read, so set the token before calling methods that
 * need it.
 */
package com.valbebex.core.hema.protect;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求客户端
 */
public class SdkHemaSecureBridge_ApiClient {

    /**
     * Content type used for the JSON bodies sent by post and postSync.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Seconds, applied separately to the connect, read and write timeouts.
     */
    private static final int TIMEOUT = 15;

    private final OkHttpClient http;
    private final Gson gson;
    /**
     * Bound to the main looper so every async Callback runs on the UI thread.
     */
    private final Handler mainHandler;

    private String baseUrl;
    /**
     * When null, no Authorization header is sent.
     */
    private String token;

    public interface Callback {
        void onSuccess(int code, String msg, String dataJson);
        void onFail(int code, String msg);
    }

    public SdkHemaSecureBridge_ApiClient(String baseUrl) {
        // Only one trailing slash is removed, because endpoints are appended directly: "host/api/"
        // becomes "host/api", so an endpoint "/login" gives "host/api/login". A null baseUrl
        // throws here.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.http = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
        this.gson = new Gson();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void get(String endpoint, Callback cb) {
        Request.Builder reqBuilder = new Request.Builder()
                .url(baseUrl + endpoint)
                .get();

        if (token != null) {
            reqBuilder.header("Authorization", "Bearer " + token);
        }

        http.newCall(reqBuilder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors arrive with code -1 and the exception message, which may be null.
                mainHandler.post(() -> cb.onFail(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on the network thread, because string() blocks and the
                // body can be consumed only once; the main-thread lambda then sees only the
                // captured text.
                String resp = response.body() != null ? response.body().string() : "";
                mainHandler.post(() -> {
                    try {
                        JsonObject json = JsonParser.parseString(resp).getAsJsonObject();
                        // The HTTP status is not checked while the body parses as a JSON object. A
                        // missing code gives -1, a missing msg gives "", and a missing data gives
                        // "{}"; data is passed on as JSON text.
                        cb.onSuccess(
                                json.has("code") ? json.get("code").getAsInt() : -1,
                                json.has("msg") ? json.get("msg").getAsString() : "",
                                json.has("data") ? json.get("data").toString() : "{}"
                        );
                    } catch (Exception e) {
                        // Reached when the body is empty, not JSON, or not an object, or when
                        // cb.onSuccess itself throws. The HTTP status and the raw body go to
                        // onFail.
                        cb.onFail(response.code(), resp);
                    }
                });
            }
        });
    }

    /**
     * Synchronous GET request - will block the calling thread!
     */
    public JsonObject getSync(String endpoint) throws IOException {
        Request.Builder reqBuilder = new Request.Builder()
                .url(baseUrl + endpoint)
                .get();

        if (token != null) {
            reqBuilder.header("Authorization", "Bearer " + token);
        }

        Response response = http.newCall(reqBuilder.build()).execute();
        try {
            // An absent body defaults to "{}" here, so it parses to an empty object; a non-object
            // body throws instead.
            String resp = response.body() != null ? response.body().string() : "{}";
            return JsonParser.parseString(resp).getAsJsonObject();
        } finally {
            // Closing in finally frees the connection even when parsing throws.
            response.close();
        }
    }

    /**
     * POST请求
     */
    public void post(String endpoint, Map<String, Object> params, Callback cb) {
        // Defaults needToken to true.
        post(endpoint, params, true, cb);
    }

    /**
     * POST请求(可选是否携带Token)
     */
    public void post(String endpoint, Map<String, Object> params, boolean needToken, Callback cb) {
        String jsonBody = gson.toJson(params);
        RequestBody body = RequestBody.create(JSON, jsonBody);

        Request.Builder reqBuilder = new Request.Builder()
                .url(baseUrl + endpoint)
                .post(body);

        // With needToken false the token is left off even when it is set, for calls made before
        // login.
        if (needToken && token != null) {
            reqBuilder.header("Authorization", "Bearer " + token);
        }

        http.newCall(reqBuilder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> cb.onFail(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resp = response.body() != null ? response.body().string() : "";
                mainHandler.post(() -> {
                    try {
                        JsonObject json = JsonParser.parseString(resp).getAsJsonObject();
                        cb.onSuccess(
                                json.has("code") ? json.get("code").getAsInt() : -1,
                                json.has("msg") ? json.get("msg").getAsString() : "",
                                json.has("data") ? json.get("data").toString() : "{}"
                        );
                    } catch (Exception e) {
                        cb.onFail(response.code(), resp);
                    }
                });
            }
        });
    }

    /**
     * Synchronous POST request - will block the calling thread!
     */
    public JsonObject postSync(String endpoint, Map<String, Object> params) throws IOException {
        String jsonBody = gson.toJson(params);
        RequestBody body = RequestBody.create(JSON, jsonBody);

        Request.Builder reqBuilder = new Request.Builder()
                .url(baseUrl + endpoint)
                .post(body);

        // Unlike the async post, this has no needToken option: any stored token is always sent.
        if (token != null) {
            reqBuilder.header("Authorization", "Bearer " + token);
        }

        Response response = http.newCall(reqBuilder.build()).execute();
        try {
            String resp = response.body() != null ? response.body().string() : "{}";
            return JsonParser.parseString(resp).getAsJsonObject();
        } finally {
            response.close();
        }
    }

    /**
     * 表单请求
     */
    public void postForm(String endpoint, Map<String, String> params, Callback cb) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        // Each map entry becomes one form field, in the map's own iteration order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }

        Request.Builder reqBuilder = new Request.Builder()
                .url(baseUrl + endpoint)
                .post(formBuilder.build());

        if (token != null) {
            reqBuilder.header("Authorization", "Bearer " + token);
        }

        http.newCall(reqBuilder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> cb.onFail(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resp = response.body() != null ? response.body().string() : "";
                mainHandler.post(() -> {
                    try {
                        JsonObject json = JsonParser.parseString(resp).getAsJsonObject();
                        cb.onSuccess(
                                json.has("code") ? json.get("code").getAsInt() : -1,
                                json.has("msg") ? json.get("msg").getAsString() : "",
                                json.has("data") ? json.get("data").toString() : "{}"
                        );
                    } catch (Exception e) {
                        cb.onFail(response.code(), resp);
                    }
                });
            }
        });
    }
}
