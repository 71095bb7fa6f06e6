/*
 * Describes a book and the caller's role in it, and flattens that into a map.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

internal data class InvestmentBook(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val bookDetails: Boolean = true,
    val bookName: String = ""
) {
    /**
     * Keys equal the property names, and values keep their Long, String and Boolean types.
     */
    fun toRouteMap() = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "bookDetails" to bookDetails,
        "bookName" to bookName
    )
}
