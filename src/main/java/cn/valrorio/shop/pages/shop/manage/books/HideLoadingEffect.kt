/*
 * Hides the shared loading indicator when a Compose disposable effect is disposed, whether it
 * leaves composition or restarts.
 */
package cn.valrorio.shop.pages.shop.manage.books

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class HideLoadingEffect() : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
