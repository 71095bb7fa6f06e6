/*
 * Holds a user's id, name and portrait, each defaulting to zero or empty.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi

data class ShenpiWaitingPerson(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = ""
) {
    /**
     * Keys match the property names, giving a parameter map for navigation.
     */
    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "userId" to userId,
            "name" to name,
            "portrait" to portrait
        )
    }
}
