/*
 * Used as a Compose DisposableEffect result so that leaving the effect hides any shown loading
 * indicator.
 */
package cn.valrorio.book.pages.book.car.album.video

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

/**
 * 页面离开时关闭 Loading。
 */
class CashbookCarAlbumVideoHideLoadingDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
