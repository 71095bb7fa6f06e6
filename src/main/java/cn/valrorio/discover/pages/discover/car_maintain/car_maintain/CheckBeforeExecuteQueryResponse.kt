/*
 * Posts the current user's id and the package id from pkgId to carMaintain/check, suspending until
 * the reply arrives. It returns the response map unchanged.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun checkBeforeExecuteQueryResponse(qPro: MutableState<Boolean>, pkg: MutableState<MaintainPkg>): Map<String, Any?> {
    val postData = mapOf<String, Any?>(
        "userId" to userService.user.userId,
        "bookId" to pkgId(qPro, pkg)
    )
    return httpManager.post("carMaintain/check", postData)
}
