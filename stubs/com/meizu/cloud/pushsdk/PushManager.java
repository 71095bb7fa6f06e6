// Stand-in for the Meizu Push SDK's manager (not served by the registry), reached by reflection from
// MeizuPushProvider. Answers as on a device without the Meizu push service: registering gives no
// push id.
package com.meizu.cloud.pushsdk;

import android.content.Context;

public class PushManager {

    private PushManager() {
    }

    public static void register(Context context, String appId, String appKey) {
    }

    public static String getPushId(Context context) {
        return null;
    }
}
