/*
 * Name and user id of one sale approver, both empty by default.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

data class AutobookSaleApprovalPerson(
    var name: String = "",
    var userId: String = ""
)
