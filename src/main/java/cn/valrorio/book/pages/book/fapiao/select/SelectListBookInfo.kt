/*
 * Plain holder for a book id and two flags, each with a default.
 */
package cn.valrorio.book.pages.book.fapiao.select

data class SelectListBookInfo(
    val bookId: Long = 0L,
    val printFp: Boolean = false,
    val cancelFp: Boolean = false
) {
    /**
     * Keys match the property names, so a reader of the map must use the same three strings.
     */
    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "bookId" to bookId,
            "printFp" to printFp,
            "cancelFp" to cancelFp
        )
    }
}
