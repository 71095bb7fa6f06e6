/*
 * Posts the contact's user id and the current book id to /memberDoc/get and returns the response
 * as a string-keyed map.
 */
package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.runtime.MutableLongState
import cn.valrorio.core.services.getHttpManager

internal suspend fun fetchMemberDoc(
    info: ContactItemState,
    bookId: MutableLongState,
): Map<String, Any?> {
    val http = getHttpManager()
    return http.post(
        "/memberDoc/get",
        mapOf(
            "userId" to info.userId,
            "bookId" to bookId.longValue
        )
    )
}
