/*
 * An approver's name, user id and portrait, defaulting to empty and zero.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class CostRefundDailyApprovalPerson(
    val name: String = "",
    val userId: Long = 0L,
    val portrait: String = "",
)
