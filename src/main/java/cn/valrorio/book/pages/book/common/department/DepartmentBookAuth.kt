/*
 * Book id, role and flags that decide custom-item editing.
 */
package cn.valrorio.book.pages.book.common.department

/**
 * 部门账本权限。
 */
data class DepartmentBookAuth(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val customItem: Boolean = false,
) {
    /**
     * The exact role string 管理员, or either flag, grants it.
     */
    val canCustom: Boolean get() = bookRole == "管理员" || managerRole || customItem

    /**
     * bookRole is sent as that admin test, not the raw string.
     */
    fun toCustomEditBookMap(): Map<String, Any?> = mapOf(
        "bookId" to bookId,
        "bookRole" to (bookRole == "管理员"),
        "managerRole" to managerRole,
        "customItem" to customItem,
    )
}
