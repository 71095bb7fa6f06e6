/*
 * Posts the current user's id and the book id to contract/get/corpAuthInfo and returns the
 * response map.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun corpAuthInfoResponse(
    book: MutableState<SettingBookContext>
): Map<String, Any> {
    // book.value is read once while the request map is built, so a later state change does not
    // affect this request; select is always sent as true.
    return httpManager.post(
        "contract/get/corpAuthInfo",
        mapOf(
            "userId" to userService.user.userId,
            "bookId" to book.value.bookId,
            "select" to true
        )
    )
}
