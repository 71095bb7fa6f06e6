/*
 * Works out which order id to delete from the delegate state and the passed-in model, then sends
 * the delete request for that user and returns the service's action result unchanged.
 */
package cn.valrorio.discover.pages.discover.citywide.order

import androidx.compose.runtime.MutableState
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.services.CitywideActionResult
import cn.valrorio.discover.services.citywideService

internal suspend fun deleteOrderResult(
    userId: Long,
    orderModel: Map<String, Any?>,
    orderDelegate: MutableState<Map<String, Any?>?>,
): CitywideActionResult {
    // Prefer the loaded order's id, falling back to the one passed in
    val orderId = orderOf(orderDelegate).cwLong("orderId", orderModel.cwLong("orderId"))
    return citywideService.deleteOrder(userId, orderId)
}
