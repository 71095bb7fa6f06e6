/*
 * Compose effect cleanup that calls Uni.hideLoading, then Uni.hideKeyboard, when the effect is
 * disposed.
 */
package cn.valrorio.shop.pages.shop.manage.board

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class BoardPageDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        Uni.hideKeyboard()
    }
}
