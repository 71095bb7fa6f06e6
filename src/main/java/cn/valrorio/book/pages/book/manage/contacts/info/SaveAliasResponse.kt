/*
 * Saves a contact's alias in an account book by POST; the book id and target user id are read from
 * the current values of the two Compose states.
 */
package cn.valrorio.book.pages.book.manage.contacts.info

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

internal suspend fun saveAliasResponse(
    runtimeUserId: Long,
    normalized: String,
    book: MutableState<ContactBookInfo>,
    info: MutableState<ContactInfoData>
): Map<String, Any?> = httpManager.post(
    "/accountBook/modify/contact/alias",
    mapOf(
        "userId" to runtimeUserId,
        "bookId" to book.value.bookId,
        "targetId" to info.value.userId,
        "alias" to normalized
    )
)
