package com.dalderel.PowerMatrix_Android.network;

/**
 * Holds what CloudServices fills in for one call; Request is built from it.
 */
public class RequestWrapper {

    public static class RequestData<T> {
        public String method;
        public String url;
        public String body;
        public INetworkListeners.ErrorListener errorListener;
        public INetworkListeners.ResponseListener<T> listener;
        public Class<T> resDataClass;
    }
}
