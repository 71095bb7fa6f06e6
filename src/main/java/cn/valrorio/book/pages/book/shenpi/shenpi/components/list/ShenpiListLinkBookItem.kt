/*
 * Holds a book reference that can be turned into a map of route arguments.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

data class ShenpiListLinkBookItem(
    val bookId: Long = 0L,
    val name: String = "",
    val userId: Long = 0L,
) {
    /**
     * The map keys match the property names. The Long and String values are kept as Any.
     */
    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "bookId" to bookId,
            "name" to name,
            "userId" to userId,
        )
    }
}
