// Stand-in for Huawei AppGallery Connect's AGConnectInstance (not served by the registry), reached by
// reflection from Entry after privacy consent. There is no AppGallery Connect service to set up here.
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectInstance {

    private AGConnectInstance() {
    }

    public static void initialize(Context context) {
    }
}
