/*
 * Sends one request through HttpUrlStack and loops until a 2xx Response is returned or a
 * NetworkError is thrown. Timeouts, 401/403 answers and failed body reads go to the request's
 * retry policy, which either returns, so the loop sends again, or throws the error to the caller.
 * A bad URL, a missing response and any other status fail at once.
 */
package com.dalderel.PowerMatrix_Android.network;

import android.os.SystemClock;

import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.jalvaren.sdk.network.utils.ByteArrayPool;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;

final class BasicNetwork {
    private static final String TAG = BasicNetwork.class.getSimpleName();
    /**
     * These two statuses are retried as auth errors instead of failing.
     */
    static int STATUS_UNAUTHORIZED = 401;
    static int STATUS_FORBIDDEN = 403;
    private static int DEFAULT_POOL_SIZE = 4096;
    /**
     * Measured from the first attempt, so retries count toward it.
     */
    private static int SLOW_REQUEST_THRESHOLD_MS = 3000;
    private final HttpUrlStack mHttpStack;
    private final ByteArrayPool mPool;

    BasicNetwork(HttpUrlStack mHttpStack) {
        this(mHttpStack, new ByteArrayPool(DEFAULT_POOL_SIZE));
    }

    BasicNetwork(HttpUrlStack httpStack, ByteArrayPool pool) {
        this.mHttpStack = httpStack;
        this.mPool = pool;
    }

    /**
     * Returning normally means the caller's loop sends the request again.
     */
    private static void attemptRetryOnException(String logPrefix, Request<?> request, NetworkError exception) throws NetworkError {
        DebugLog.w(TAG, "Retry attempt on network error: " + logPrefix);
        request.getRetryPolicy().retry(exception);
    }

    /**
     * The start time is taken once, outside the loop, so the logged lifetime and the Response's
     * time cover all attempts.
     */
    Response performRequest(Request<?> request) throws NetworkError {
        long requestStart = SystemClock.elapsedRealtime();
        while (true) {
            // Reset on each attempt so the catch can tell how far it got: response null means no
            // answer arrived, contents null means the body read failed.
            Response response = null;
            byte[] responseContents = null;

            try {
                // Gather headers.
                HashMap<String,String> headers = new HashMap<>();

                // The map is empty; the stack lays it over the request's own headers.
                response = mHttpStack.performRequest(request, headers);

                int statusCode = response.getStatusCode();

                responseContents = response.getContentStreamData(mPool);

                // A 204 with no body still yields a zero-length array, not null.
                if (responseContents == null) {
                    responseContents = new byte[0];
                }

                long requestLifetime = SystemClock.elapsedRealtime() - requestStart;
                if (requestLifetime > SLOW_REQUEST_THRESHOLD_MS) {
                    DebugLog.i(TAG, "HTTP response for request=<%s> [lifetime=%d], [size=%s], " +
                                    "[rc=%d], [retryCount=%s]", request, requestLifetime,
                            responseContents.length, statusCode, request.getRetryPolicy().getCurrentRetryCount());
                }

                if (statusCode >= 200 && statusCode <= 299) {
                    return new Response(statusCode, responseContents, response.getHeaders(), SystemClock.elapsedRealtime() - requestStart);
                }

                // Any non-2xx status goes to the IOException catch below, which sorts it by status.
                throw new IOException("Status not in between 200-299");
            } catch (SocketTimeoutException e) {
                // Both timeouts and the URL error are IOExceptions, so they must be caught first
                // or they would fall into the status handling below.
                attemptRetryOnException("socket", request, new NetworkError("timeout", e));
            } catch (ConnectTimeoutException e) {
                attemptRetryOnException("connection", request, new NetworkError("timeout", e));
            } catch (MalformedURLException e) {
                throw new NetworkError("Bad URL " + request.getUrl(), e);
            } catch (IOException e) {
                if (response == null)
                    throw new NetworkError("No Connection", e);

                int statusCode = response.getStatusCode();

                DebugLog.e(TAG, "Unexpected response code %d for %s", statusCode, request.getUrl());
                if (responseContents != null) {
                    Response networkResponse = new Response(statusCode, responseContents, response.getHeaders(), SystemClock.elapsedRealtime() - requestStart);
                    // For example 404 gives Client Error, 500 or 302 gives Server Error, and 401
                    // is retried.
                    if (statusCode != STATUS_UNAUTHORIZED && statusCode != STATUS_FORBIDDEN) {
                        if (statusCode >= 400 && statusCode <= 499) {
                            throw new NetworkError("Client Error", networkResponse);
                        }

                        throw new NetworkError("Server Error", networkResponse);
                    }

                    attemptRetryOnException("auth", request, new NetworkError("Auth Error", networkResponse));
                } else {
                    // A status arrived but its body could not be read.
                    attemptRetryOnException("network", request, new NetworkError());
                }
            }
        }
    }
}
