/*
 * Holds a person's id, name and portrait, defaulting to 0L and empty strings, and exposes them as
 * a route map.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

internal data class ChuruListPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
) {
    fun toRouteMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "name" to name,
        "portrait" to portrait,
    )
}
