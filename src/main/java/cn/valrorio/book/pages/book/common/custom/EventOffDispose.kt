package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

/**
 * The subscription id must be the same one passed when subscribing, or off may leave the handler
 * registered.
 */
internal fun eventOffDispose(subscription: String): DisposableEffectResult = EventOffDispose(
    subscription = subscription,
)

// Unsubscribes from the "custom.initItems" event when the effect leaves composition.
class EventOffDispose(private val subscription: String) : DisposableEffectResult {
    override fun dispose() {
        // The event name is fixed here, so this only undoes subscriptions to "custom.initItems".
        EventUtil.off("custom.initItems", subscription)
    }
}
