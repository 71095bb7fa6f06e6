/*
 * Sends the same user and package ids as the plain check, plus the given VIN, to
 * carMaintain/check/vin. It suspends and returns the server's response map as is.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun checkDuplicateBeforeQueryResponse(currentVin: String, qPro: MutableState<Boolean>, pkg: MutableState<MaintainPkg>): Map<String, Any?> {
    val postData = mapOf<String, Any?>(
        "userId" to userService.user.userId,
        "bookId" to pkgId(qPro, pkg),
        "vin" to currentVin
    )
    return httpManager.post("carMaintain/check/vin", postData)
}
