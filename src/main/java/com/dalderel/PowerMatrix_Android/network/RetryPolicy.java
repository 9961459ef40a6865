package com.dalderel.PowerMatrix_Android.network;

/**
 * Per-request timeout and resend budget: each attempt waits up to the timeout, and a timed-out
 * request is sent once more before the error goes to the caller.
 */
final class RetryPolicy {

    private static final int DEFAULT_TIMEOUT_MS = 2500;
    private static final int DEFAULT_MAX_RETRIES = 1;

    private int currentTimeoutMs;
    private int currentRetryCount;

    RetryPolicy() {
        this.currentTimeoutMs = DEFAULT_TIMEOUT_MS;
        this.currentRetryCount = 0;
    }

    int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    int getCurrentRetryCount() {
        return currentRetryCount;
    }

    /**
     * Returning means the caller may resend; once the retries are used up the error is thrown.
     */
    void retry(NetworkError error) throws NetworkError {
        currentRetryCount++;
        if (currentRetryCount > DEFAULT_MAX_RETRIES) {
            throw error;
        }
    }
}
