package com.selsaria.viewerplus.core.networking;

/**
 * Result of an asynchronous MyHttpRequest. onBeforeFinish runs before the result is delivered and
 * onRequestFinish after it; both do nothing unless overridden.
 */
public abstract class MyHttpRequestCallback {

    /**
     * Called with any HTTP status; the response is never null here.
     */
    public abstract void onRequestSuccess(MyHttpResponse response);

    /**
     * Called when no response was received (the response is null).
     */
    public abstract void onRequestError(MyHttpResponse response);

    public void onRequestFinish(MyHttpResponse response) {
    }

    public void onBeforeFinish(MyHttpResponse response) {
    }
}
