/*
 * Describes the person a follow record belongs to and turns it into a route argument map.
 */
package cn.valrorio.book.pages.book.car.customer.records

internal data class RecordsFollowPerson(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
) {
    fun toRouteMap(): Map<String, Any> =
        mapOf(
            "userId" to userId,
            "name" to name,
            "portrait" to portrait,
        )
}
