package com.m4399.framework.net;

/**
 * Stand-in for the host framework's request listener, called on the main thread.
 */
public interface ILoadPageEventListener {
    void onSuccess();

    void onFailure(Throwable error, int code, String content);
}
