/*
 * Callback types for request results: a typed success listener, and an error listener that
 * receives the INetworkError view of a failure with its status code, cause, message and network
 * time.
 */
package com.jalvaren.sdk.network;

public interface INetworkListeners {

    interface ErrorListener {
        void onErrorResponse(INetworkError error);
    }

    interface INetworkError {
        int getStatusCode();

        Throwable getCause();

        String getLocalizedMessage();

        long getNetworkTimeMs();

        String getMessage();
    }

    interface ResponseListener<T> {
        void onResponse(T response);
    }

}
