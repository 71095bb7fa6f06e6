/*
 * Holds a book's role context and turns it into a map of route arguments.
 */
package cn.valrorio.book.pages.book.manage.contacts.history

internal data class HistoryBookState(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val bookType: String = "",
) {
    /**
     * True when bookRole equals the fixed role literal or managerRole is set; either one alone is
     * enough.
     */
    val isRoot: Boolean
        get() = bookRole == "管理员" || managerRole

    fun toRouteMap(): Map<String, Any?> = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "bookType" to bookType,
    )
}
