/*
 * A role in the sort list that can be reindexed by copy and turned into a route map.
 */
package cn.valrorio.book.pages.book.manage.contacts.roles.sort

internal data class SortCustomRole(
    val id: Long = 0L,
    val role: String = "",
    val index: Int = 0
) {
    fun withIndex(nextIndex: Int) = copy(index = nextIndex)

    fun toRouteMap() = mapOf(
        "id" to id,
        "role" to role,
        "index" to index
    )
}
