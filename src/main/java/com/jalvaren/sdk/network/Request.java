/*
 * Models one HTTP call: method, URL, optional string body, retry policy and the two listeners that
 * receive its outcome. The body is encoded as UTF-8 JSON, and a response is decoded with the
 * charset from its Content-Type header, then mapped by Gson onto resultClass. The queue sets the
 * sequence id, and compareTo orders requests by it. The cancel flag only records intent; code that
 * processes requests reads it through isCanceled.
 */
package com.jalvaren.sdk.network;

import com.google.gson.Gson;
import com.jalvaren.sdk.PMTLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

final class Request<T> implements Comparable<Request<T>> {

    private static final String TAG = Request.class.getSimpleName();

    private final String url;
    private final String method;
    private final INetworkListeners.ErrorListener errorListener;
    private final INetworkListeners.ResponseListener<T> listener;
    private final String requestBody;
    private final RetryPolicy retryPolicy;
    private Class<T> resultClass;
    static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Resolves to "application/json; charset=utf-8" and is sent as the body's content type.
     */
    static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    private final Gson gson;
    private boolean canceled;
    private boolean responseDelivered;
    private Map<String, String> headers;
    /**
     * Assigned by RequestQueue.add; compareTo unboxes it, so a request must have its id before it
     * is compared.
     */
    private Integer sequenceId;

    Request(String method, String url, INetworkListeners.ErrorListener errorListener, INetworkListeners.ResponseListener<T> listener, Class<T> resultClass) {
        this(method, url, null, errorListener, listener, new RetryPolicy(), resultClass);
    }

    Request(String method, String url, INetworkListeners.ErrorListener errorListener, INetworkListeners.ResponseListener<T> listener, RetryPolicy retryPolicy, Class<T> resultClass) {
        this(method, url, null, errorListener, listener, retryPolicy, resultClass);
    }

    Request(String method, String url, String body, INetworkListeners.ErrorListener errorListener, INetworkListeners.ResponseListener<T> listener, Class<T> resultClass) {
        this(method, url, body, errorListener, listener, new RetryPolicy(), resultClass);
    }

    /**
     * The other three constructors delegate here, supplying a null body, a fresh default
     * RetryPolicy, or both.
     */
    Request(String method, String url, String body, INetworkListeners.ErrorListener errorListener, INetworkListeners.ResponseListener<T> listener, RetryPolicy retryPolicy, Class<T> resultClass) {
        this.method = method;
        this.url = url;
        this.requestBody = body;
        this.listener = listener;
        this.errorListener = errorListener;
        this.retryPolicy = retryPolicy;
        this.resultClass = resultClass;
        this.gson = new Gson();
    }

    String getUrl() {
        return this.url;
    }

    Map<String, String> getHeaders() {
        return new HashMap<>();
    }

    String getMethod() {
        return this.method;
    }

    /**
     * Read from the retry policy on every call rather than stored in the request.
     */
    int getTimeoutMs() {
        return retryPolicy.getCurrentTimeout();
    }

    RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    /**
     * A null return means there is no body to send; the encoding exception cannot occur for UTF-8,
     * which Java always supports, but it would also give null.
     */
    byte[] getBody() {
        try {
            if (requestBody!=null) {
                PMTLog.d(TAG, "Encoding request body: " + requestBody);
                return requestBody.getBytes(PROTOCOL_CHARSET);
            } else {
                return null;
            }
        } catch (UnsupportedEncodingException uee) {
            PMTLog.e(TAG, "Unsupported Encoding while trying to get the bytes of %s using %s",requestBody, PROTOCOL_CHARSET);
            return null;
        }
    }

    void setSequenceId(Integer sequenceId) {
        this.sequenceId = sequenceId;
    }

    void finish() {
    }

    void cancel() {
        canceled = true;
    }

    boolean isCanceled() {
        return canceled;
    }

    void markDelivered() {
        responseDelivered = true;
    }

    /**
     * The charset comes from the response's Content-Type header, falling back to UTF-8. Any
     * failure becomes a NetworkError, including a null content array (from the String constructor)
     * and malformed JSON (from Gson).
     */
    T parseResponse(Response response) throws NetworkError {

        String parsed;
        try {
            parsed = new String(response.getContentData(), response.getCharset(PROTOCOL_CHARSET));
            PMTLog.d(TAG, "Got in response json: "+parsed);
            return gson.fromJson(parsed, resultClass);
        } catch (UnsupportedEncodingException e) {
            PMTLog.e(TAG, "Cannot convert response data to string");
            throw new NetworkError(e);
        }catch(Exception e){
            throw new NetworkError(e);
        }
    }

    /**
     * With no listener registered the result is simply dropped, and deliverError does the same for
     * errors.
     */
    void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    void deliverError(NetworkError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    @Override
    public int compareTo(Request<T> b) {
        // Ids 3 and 7 give -4, so the request added earlier sorts first and the priority queue
        // serves requests in the order they were added.
        return sequenceId - b.sequenceId;
    }

}
