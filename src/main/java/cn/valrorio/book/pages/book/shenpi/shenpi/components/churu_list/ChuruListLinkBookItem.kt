/*
 * Holds a linked book's id, name and user id, with empty defaults, and converts them to a route
 * map.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

internal data class ChuruListLinkBookItem(
    val bookId: Long = 0L,
    val name: String = "",
    val userId: Long = 0L,
) {
    fun toRouteMap(): Map<String, Any> = mapOf(
        "bookId" to bookId,
        "name" to name,
        "userId" to userId,
    )
}
