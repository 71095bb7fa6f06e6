// Stand-in for the uni-app host's application hook (not served by the registry): the host calls
// onCreate of each plug-in's hook when the application starts.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {

    void onCreate(Application application);
}
