/*
 * Book id, name and role, with toRouteMap giving a map of these three fields under their property
 * names.
 */
package cn.valrorio.book.pages.book.statistics.investment.record

data class RecordInvestmentBook(
    val bookId: Long = 0L,
    val bookName: String = "",
    val bookRole: String = "",
) {
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "bookId" to bookId,
            "bookName" to bookName,
            "bookRole" to bookRole,
        )
    }
}
