/*
 * Groups every filter of the list query (status, links, items, pay accounts, people, date range)
 * with the page index into one immutable value, starting at page 1.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import cn.valrorio.book.pages.book.shenpi.select.currentMonthRange

internal data class ShenpiListParam(
    val status: String = "待审批",
    val links: List<ShenpiListLinkBookItem> = emptyList(),
    val items: List<String> = emptyList(),
    val payAccounts: List<String> = emptyList(),
    val itemFilters: ShenpiItemFilterValues = ShenpiItemFilterValues(),
    val proposer: ShenpiListPerson = ShenpiListPerson(),
    val approver: ShenpiListPerson = ShenpiListPerson(),
    val dateType: String = "申请日期",
    val startDate: String = "----/--/--",
    val endDate: String = currentMonthRange().second,
    val pageIndex: Int = 1
)
