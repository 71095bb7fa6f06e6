/*
 * Posts a request to delete one autobook item, identified by its id together with the user and
 * book ids.
 */
package cn.valrorio.book.pages.book.manage.autobook.add

import cn.valrorio.core.services.httpManager

suspend fun deleteItemResponse(
    delId: String,
    userId: Long,
    bookId: Long
): Map<String, Any?> {
    // The response map is returned unchanged with no checks here, so callers must read it
    // themselves.
    return httpManager.post(
        "autobook/delItem", mapOf(
            "id" to delId,
            "userId" to userId,
            "bookId" to bookId
        )
    )
}
