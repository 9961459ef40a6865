package com.jalvaren.sdk.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends a request over HttpURLConnection and wraps the answer, of any status, in a Response whose
 * body is left as an unread stream. Timeouts and connection failures are thrown as they come
 * (SocketTimeoutException, ConnectException), so BasicNetwork decides on retries.
 */
final class HttpUrlStack {

    HttpUrlStack() {
    }

    Response performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        int timeoutMs = request.getTimeoutMs();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestMethod(request.getMethod());

        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        byte[] body = request.getBody();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getBodyContentType());
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }

        int statusCode = connection.getResponseCode();
        if (statusCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }

        Response response = new Response();
        response.setStatusCode(statusCode);
        InputStream content;
        try {
            content = connection.getInputStream();
        } catch (IOException e) {
            // Non-2xx answers keep their body in the error stream.
            content = connection.getErrorStream();
        }
        response.setContent(content);
        response.setContentLength(connection.getContentLength());
        response.setContentEncoding(connection.getContentEncoding());
        response.setContentType(connection.getContentType());
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The status line comes under a null key.
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                response.addHeader(header.getKey(), header.getValue().get(0));
            }
        }
        return response;
    }
}
