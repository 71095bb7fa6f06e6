// Stand-in for the Weex host's container component, the parent of other components.
package com.taobao.weex.ui.component;

import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

public abstract class WXVContainer<T extends ViewGroup> extends WXComponent<T> {

    public WXVContainer(WXSDKInstance instance, WXVContainer<?> parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }
}
