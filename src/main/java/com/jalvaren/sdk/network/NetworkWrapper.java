/*
 * Public entry point for sending HTTP requests. Callers fill a RequestData, and sendRequest wraps
 * it in a Request and adds it to the shared queue, then returns at once. Results come back only
 * through the listeners in RequestData.
 */
package com.jalvaren.sdk.network;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import com.jalvaren.sdk.PMTLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public abstract class NetworkWrapper {

    public static final String GET = "GET";
    public static final String PUT = "PUT";
    public static final String POST = "POST";

    /**
     * Retained in source only, so GET, PUT and POST are checked by lint, and any string still
     * compiles and reaches the request.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({GET, PUT, POST})
    public @interface MethodName {}

    public static class RequestData<T> {
        @MethodName public String method;
        public String url;
        @Nullable public String body;
        public INetworkListeners.ErrorListener errorListener;
        public INetworkListeners.ResponseListener<T> listener;
        public Class<T> resDataClass;
    }

    public static <T> void sendRequest(Context ctx, boolean trustAllCerts, RequestData<T> data) {
        Request<T> request;

        // A null body selects the constructor without a body, so GET calls can leave body unset.
        if (data.body != null)
            request = new Request<>(data.method, data.url, data.body, data.errorListener, data.listener, data.resDataClass);
        else
            request = new Request<>(data.method, data.url, data.errorListener, data.listener, data.resDataClass);

        PMTLog.d("Network", "Sending request with url: " + data.url);
        // trustAllCerts has an effect only on the first call in the process, when the queue is
        // created.
        NetworkManager.getInstance(ctx, trustAllCerts).sendRequest(request);
    }
}
