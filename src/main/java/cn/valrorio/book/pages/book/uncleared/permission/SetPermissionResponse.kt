/*
 * Sends the contact's userId and the current book id as a POST to book/uncleared/setPermission and
 * returns the response map.
 */
package cn.valrorio.book.pages.book.uncleared.permission

import cn.valrorio.core.services.getHttpManager

suspend fun setPermissionResponse(
    item: UnclearedPermissionContact,
    currentBookId: Long
): Map<String, Any> {
    val map = mapOf<String, Any>(
        "userId" to item.userId,
        "bookId" to currentBookId
    )
    return getHttpManager().post("book/uncleared/setPermission", map)
}
