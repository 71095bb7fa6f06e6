/*
 * Suspending call to the refresh-check endpoint that posts the bill and user ids and returns the
 * reply map.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import cn.valrorio.core.services.httpManager

internal suspend fun refreshCarCheck(billId: Long, userId: Long): Map<String, Any?> {
    return httpManager.post(
        url = "wholesale/check/refreshCar",
        data = mapOf("billId" to billId, "userId" to userId)
    )
}
