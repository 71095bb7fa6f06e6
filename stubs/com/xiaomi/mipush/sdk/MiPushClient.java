// Stand-in for the Xiaomi MiPush SDK's client (not served by the registry), reached by reflection
// from XiaomiPushProvider. Answers as on a device without the MiPush service: registering gives no
// reg id.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static String getRegId(Context context) {
        return null;
    }
}
