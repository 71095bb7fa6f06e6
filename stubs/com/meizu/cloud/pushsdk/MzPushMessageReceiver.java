// Stand-in for the Meizu Push SDK's receiver base class (the SDK is not served by the registry).
// A plain BroadcastReceiver: the push host would decode its broadcasts and call these callbacks on
// the app's subclass; without a Meizu push service nothing arrives, so onReceive has nothing to decode.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onRegisterStatus(Context context, RegisterStatus status) {
    }

    public void onPushStatus(Context context, PushSwitchStatus status) {
    }

    public void onMessage(Context context, String message, String platformExtra) {
    }

    public void onNotificationArrived(Context context, MzPushMessage message) {
    }

    public void onNotificationClicked(Context context, MzPushMessage message) {
    }
}
