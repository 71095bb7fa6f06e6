// Stand-in for the Xiaomi MiPush SDK's receiver base class (the SDK is not served by the registry).
// A plain BroadcastReceiver: the push host would decode its broadcasts and call these callbacks on
// the app's subclass; without a MiPush service nothing arrives, so onReceive has nothing to decode.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
