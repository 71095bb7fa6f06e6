/*
 * Book info is read from a loosely typed row and written back into a map under three keys.
 */
package cn.valrorio.book.pages.book.manage.contacts.select_role

internal data class SelectRoleBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false
) {
    /**
     * The keys match the first names that from reads.
     */
    fun toRouteMap() = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole
    )

    companion object {
        fun from(raw: Any?): SelectRoleBookInfo {
            // Non-map input yields bookId 0, an empty bookRole and managerRole false.
            val row = raw.asMap() ?: return SelectRoleBookInfo()
            return SelectRoleBookInfo(
                bookId = row.value("bookId", "id").asLong(),
                bookRole = row.text("bookRole"),
                managerRole = row.value("managerRole").asBoolean()
            )
        }
    }
}
