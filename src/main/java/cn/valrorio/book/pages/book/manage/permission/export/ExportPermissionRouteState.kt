/*
 * Route state for export permissions: a book id, defaulting to 0, and a validity flag defaulting
 * to true.
 */
package cn.valrorio.book.pages.book.manage.permission.export

data class ExportPermissionRouteState(
    val bookId: Long = 0L,
    val valid: Boolean = true
)
