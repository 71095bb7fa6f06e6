/*
 * Fetches one order for the user with a fixed status string and returns the service's map, or
 * null.
 */
package cn.valrorio.discover.pages.discover.citywide.order

import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.services.citywideService

internal suspend fun loadOrder(
    userId: Long,
    orderModel: Map<String, Any?>,
): Map<String, Any?>? {
    // Reads the "id" key, not the "orderId" key that deleteOrderResult uses.
    val orderId = orderModel.cwLong("id")
    return citywideService.getOrder(userId, orderId, "已完成")
}
