/*
 * Contract for passing a request's response or error back to its caller.
 */
package com.jalvaren.sdk.network;

interface ResponseDelivery {

    void postResponse(Request<?> request, Response response);

    void postResponse(Request<?> request, Response response, Runnable runnable);

    void postError(Request<?> request, NetworkError error);

}
