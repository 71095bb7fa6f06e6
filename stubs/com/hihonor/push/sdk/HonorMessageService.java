// Stand-in for the Honor Push SDK's message service (the SDK is not served by the registry).
// A plain Service: the push host would call onNewToken / onMessageReceived on the app's subclass.
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HonorMessageService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(HonorPushDataMsg message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
