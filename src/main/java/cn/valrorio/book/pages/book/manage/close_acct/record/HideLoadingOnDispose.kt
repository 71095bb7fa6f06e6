/*
 * Effect cleanup that calls Uni.hideLoading when the owning disposable effect is disposed.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

private class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
