// Stand-in for the Weex host's engine: only the base class of modules that free resources on destroy.
// The host sets mWXSDKInstance before it calls a module's @JSMethod methods.
package com.taobao.weex;

public class WXSDKEngine {

    private WXSDKEngine() {
    }

    public abstract static class DestroyableModule {

        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
