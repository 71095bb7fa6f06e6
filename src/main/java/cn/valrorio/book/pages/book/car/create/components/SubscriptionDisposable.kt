package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

// Unsubscribes from the event when the effect leaves the composition.
class SubscriptionDisposable(
    private val eventKey: String,
    private val subscriptionId: String,
) : DisposableEffectResult{
    /**
     * Must use the same key and id as the matching subscription, or the listener stays registered.
     */
    override fun dispose() {
        EventUtil.off(eventKey, subscriptionId)
    }
}
