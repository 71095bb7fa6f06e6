/*
 * Holds a person's name, user id and portrait, and copies them into a string-keyed map to pass
 * along a route.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

/** 投资数据结构。 */
data class InvestmentPerson(
    val name: String = "",
    val userId: Long = 0,
    val portrait: String = ""
) {
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "name" to name,
            "userId" to userId,
            "portrait" to portrait
        )
    }
}
