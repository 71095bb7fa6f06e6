/*
 * POSTs a user id and book id to fetch that member's document, returning the reply map.
 */
package cn.valrorio.book.pages.book.manage.contacts.info

import cn.valrorio.core.services.httpManager

internal suspend fun memberDocResponse(targetUserId: Long, targetBookId: Long): Map<String, Any?> = httpManager.post(
    "/memberDoc/get",
    mapOf(
        "userId" to targetUserId,
        "bookId" to targetBookId
    )
)
