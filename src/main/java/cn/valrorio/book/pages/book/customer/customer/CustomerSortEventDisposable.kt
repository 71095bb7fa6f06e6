/*
 * When the Compose effect is disposed, unsubscribes the one sort-event listener identified by its
 * event key and subscription id.
 */
package cn.valrorio.book.pages.book.customer.customer

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class CustomerSortEventDisposable(
    private val sortEventKey: String,
    private val sortSubscription: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(sortEventKey, sortSubscription)
    }
}
