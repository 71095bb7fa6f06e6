/*
 * Holds a book's id, name and role, each with a default, and toRouteMap copies them into a map
 * under matching keys.
 */
package cn.valrorio.book.pages.book.statistics.investment.stub

internal data class StubInvestmentBook(
    val bookId: Long = 0,
    val bookName: String = "",
    val bookRole: String = "",
) {
    fun toRouteMap(): Map<String, Any> = mapOf(
        "bookId" to bookId,
        "bookName" to bookName,
        "bookRole" to bookRole,
    )
}
