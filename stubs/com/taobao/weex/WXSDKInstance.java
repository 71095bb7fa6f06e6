// Stand-in for the Weex host's page instance (uni-app / Weex is not served by the registry): the
// Android context the page runs in, handed to modules and components.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {

    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
