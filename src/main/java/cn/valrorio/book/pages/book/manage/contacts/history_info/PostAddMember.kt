/*
 * Builds the join payload from the current contact and book states, using the book's id, and posts
 * it to the add-member endpoint. It returns the response map unchanged, and the caller must run it
 * from a coroutine.
 */
package cn.valrorio.book.pages.book.manage.contacts.history_info

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun postAddMember(
    info: MutableState<HistoryInfoContactInfo>,
    book: MutableState<HistoryInfoBookInfo>,
): Map<String, Any?> {
    val payload = info.value.toJoinPayload(book.value.bookId)
    return httpManager.post(
        url = "accountBook/addMember?",
        data = payload,
    )
}
