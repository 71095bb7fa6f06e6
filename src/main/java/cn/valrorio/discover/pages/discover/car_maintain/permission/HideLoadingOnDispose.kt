/*
 * Calls Uni.hideLoading when the Compose disposable effect that returned this result is disposed.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class HideLoadingOnDispose : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves the composition or its keys change.
     */
    override fun dispose() {
        Uni.hideLoading()
    }
}
