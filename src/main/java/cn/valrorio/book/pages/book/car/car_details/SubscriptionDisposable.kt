/*
 * Disposal result that removes two EventUtil listeners, history-result and reset, each by its own
 * subscription id.
 */
package cn.valrorio.book.pages.book.car.car_details

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class SubscriptionDisposable(
    private val historySubscriptionId: String,
    private val subscriptionId: String,
) : DisposableEffectResult {
    /**
     * Compose calls this when the owning effect leaves composition or its keys change.
     */
    override fun dispose() {
        EventUtil.off("book-car-details.history-result", historySubscriptionId)
        EventUtil.off("car-details.reset", subscriptionId)
    }
}
