// Stand-in for the Kuaishou open SDK's request base (the SDK is not served by the registry):
// transaction id, session id and the target apps.
package com.kwai.opensdk.sdk.model.base;

public abstract class BaseReq {

    public String transaction;
    public String sessionId;
    private String[] platformArray;

    public void setPlatformArray(String[] platforms) {
        this.platformArray = platforms;
    }
}
