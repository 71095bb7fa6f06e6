// Stand-in for the uni-app UTS runtime's Android bridge (uni-app is not served by the registry): it
// gives UTS plug-ins' native code the application context, which the stand-in reads from the process
// (the host that would hand it over is not here).
package io.dcloud.uts

import android.content.Context

object UTSAndroid {
    @JvmStatic
    fun getAppContext(): Context? =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
}
