// Stand-in for the OPPO/HeyTap Push SDK's manager (not served by the registry), reached by reflection
// from OppoPushProvider. Answers as on a device without the HeyTap push service: registering fails
// with a non-zero code and no register id.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {

    /** Any code other than 0 is a failure; this one stands for "no push service on the device". */
    private static final int CODE_NO_SERVICE = -1;

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        if (callback != null) {
            callback.onRegister(CODE_NO_SERVICE, "");
        }
    }
}
