package cn.valrorio.book.pages.book.attendance.location.address

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

// Unsubscribes from address update events when the effect is disposed.
class AddressUpdateDisposable(
    private val subscription: String
) : DisposableEffectResult {
    /**
     * The event name must match the one subscribed to, and the subscription token must be the one
     * returned at subscription, or the handler stays registered.
     */
    override fun dispose() {
        EventUtil.off("address.upt", subscription)
    }
}
