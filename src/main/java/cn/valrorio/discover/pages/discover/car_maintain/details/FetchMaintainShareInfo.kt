/*
 * Posts the current user's id and the id of the report held in state to the car-maintain
 * share-info endpoint.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.httpManager

internal suspend fun fetchMaintainShareInfo(
    reportState: MutableState<MaintainReport>,
): Map<String, Any?> {
    val userId = getUserService().user.userId
    // This differs from fetchMaintainRecordShareInfo only in the endpoint and in taking the id
    // from state rather than from a parameter.
    return httpManager.post(
        "carMaintain/get/shareInfo",
        mapOf("userId" to userId, "id" to reportState.value.id)
    )
}
