/*
 * Acts as a DisposableEffect result that unregisters the car-system event listener by its id and
 * hides any loading indicator.
 */
package cn.valrorio.discover.pages.discover.vin_error

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

private class VinErrorListenerDisposable(
    private val listenerId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("error.carSystem", listenerId)
        Uni.hideLoading()
    }
}
