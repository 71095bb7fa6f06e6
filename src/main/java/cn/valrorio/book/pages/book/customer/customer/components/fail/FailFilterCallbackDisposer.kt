/*
 * Unsubscribes a single EventUtil listener, found by its event key and subscription id, when the
 * Compose effect that returned this result is disposed.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class FailFilterCallbackDisposer(
    private val filterCallbackKey: String,
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(filterCallbackKey, subscriptionId)
    }
}
