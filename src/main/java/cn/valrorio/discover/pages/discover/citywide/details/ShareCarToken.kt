/*
 * Posts the user and car ids to the citywide share-token endpoint, suspending until the response
 * map arrives.
 */
package cn.valrorio.discover.pages.discover.citywide.details

import cn.valrorio.core.services.httpManager

internal suspend fun fetchShareCarToken(
    userId: Long,
    carId: Long,
): Map<String, Any?> {
    // The car id goes under the key "id", not "carId".
    val requestData = mapOf("userId" to userId, "id" to carId)
    return httpManager.post<Map<String, Any?>>("other/get/share/citywideToken/v2", requestData)
}
