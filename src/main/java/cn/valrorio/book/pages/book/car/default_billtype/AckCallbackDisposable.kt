package cn.valrorio.book.pages.book.car.default_billtype

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Unregisters the ack callback when the effect leaves the composition.
class AckCallbackDisposable(
    private val ackEventIdDelegate: MutableState<String>,
    private val ackSubscriptionIdDelegate: MutableState<String>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves the composition, so the callback never outlives the screen that
     * registered it.
     */
    override fun dispose() {
        unregisterAckCallback(ackEventIdDelegate, ackSubscriptionIdDelegate)
    }
}
