/*
 * Holds a book id, a department and an event, and turns them into a map keyed by the property
 * names.
 */
package cn.valrorio.common.models

data class DepartmentRouteParams(
    var bookId: Long = 0,
    var department: String = "",
    var event: String = "",
) {
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "bookId" to bookId,
        "department" to department,
        "event" to event,
    )
}
