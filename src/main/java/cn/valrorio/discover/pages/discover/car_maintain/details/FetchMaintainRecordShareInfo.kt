/*
 * Posts the current user's id and the given maintenance record id to the record share-info
 * endpoint, and returns the response map.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.httpManager

suspend fun fetchMaintainRecordShareInfo(
    maintainRecordId: Long,
): Map<String, Any?> {
    val userId = getUserService().user.userId
    return httpManager.post(
        "maintainRecord/get/shareInfo",
        mapOf("userId" to userId, "id" to maintainRecordId)
    )
}
