// Stand-in for the Honor Push SDK's client (not served by the registry), reached by reflection from
// HonorPushProvider. Answers as on a device without the Honor push service: no token.
package com.hihonor.push.sdk;

import android.content.Context;

public class HonorPushClient {

    private static final HonorPushClient INSTANCE = new HonorPushClient();

    private boolean initialized;

    private HonorPushClient() {
    }

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean autoInit) {
        initialized = true;
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        callback.onFailure(-1, initialized
                ? "Honor push service not available on this device"
                : "HonorPushClient not initialized");
    }
}
