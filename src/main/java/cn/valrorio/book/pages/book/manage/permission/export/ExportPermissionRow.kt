/*
 * Pairs a display title with the ExportPermissionType that one row stands for.
 */
package cn.valrorio.book.pages.book.manage.permission.export

data class ExportPermissionRow(
    val title: String,
    val type: ExportPermissionType,
)
