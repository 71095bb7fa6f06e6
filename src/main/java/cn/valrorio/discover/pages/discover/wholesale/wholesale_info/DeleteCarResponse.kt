/*
 * Suspending call that asks the server to delete one car for a user and returns the response map.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import cn.valrorio.core.services.httpManager

internal suspend fun deleteCarResponse(carId: Long, userId: Long): Map<String, Any?> {
    return httpManager.post(
        url = "wholesale/delete/car",
        data = mapOf("id" to carId, "userId" to userId)
    )
}
