/*
 * Unsubscribes one listener, identified by its subscription id, from the "car-cost.local-updated"
 * event when a Compose disposable effect ends.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class CarCostUpdateDisposable(
    private val subscriptionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("car-cost.local-updated", subscriptionId)
    }
}
