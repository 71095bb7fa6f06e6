/*
 * Posts the user id and book id to the personal auth endpoint and returns the response map.
 */
package cn.valrorio.book.pages.book.contract.setting.info.personal_result

import androidx.compose.runtime.MutableLongState

import cn.valrorio.core.services.getHttpManager

private suspend fun fetchPersonalAuthResponse(
    userId: Long,
    bookId: MutableLongState
): Map<String, Any> {
    // Reads the shared state's current book id when the call is made.
    return getHttpManager().post(
        "contract/get/personalAuthInfo",
        mapOf(
            "userId" to userId,
            "bookId" to bookId.longValue
        )
    )
}
