/*
 * When a Compose effect is disposed, it swaps the controller's callbacks for no-op objects, so
 * later calls through the controller do nothing.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import androidx.compose.runtime.DisposableEffectResult

private class ShareShopQrcodeDispose(
    private val controller: ShareShopQrcodeController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.reload = ReloadNoOp
        controller.toShare = ToShareNoOp
    }
}
