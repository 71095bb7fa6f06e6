/*
 * Hides the shared loading indicator through Uni.hideLoading when Compose disposes the effect
 * returning this.
 */
package cn.valrorio.shop.pages.shop.manage.markets.invite

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

private class InviteDisposeResult : DisposableEffectResult {

    override fun dispose() {
        Uni.hideLoading()
    }
}
