/*
 * The row kinds a PermissionRow can declare through its type field.
 */
package cn.valrorio.book.pages.book.manage.permission.permission

internal enum class PermissionRowType {
  ViewScope,
  ViewBase,
  Toggle,
  Line
}
