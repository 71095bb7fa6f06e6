/*
 * Adapts applyUpdate into an (Any?) -> Unit callback, forwarding the captured BillService and
 * refreshVersion along with each received value.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.MutableIntState
import cn.valrorio.book.services.BillService

internal class SubscriptionIdCallback(
    private val billService: BillService,
    private val refreshVersion: MutableIntState,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        return applyUpdate(billService, refreshVersion, value)
    }
}
