/*
 * Forwards a decision on a pending order to the citywide service and returns its result unchanged.
 */
package cn.valrorio.discover.pages.discover.citywide.colleague

import cn.valrorio.discover.services.CitywideActionResult
import cn.valrorio.discover.services.citywideService

internal suspend fun handleOrder(
    userId: Long,
    orderId: Long,
    status: String,
    reason: String,
): CitywideActionResult {
    // The service expects the status prefixed with "已"
    return citywideService.handlePendingOrder(userId, orderId, "已$status", reason)
}
