/*
 * Every request goes through enqueue on one OkHttpClient. OkHttp runs its callbacks on its own
 * threads; enqueue reads the body there, then moves either the text or the error to the main
 * thread through OrganicApplication.runOnUiThread. Non-2xx replies become IOException errors, so
 * callers get onResponse only for successful replies with a readable body, and onError otherwise.
 */
package com.velvolin.vpn.util;

import com.velvolin.vpn.OrganicApplication;
import com.velvolin.vpn.config.ServerUrls;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 基于 OkHttp 的请求；URL 每次调用时从 ServerUrls 读取，结果在主线程回调
 */
public class HttpClient {

    /**
     * Shared, so all requests reuse one connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * 获取线路配置
     */
    public static void post(StringCallback callback) {
        // An empty form body makes this a POST with no fields.
        enqueue(new Request.Builder().url(ServerUrls.ORGVPN_CONFIG_URL)
                .post(new FormBody.Builder().build()).build(), callback);
    }

    /**
     * 获取版本信息
     */
    public static void getVersion(StringCallback callback) {
        enqueue(new Request.Builder().url(ServerUrls.UPDATE_INFO_URL).build(), callback);
    }

    /**
     * 连通性测试：请求服务器地址
     */
    public static void ping(StringCallback callback) {
        enqueue(new Request.Builder().url(ServerUrls.BASE_URL).build(), callback);
    }

    private static void enqueue(Request request, final StringCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                sendError(call, e, callback);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // The error text carries the HTTP status, for example 404.
                        sendError(call, new IOException("request failed, response code: " + response.code()), callback);
                        return;
                    }
                    // The body is read on the OkHttp thread before the hop, because finally closes
                    // the response before the posted runnable runs.
                    final String body = response.body().string();
                    OrganicApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Every call passes 0 as the request id.
                            callback.onResponse(body, 0);
                        }
                    });
                } catch (IOException e) {
                    sendError(call, e, callback);
                } finally {
                    // Runs on every path, including the early return for non-success, so the
                    // response is always released.
                    response.close();
                }
            }
        });
    }

    private static void sendError(final Call call, final Exception e, final StringCallback callback) {
        OrganicApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, 0);
            }
        });
    }
}
