// Stand-in for the Kuaishou open SDK's API (the SDK is not served by the registry). It answers as when
// the Kuaishou app is not installed: no request is supported or sent, and no result intent comes back.
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;

import java.util.UUID;

public class KwaiOpenAPI implements IKwaiOpenAPI {

    private final String sessionId = UUID.randomUUID().toString();
    private String appId;
    private OpenSdkConfig config;

    public KwaiOpenAPI(Context context) {
    }

    public void updateKwaiAppId(String appId) {
        this.appId = appId;
    }

    public void setOpenSdkConfig(OpenSdkConfig config) {
        this.config = config;
    }

    @Override
    public String getOpenAPISessionId() {
        return sessionId;
    }

    @Override
    public boolean isAppSupportUri(Context context, BaseReq request) {
        return false;
    }

    @Override
    public boolean sendReq(BaseReq request, Activity activity) {
        return false;
    }

    @Override
    public void handleIntent(Intent intent) {
    }
}
