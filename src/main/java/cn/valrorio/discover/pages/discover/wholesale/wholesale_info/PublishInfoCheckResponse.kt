/*
 * Suspending pre-publish check that posts the user and bill ids and returns the server's reply
 * map.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import cn.valrorio.core.services.httpManager

internal suspend fun publishInfoCheck(userId: Long, billId: Long): Map<String, Any?> {
    return httpManager.post(
        url = "wholesale/check/car",
        data = mapOf("userId" to userId, "billId" to billId)
    )
}
