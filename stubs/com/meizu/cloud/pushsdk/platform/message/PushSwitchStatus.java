// Stand-in for the Meizu Push SDK's push switch status, which also carries the push id.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {

    private final String pushId;

    public PushSwitchStatus(String pushId) {
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }
}
