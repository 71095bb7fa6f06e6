/*
 * Posts the user's id and phone, the book id read once from the long state, a true check flag and
 * a fixed android platform, and returns the response map.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun postResetAuth(bookIdState: MutableLongState): Map<String, Any?> {
    return httpManager.post("contract/get/authUrl", mapOf(
        "userId" to userService.user.userId,
        "bookId" to bookIdState.longValue,
        "account" to userService.user.phone,
        "checkVaild" to true,
        "platform" to "android",
    ))
}
