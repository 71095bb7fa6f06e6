/*
 * Removes one listener from the "customerSold-loading" event, identified by its subscription id,
 * when a Compose disposable effect ends.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class CustomerSuccessLoadingDisposable(
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("customerSold-loading", subscriptionId)
    }
}
