/*
 * Holds the query for the fail list: page, follow person, date type and range, filter lists and
 * search text. With no arguments it gives page 1 and no filters.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import cn.valrorio.book.pages.book.customer.customer.components.my.todayText

/**
 * The default endDate calls todayText() again each time a FailParam is built without one, so it is
 * not fixed when the class loads.
 */
data class FailParam(
    val pageIndex: Int = 1,
    val followPerson: String = "我的客户",
    val followPersonInfo: FailPersonInfo = FailPersonInfo(),
    val dateType: String = "战败日期",
    val startDate: String = "----/--/--",
    val endDate: String = todayText(),
    val level: List<Int> = emptyList(),
    val levels: List<String> = emptyList(),
    val types: List<String> = emptyList(),
    val customerSources: List<String> = emptyList(),
    val links: List<FailLinkInfo> = emptyList(),
    val search: String = ""
)

// The unfiltered query the list starts from.
internal fun defaultParam(): FailParam = FailParam()
