/*
 * Effect cleanup that only hides the loading indicator when the effect leaves composition.
 */
package cn.valrorio.shop.pages.shop.manage.number

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

internal class NumberHideLoadingDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
