/*
 * Holds one HTTP reply: status code, headers, and a body given either as bytes or as an open
 * stream. getContentData drains the stream once into a byte array through a pooled buffer and
 * caches it, so the stream is closed after the first read. A parsed result and an error are kept
 * mutually exclusive, and isSuccess reflects only whether an error was set. getCharset pulls the
 * charset parameter out of the Content-Type header for decoding.
 */
package com.jalvaren.sdk.network;

import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.network.utils.ByteArrayPool;
import com.jalvaren.sdk.network.utils.PoolingByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class Response {

    private static final String TAG = Response.class.getSimpleName();
    private int statusCode;
    private byte[] contentData;
    private InputStream contentStream;
    private int contentLength;
    private String contentEncoding;
    private Map<String, String> headers;
    private long networkTimeMiliSec;
    private NetworkError error;
    private Object result;
    private String contentType;

    /**
     * Passed to a new ByteArrayPool each time getContentData has to read the stream.
     */
    private static int DEFAULT_POOL_SIZE = 4096;

    /**
     * Creates an empty map so addHeader works; the four-argument constructor uses the caller's map
     * instead, and addHeader writes into that map.
     */
    Response() {
        headers = new HashMap<>();
    }

    Response(int statusCode, byte[] data, Map<String, String> headers, long networkTimeMilis) {
        this.statusCode = statusCode;
        this.contentData = data;
        this.headers = headers;
        this.networkTimeMiliSec = networkTimeMilis;
    }

    void setContent(InputStream inputStream) {
        this.contentStream = inputStream;
    }

    void setContentLength(int length) {
        this.contentLength = length;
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

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    InputStream getContentStream() {
        return contentStream;
    }

    /**
     * The first call drains and caches the stream; later calls return the cached array. With
     * neither data nor a stream it returns null.
     */
    byte[] getContentData() throws NetworkError {
        if (contentData == null) {
            contentData = getContentStreamData(new ByteArrayPool(DEFAULT_POOL_SIZE));
        }
        return contentData;
    }

    /**
     * Copies the stream in chunks through a buffer requested from the pool with size 1024, into an
     * output stream sized from contentLength. The finally block closes the stream and nulls it, so
     * a second call returns null.
     */
    byte[] getContentStreamData(ByteArrayPool byteArrayPool) throws NetworkError {

        if (byteArrayPool == null || contentStream == null) {
            return null;
        }
        PoolingByteArrayOutputStream bytes = new PoolingByteArrayOutputStream(byteArrayPool, contentLength);
        byte[] buffer = null;
        try {
            buffer = byteArrayPool.getBuf(1024);
            int count;
            while ((count = contentStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            PMTLog.e(TAG, "Error while trying to read content stream");
            throw new NetworkError("Error while trying to read content stream", e);
        } finally {
            try {
                contentStream.close();
                contentStream = null;
                byteArrayPool.returnBuf(buffer);
                bytes.close();
            } catch (IOException e) {
                PMTLog.e(TAG, "Error occurred on close and release stream and buffers");
                // This throw replaces the array being returned, so a failure to close fails the
                // whole read even after every byte was copied.
                throw new NetworkError("Error occurred on close and release stream and buffers", e);
            }
        }
    }

    /**
     * Setting a result clears any error, and setError clears the result, so at most one of the two
     * is non-null. A fresh Response with neither set counts as a success.
     */
    void setResult(Object result) {
        this.result = result;
        this.error = null;
    }

    Object getResult() {
        return result;
    }

    void setError(NetworkError error) {
        this.error = error;
        this.result = null;
    }

    NetworkError getError() {
        return error;
    }

    boolean isSuccess() {
        return error == null;
    }

    /**
     * "application/json; charset=utf-8" splits on ";" into "application/json" and "
     * charset=utf-8"; the second part trims and splits on "=" into "charset" and "utf-8", so
     * "utf-8" is returned. The header key and the "charset" name must match exactly, case
     * included.
     */
    String getCharset(String defaultCharset) {

        String contentType = null;
        if (headers != null) {
            contentType = headers.get("Content-Type");

            if (contentType != null) {
                String[] params = contentType.split(";");
                for (int i = 1; i < params.length; i++) {
                    String[] pair = params[i].trim().split("=");
                    if (pair.length == 2) {
                        if (pair[0].equals("charset")) {
                            return pair[1];
                        }
                    }
                }
            }
        }

        return defaultCharset;
    }
}
