/*
 * Immutable description of one permission list row; only title and type are required.
 */
package cn.valrorio.book.pages.book.manage.permission.permission

internal data class PermissionRow(
  val title: String,
  val type: PermissionRowType,
  val key: PermissionKey? = null,
  val heightValue: Int = 110,
  val restricted: Boolean = false,
  val useT40: Boolean = false
)
