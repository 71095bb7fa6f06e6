// Stand-in for ByteDance AppLog, the ad-attribution analytics SDK (not served by the registry): it
// keeps the settings and the user id it is given and reports nothing anywhere.
package com.bytedance.applog;

import android.content.Context;

public class AppLog {

    private static boolean enableLog;
    private static InitConfig config;
    private static String userUniqueId;

    private AppLog() {
    }

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
    }

    /** null clears the id. */
    public static void setUserUniqueID(String id) {
        userUniqueId = id;
    }
}
