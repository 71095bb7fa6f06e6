/*
 * Compose effect result whose dispose calls Uni.hideLoading, so the loading indicator is hidden
 * whenever the owning DisposableEffect is disposed.
 */
package cn.valrorio.book.pages.book.fapiao.details

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class FapiaoDetailsLoadingDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
