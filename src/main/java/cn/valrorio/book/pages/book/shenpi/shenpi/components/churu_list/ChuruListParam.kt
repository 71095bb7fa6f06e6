package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import cn.valrorio.book.pages.book.shenpi.select.currentMonthRange

/**
 * 出入审批列表的查询参数。
 */
internal data class ChuruListParam(
    val status: String = "待审批",
    val type: String = "",
    val proposer: ChuruListPerson = ChuruListPerson(),
    val approver: ChuruListPerson = ChuruListPerson(),
    val links: List<ChuruListLinkBookItem> = emptyList(),
    val dateType: String = "申请日期",
    val startDate: String = "----/--/--" ,
    val endDate: String = currentMonthRange().second,
    val pageIndex: Int = 1,
)
