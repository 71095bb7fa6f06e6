/*
 * Fetches one order from the citywide service, passing a fixed status string alongside the user
 * and order ids.
 */
package cn.valrorio.discover.pages.discover.citywide.colleague

import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.services.citywideService

internal suspend fun loadOrder(
    userId: Long,
    orderModel: Map<String, Any?>,
): Map<String, Any?>? {
    // This reads the key "id", while the delete action reads "orderId".
    val orderId = orderModel.cwLong("id")
    return citywideService.getOrder(userId, orderId, "待处理")
}
