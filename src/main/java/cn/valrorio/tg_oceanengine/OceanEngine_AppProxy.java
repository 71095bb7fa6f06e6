/*
 * Plugs into application startup through AppHookProxy; onCreate receives the Application and does
 * nothing with it.
 */
package cn.valrorio.tg_oceanengine;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class OceanEngine_AppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
    }
}
