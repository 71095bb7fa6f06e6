/*
 * Holds a book's id, name, role text and manager flag, each with a default, and turns them into a
 * map keyed by property names.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

/**
 * 明细投资账本类
 */
internal data class DetailsInvestmentBook(
    val bookId: Long = 0,
    val bookName: String = "",
    val bookRole: String = "",
    val managerRole: Boolean = false,
) {
    /**
     * Values keep their types: bookId stays a Long and managerRole a Boolean.
     */
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "bookId" to bookId,
            "bookName" to bookName,
            "bookRole" to bookRole,
            "managerRole" to managerRole,
        )
    }
}
