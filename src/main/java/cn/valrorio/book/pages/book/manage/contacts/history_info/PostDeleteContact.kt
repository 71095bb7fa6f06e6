/*
 * Posts a request that removes a contact from a book. It sends the owner's user id, the book id,
 * and the target's user id and phone, all read from the states at call time.
 */
package cn.valrorio.book.pages.book.manage.contacts.history_info

import androidx.compose.runtime.MutableState
import cn.valrorio.core.services.httpManager

internal suspend fun postDeleteContact(
    ownerUserId: Long,
    book: MutableState<HistoryInfoBookInfo>,
    info: MutableState<HistoryInfoContactInfo>,
): Map<String, Any?> {
    // The forever flag is fixed to true here, so callers of this helper cannot ask for any other
    // kind of removal.
    val payload = mapOf(
        "userId" to ownerUserId,
        "bookId" to book.value.bookId,
        "targetId" to info.value.userId,
        "targetPhone" to info.value.phone,
        "forever" to true //永久移除
    )
    return httpManager.post(
        url = "accountBook/delete/contact?",
        data = payload,
    )
}
