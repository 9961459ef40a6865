package com.dalderel.PowerMatrix_Android.network;

import com.google.gson.Gson;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Ordered by sequence number, so the priority queue hands requests out first-in, first-out.
 */
public final class Request<T> implements Comparable<Request<T>> {
    private static final String TAG = "Request";
    private final RetryPolicy retryPolicy;

    private final String method;
    private final String url;
    private final String requestBody;
    private Map<String, String> headers;

    private final INetworkListeners.ResponseListener<T> listener;
    private final INetworkListeners.ErrorListener errorListener;
    private Class<T> resultClass;

    /** The default encoding for the request body. */
    static final String PROTOCOL_CHARSET = "utf-8";

    /** Content type for request. */
    static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    private final Gson gson;

    /** The request sequence number. */
    private Integer sequenceId;

    /** Request's tag. */
    private Object tag;

    /** Whether or not this request has been canceled. */
    private boolean canceled;

    /** Whether the response is delivered */
    private boolean responseDelivered;

    /** Constructor */
    public Request(RequestWrapper.RequestData<T> reqWrapper) {
        // Always uses a default RetryPolicy, because the wrapper supplies none.
        this(reqWrapper.method, reqWrapper.url, reqWrapper.body, reqWrapper.errorListener, reqWrapper.listener,
                reqWrapper.resDataClass);
    }

    Request(String method, String url, String body, INetworkListeners.ErrorListener errorListener,
            INetworkListeners.ResponseListener<T> listener, Class<T> resultClass) {
        this(method, url, body, errorListener, listener, new RetryPolicy(), resultClass);
    }

    Request(String method, String url, String body, INetworkListeners.ErrorListener errorListener,
            INetworkListeners.ResponseListener<T> listener, RetryPolicy retryPolicy, Class<T> resultClass) {
        this.method = method;
        this.url = url;
        this.requestBody = body;
        this.listener = listener;
        this.errorListener = errorListener;
        this.retryPolicy = retryPolicy;
        this.resultClass = resultClass;
        // Each request has its own Gson instance, used on a worker thread in parseResponse.
        gson = new Gson();
    }

    String getUrl() {
        return url;
    }

    Map<String, String> getHeaders() {
        // Returns a fresh empty map on every call, so changes made to it are not kept.
        return new HashMap<String, String>();
    }

    String getMethod() {
        return method;
    }

    /** Returns the request timeout in milliseconds */
    int getTimeoutMs() {
        return retryPolicy.getCurrentTimeout();
    }

    /** Return the retry policy */
    RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * Associates this request with the given tag.
     *
     * @param tag
     *            The tag.
     */
    public Request<?> setTag(Object tag) {
        this.tag = tag;
        // Returns this for chaining. The tag is what cancelAll matches, and it compares tags by
        // identity.
        return this;
    }

    /** Returns this request's tag */
    Object getTag() {
        return tag;
    }

    /** Returns the type of the request's body content */
    String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    /** Returns the raw POST or PUT body to be sent */
    byte[] getBody() {
        if (requestBody != null) {
            try {
                DebugLog.d(TAG, "Encoding request body: " + requestBody);
                // Returns null both when there is no body and when encoding fails.
                return requestBody.getBytes(PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException uee) {
                DebugLog.e(TAG, "Unsupported Encoding while trying to get the bytes of %s using %s", requestBody,
                        PROTOCOL_CHARSET);
                return null;
            }
        }
        return null;
    }

    /**
     * Set the seq number for this request. Used by {@link RequestQueue}.
     */
    void setSequenceId(Integer sequenceId) {
        // Must be set before the request enters the priority queue, since compareTo unboxes it.
        this.sequenceId = sequenceId;
    }

    /**
     * Mark this request as canceled.
     */
    void cancel() {
        // Only sets a flag. A dispatcher checks it once before the network call, so a request
        // already in flight still completes.
        canceled = true;
    }

    /**
     * Returns true if this request has been canceled.
     */
    boolean isCanceled() {
        return canceled;
    }

    /**
     * Notifies queue that this request have finished.
     */
    void finish() {
        // Goes through the singleton, so this does nothing if the manager never built a queue.
        NetworkManager.getInstance().finishRequest(this);
    }

    void markDelivered() {
        responseDelivered = true;
    }

    /**
     * Parses the raw network response as JSON into the expected result class. This method is called from a worker
     * thread.
     *
     * @param response
     *            Response from the network
     * @return The parsed response, parsed to expected return class
     */
    T parseResponse(Response response) throws NetworkError {
        try {
            // Charset comes from the Content-Type header, falling back to utf-8. Any failure
            // surfaces as NetworkError, including a null body, which throws here and is caught by
            // the generic catch.
            String jsonString = new String(response.getContentData(), response.getCharset(PROTOCOL_CHARSET));
            DebugLog.d(TAG, "Got in response json: " + jsonString);
            return gson.fromJson(jsonString, resultClass);
        } catch (UnsupportedEncodingException e) {
            DebugLog.e(TAG, "Cannot convert response data to string");
            throw new NetworkError(e);
        } catch (Exception e) {
            throw new NetworkError(e);
        }
    }

    /**
     * Delivers the parsed response to the response listener, if any.
     *
     * @param response
     *            The parsed response returned by {@link #parseResponse(Response)}
     */
    void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Delivers the error to the error listener, if any.
     */
    void deliverError(NetworkError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    @Override
    public int compareTo(Request<T> other) {
        // A smaller sequence id sorts first; e.g. ids 3 and 7 give -4, so request 3 is taken
        // earlier.
        return this.sequenceId - other.sequenceId;
    }
}
