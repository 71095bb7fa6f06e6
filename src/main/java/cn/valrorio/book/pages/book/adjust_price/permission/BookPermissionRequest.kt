/*
 * Posts a contact's userId with a book id to the book permission endpoint and returns the raw
 * response.
 */
package cn.valrorio.book.pages.book.adjust_price.permission

import cn.valrorio.core.services.httpManager

suspend fun requestBookPermission(item: AdjustPricePermissionContact, currentBookId: Long): Any? {
    return httpManager.post(
        "adjustPrice/book/permission/set",
        mapOf(
            "userId" to item.userId,
            "bookId" to currentBookId,
        )
    )
}
