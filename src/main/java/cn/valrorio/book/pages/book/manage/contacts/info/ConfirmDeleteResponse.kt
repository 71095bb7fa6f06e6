/*
 * Sends a POST that removes one contact from the account book held in book, naming the target by
 * both id and phone, and returns the reply map.
 */
package cn.valrorio.book.pages.book.manage.contacts.info

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

internal suspend fun confirmDeleteResponse(
    runtimeUserId: Long,
    targetId: Long,
    targetPhone: String,
    book: MutableState<ContactBookInfo>
): Map<String, Any?> = httpManager.post(
    "accountBook/delete/contact?",
    mapOf(
        "userId" to runtimeUserId,
        "bookId" to book.value.bookId,
        "targetId" to targetId,
        "targetPhone" to targetPhone
    )
)
