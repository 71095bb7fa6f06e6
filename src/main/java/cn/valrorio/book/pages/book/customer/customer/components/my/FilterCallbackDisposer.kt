/*
 * Ends a filter event subscription when its Compose effect leaves. Dispose removes the stored
 * subscription id from the filter callback key through EventUtil.off.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class FilterCallbackDisposer(
    private val filterCallbackKey: String,
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(filterCallbackKey, subscriptionId)
    }
}
