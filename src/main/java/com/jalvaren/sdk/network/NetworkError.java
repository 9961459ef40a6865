package com.jalvaren.sdk.network;

/**
 * Holds either a cause or a server Response; networkTimeMs stays 0 unless the dispatcher sets it,
 * and the status code is 0 without a Response.
 */
final class NetworkError extends Exception implements INetworkListeners.INetworkError  {

    private final Response response;
    private long networkTimeMs;

    NetworkError() {
        super();
        this.response = null;
    }

    NetworkError(Response response) {
        this.response = response;
    }

    NetworkError(String message, Throwable throwable) {
        super(message, throwable);
        this.response = null;
    }

    NetworkError(String message, Response response) {
        super(message);
        this.response = response;
    }

    NetworkError(Throwable throwable) {
        super(throwable);
        this.response = null;
    }

    void setNetworkTimeMs(long networkTimeMs) {
        this.networkTimeMs = networkTimeMs;
    }

    @Override
    public int getStatusCode() { return this.response != null ? this.response.getStatusCode() : 0; }

    @Override
    public long getNetworkTimeMs() { return networkTimeMs; }
}
