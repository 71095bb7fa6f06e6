/*
 * Wraps Uni.hideLoading as a Compose effect result, so it runs whenever the effect is disposed.
 */
package cn.valrorio.book.pages.book.manage.linkbookset

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

private class HideLoadingDisposable : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
