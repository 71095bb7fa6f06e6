// Stand-in for the Honor Push SDK's result callback, implemented by HonorPushProvider through a proxy.
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {

    void onSuccess(T result);

    void onFailure(int errorCode, String errorMessage);
}
