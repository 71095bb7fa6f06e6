// Stand-in for the Weex host's native component base: the host builds the component's view through
// initComponentHostView and passes on activity events.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

public abstract class WXComponent<T extends View> {

    private final WXSDKInstance instance;
    private final WXVContainer<?> parent;
    private final BasicComponentData basicComponentData;

    public WXComponent(WXSDKInstance instance, WXVContainer<?> parent, BasicComponentData basicComponentData) {
        this.instance = instance;
        this.parent = parent;
        this.basicComponentData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    public void onActivityResume() {
    }

    public void onActivityStop() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
