/*
 * Mutable name and user id pair for one cost approver.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

data class AutobookCostApprovalPerson(
    var name: String = "",
    var userId: String = ""
)
