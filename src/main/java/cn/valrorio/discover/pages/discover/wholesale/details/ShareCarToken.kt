/*
 * Requests a wholesale share token by posting the user id and car id, and returns the response as
 * a map.
 */
package cn.valrorio.discover.pages.discover.wholesale.details

import cn.valrorio.core.services.httpManager

suspend fun fetchShareCarToken(userId: Long, carId: Long): Map<String, Any?> =
    httpManager.post(
        "other/get/share/wholesaleToken",
        mapOf(
            "userId" to userId,
            "id" to carId
        )
    )
