/*
 * Person attached to a follow-up record, which can be flattened into a route-argument map.
 */
package cn.valrorio.book.pages.book.customer.records

data class RecordsFollowPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
) {
    fun toRouteMap() = mapOf(
        "userId" to userId,
        "name" to name,
        "portrait" to portrait,
    )
}
