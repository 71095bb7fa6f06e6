// Stand-in for the Huawei HMS SDK's HmsInstanceId (not served by the registry), reached by reflection
// from HuaweiPushProvider. Answers as on a device without HMS Core: no token.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /** No push service on the device, so no token is handed out (null). */
    public String getToken(String appId, String scope) {
        return null;
    }
}
