/*
 * Suspending call to the car refresh endpoint, posting the bill and user ids and returning the
 * server's reply map.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import cn.valrorio.core.services.httpManager

internal suspend fun refreshCarResponse(billId: Long, userId: Long): Map<String, Any?> {
    return httpManager.post(
        url = "wholesale/refresh/car",
        data = mapOf("billId" to billId, "userId" to userId)
    )
}
