// Stand-in for the vivo Push SDK's client (not served by the registry), reached by reflection from
// VivoPushProvider. Answers as on a device without the vivo push service: turning push on fails
// (a non-zero state) and there is no reg id.
package com.vivo.push;

import android.content.Context;

public class PushClient {

    /** Any state other than 0 is a failure; this one stands for "no push service on the device". */
    private static final int STATE_NO_SERVICE = 101;

    private static PushClient instance;

    private PushClient() {
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        return instance;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
        if (listener != null) {
            listener.onStateChanged(STATE_NO_SERVICE);
        }
    }

    public String getRegId() {
        return null;
    }
}
