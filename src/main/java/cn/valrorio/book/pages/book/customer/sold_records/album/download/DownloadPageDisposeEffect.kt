/*
 * Supplies a DisposableEffectResult whose dispose call hides the loading indicator through
 * Uni.hideLoading.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.download

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

private class DownloadPageDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
