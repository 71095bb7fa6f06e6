/*
 * Cleanup for a Compose effect: on disposal, it removes the bookset.create.selectedBooks
 * subscription by its ID and hides the loading indicator.
 */
package cn.valrorio.finance.pages.bookset.manage.create

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

class SelectedBooksDisposable(private val selectedBooksSubscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("bookset.create.selectedBooks", selectedBooksSubscriptionId)
        Uni.hideLoading()
    }
}
