/*
 * Disposal result that Compose runs when the effect leaves composition.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

import androidx.compose.runtime.DisposableEffectResult

class ShareShopLinkDisposeEffect(
    private val controller: ShareShopLinkController
) : DisposableEffectResult {
    override fun dispose() {
        // Both callbacks are swapped for no-op objects, so later calls through the controller do
        // nothing.
        controller.reload = ShareShopLinkReloadReset;
        controller.toShare = ShareShopLinkToShareReset;
    }

}
