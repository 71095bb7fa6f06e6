/*
 * Describes one permission list row: its title, row kind, optional key and two flags.
 */
package cn.valrorio.finance.pages.bookset.manage.permission

private data class PermissionRow(
    val title: String,
    val type: PermissionRowType,
    val key: PermissionKey? = null,
    val restricted: Boolean = false,
    val useT40: Boolean = false
)
