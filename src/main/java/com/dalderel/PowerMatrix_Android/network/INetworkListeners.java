package com.dalderel.PowerMatrix_Android.network;

public interface INetworkListeners {
    /**
     * Error handed to ErrorListener; the only implementation shown is NetworkError, which is also
     * an Exception.
     */
    public interface INetworkError {

        // Returns the status code of the response that caused the error.
        public int getStatusCode();

        // Returns a textual description of the error.
        public String getMessage();

        // Returns a localized description of the error.
        public String getLocalizedMessage();

        public Throwable getCause();

        /**
         * Milliseconds from when a dispatcher began waiting for the request until the error was
         * caught; stays 0 if never set.
         */
        public long getNetworkTimeMs();
    }

    /**
     * Callback interface for delivering parsed responses.
     */
    public interface ResponseListener<T> {
        /**
         * Called when a response is received.
         */
        public void onResponse(T response);
    }

    /**
     * Callback interface for delivering error responses.
     */
    public interface ErrorListener {
        /**
         * Called when an error has occurred.
         */
        public void onErrorResponse(INetworkError error);
    }
}
