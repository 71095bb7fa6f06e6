/*
 * Ends an event subscription when a Compose DisposableEffect leaves composition, by passing the
 * stored event key and subscription id to EventUtil.off.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class EventSubscriptionDisposable(
    private val eventKey: String,
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(eventKey, subscriptionId)
    }
}
