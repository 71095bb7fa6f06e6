/*
 * Lists the four kinds of row a PermissionRow can be.
 */
package cn.valrorio.finance.pages.bookset.manage.permission

internal enum class PermissionRowType {
    DateRange,
    Default,
    Toggle,
    Line
}
