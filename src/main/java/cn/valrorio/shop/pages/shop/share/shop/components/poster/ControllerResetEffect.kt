/*
 * When the hosting Compose effect is disposed, replaces the controller's three callbacks with
 * no-op lambdas so old closures stop running.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.runtime.DisposableEffectResult

internal class ControllerResetEffect(
    private val controller: ShareShopPosterController
) : DisposableEffectResult {
    override fun dispose() {
        controller.reload = {}
        controller.refreshFromState = {}
        controller.toShare = {}
    }
}
