/*
 * Identifies a person by user id, name and portrait.
 */
package cn.valrorio.book.pages.book.shenpi.select

data class SelectPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = ""
) {
    /**
     * Builds a route argument map keyed by the three field names.
     */
    fun toRouteMap(): Map<String, Any> {
        return mapOf("userId" to userId, "name" to name, "portrait" to portrait)
    }
}
