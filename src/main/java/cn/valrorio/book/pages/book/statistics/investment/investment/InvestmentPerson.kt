/*
 * Holds one person's id, name and portrait, defaulting to zero and empty strings.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

internal data class InvestmentPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
) {
    /**
     * The map keys repeat the property names exactly.
     */
    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "userId" to userId,
            "name" to name,
            "portrait" to portrait,
        )
    }
}
