/*
 * Tears down an activity-result launcher when its effect leaves composition, and also empties the
 * state that shares it.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * 组合退出时先清空 Auth 启动器状态，再解注册 [ActivityResultLauncher]。
 */
private class FingerprintDemoDisposableUnregister(
    private val launcher: ActivityResultLauncher<*>,
    private val authLauncherDelegate: MutableState<ActivityResultLauncher<*>?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Emptied first, so code reading this state no longer finds a launcher that is about to be
        // unregistered.
        authLauncherDelegate.value = null
        launcher.unregister()
    }
}
