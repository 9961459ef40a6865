/*
 * Holds one HTTP response: status code, headers, and a body given either as bytes or as a stream
 * that is read lazily, plus the parsed result or an error. getContentData drains the stream once
 * into a cached byte array using a pooled buffer. getCharset reads the charset from the
 * Content-Type header so the caller can decode those bytes. setResult and setError clear each
 * other, so isSuccess reflects whichever was called last.
 */
package com.dalderel.PowerMatrix_Android.network;

import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.jalvaren.sdk.network.utils.ByteArrayPool;
import com.jalvaren.sdk.network.utils.PoolingByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class Response {
    private static final String TAG = "Response";

    private int statusCode;
    private int contentLength;
    private long networkTimeMiliSec;
    private String contentEncoding;
    private String contentType;

    // Response headers.
    private Map<String, String> headers;

    /** Network error encountered while processing the request. */
    private NetworkError error;

    /** Response data */
    private Object result;

    private byte[] contentData;
    private InputStream contentStream;

    /**
     * Size given to each new ByteArrayPool that getContentData creates when the body is still a
     * stream.
     */
    private static int DEFAULT_POOL_SIZE = 4096;

    Response() {
        headers = new HashMap<String, String>();
    }

    Response(int code, byte[] data, Map<String, String> headers, long networkTimeMs) {
        this.statusCode = code;
        this.contentData = data;
        this.headers = headers;
        this.networkTimeMiliSec = networkTimeMs;
    }

    void setContent(InputStream contentStream) {
        this.contentStream = contentStream;
    }

    void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    void setContentType(String contentType) {
        this.contentType = contentType;
    }

    void addHeader(String key, String value) {
        headers.put(key, value);
    }

    int getStatusCode() {
        return statusCode;
    }

    void setStatusCode(int code) {
        this.statusCode = code;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    InputStream getContentStream() {
        return contentStream;
    }

    /**
     * The first call reads the stream and caches the bytes, and later calls return the cache. It
     * returns null when there is neither data nor a stream.
     */
    byte[] getContentData() throws NetworkError {
        if (contentData == null)
            contentData = getContentStreamData(new ByteArrayPool(DEFAULT_POOL_SIZE));
        return contentData;
    }

    byte[] getContentStreamData(ByteArrayPool pool) throws NetworkError {
        if (pool == null || contentStream == null) {
            return null;
        }
        // contentLength is passed as the initial size and stays 0 if setContentLength was never
        // called.
        PoolingByteArrayOutputStream bytes = new PoolingByteArrayOutputStream(pool, contentLength);
        byte[] buffer = null;
        try {
            int read;
            // The buffer is requested from the pool with size 1024 and is filled once per read
            // until the stream reports -1.
            buffer = pool.getBuf(1024);
            while ((read = contentStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            DebugLog.e(TAG, "Error while trying to read content stream");
            throw new NetworkError("Error while trying to read content stream", e);
        } finally {
            // Runs on success and on failure. The stream is closed and set to null so it is never
            // read twice, and the buffer goes back to the pool. A failure here throws from
            // finally, which replaces any byte array or exception from the try.
            try {
                contentStream.close();
                contentStream = null;
                pool.returnBuf(buffer);
                bytes.close();
            } catch (IOException ioe) {
                DebugLog.e(TAG, "Error occurred on close and release stream and buffers");
                throw new NetworkError("Error occurred on close and release stream and buffers", ioe);
            }
        }
    }

    /**
     * Setting a result clears any error, so isSuccess becomes true.
     */
    void setResult(Object result) {
        this.result = result;
        this.error = null;
    }

    Object getResult() {
        return result;
    }

    /**
     * Setting an error drops any result, so isSuccess becomes false.
     */
    void setError(NetworkError error) {
        this.error = error;
        this.result = null;
    }

    NetworkError getError() {
        return error;
    }

    boolean isSuccess() {
        return this.error == null;
    }

    /**
     * The lookup uses the exact key "Content-Type", and the parameter name is compared
     * case-sensitively. For example, "text/html; charset=ISO-8859-1" splits into "text/html" and "
     * charset=ISO-8859-1". Index 1, trimmed and split on "=", yields ISO-8859-1. Without such a
     * pair the default is returned.
     */
    String getCharset(String defCharset) {
        String charset = defCharset;
        if (headers != null) {
            String type = headers.get("Content-Type");
            if (type != null) {
                String[] params = type.split(";");
                for (int i = 1; i < params.length; i++) {
                    String[] pair = params[i].trim().split("=");
                    if (pair.length == 2) {
                        if (pair[0].equals("charset")) {
                            charset = pair[1];
                            break;
                        }
                    }
                }
            }
        }

        return charset;
    }
}
