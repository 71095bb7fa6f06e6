/*
 * When the composition disposes it, replaces the controller's reload and share callbacks with
 * empty lambdas.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.muti

import androidx.compose.runtime.DisposableEffectResult

class ShareShopMutiDisposeEffect constructor(private val controller: ShareShopMutiController): DisposableEffectResult{
    override fun dispose() {
        controller.setReload {  }
        controller.setToShare {  }
    }
}
