/*
 * Hides the loading indicator through Uni.hideLoading when its disposable effect leaves
 * composition.
 */
package cn.valrorio.book.pages.book.manage.contacts.history

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

internal class HistoryDisposableEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
    }
}
