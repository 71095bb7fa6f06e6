// Stand-in for the Kuaishou open SDK's API interface (the SDK is not served by the registry).
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kwai.opensdk.sdk.model.base.BaseReq;

public interface IKwaiOpenAPI {

    String getOpenAPISessionId();

    boolean isAppSupportUri(Context context, BaseReq request);

    boolean sendReq(BaseReq request, Activity activity);

    void handleIntent(Intent intent);
}
