/*
 * Forwards a decision on a pending order to the citywide service, prefixing the given status text
 * before sending it with the reason.
 */
package cn.valrorio.discover.pages.discover.citywide.order

import cn.valrorio.discover.services.CitywideActionResult
import cn.valrorio.discover.services.citywideService

internal suspend fun handlePendingOrderResult(
    userId: Long,
    orderId: Long,
    status: String,
    reason: String,
): CitywideActionResult = citywideService.handlePendingOrder(userId, orderId, "已$status", reason)
