/*
 * Lists the three kinds of permission row: role, approver and toggle.
 */
package cn.valrorio.book.pages.book.customer.permission

enum class CustomerPermissionRowType {
    Role,
    Approver,
    Toggle
}
