/*
 * User id, name and portrait, with toRouteMap returning these three fields in a map under their
 * property names.
 */
package cn.valrorio.book.pages.book.statistics.investment.record

data class RecordInvestmentBookkeeper(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
) {
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "userId" to userId,
            "name" to name,
            "portrait" to portrait,
        )
    }
}
