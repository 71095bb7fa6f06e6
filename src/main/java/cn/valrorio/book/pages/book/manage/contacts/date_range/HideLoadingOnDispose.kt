/*
 * Hides the global loading indicator when a Compose disposable effect leaves composition.
 */
package cn.valrorio.book.pages.book.manage.contacts.date_range

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

private class HideLoadingOnDispose : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
