/*
 * Requests a contract authorization URL from contract/get/authUrl for the shown corp under bookId.
 * It sends userService.user.phone as "account", the corp's registerNumber and name as text, and
 * checkVaild set to true.
 */
package cn.valrorio.user.pages.user.corp.corp

import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.user.pages.user.asTextValue

internal suspend fun openContractAuthResponse(
    userId: Long,
    bookId: Long,
    corpDelegate: MutableState<Map<String, Any?>>
): Map<String, Any?> {
    return httpManager.post(
        "contract/get/authUrl", mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "account" to userService.user.phone,
            "num" to corpDelegate.value["registerNumber"].asTextValue(),
            "name" to corpDelegate.value["name"].asTextValue(),
            "checkVaild" to true
        )
    )
}
