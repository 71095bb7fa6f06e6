/*
 * Holds the query filters: type, applicant, approver and date range, plus the page number, which
 * starts at 1.
 */
package cn.valrorio.book.pages.book.shenpi.select

data class SelectParam(
    val type: String = "",
    val proposer: SelectPerson = SelectPerson(),// 申请人
    val approver: SelectPerson = SelectPerson(),//审批人
    val startDate: String = "----/--/--",
    val endDate: String = "",
    val pageIndex: Int = 1
)
