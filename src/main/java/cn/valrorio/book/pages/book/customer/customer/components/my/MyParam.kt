package cn.valrorio.book.pages.book.customer.customer.components.my

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Filter parameters for the customer list; pageIndex starts at 1, not 0.
 */
data class MyParam(
    val pageIndex: Int = 1,
    val followPerson: String = "我的客户",
    val followPersonInfo: MyPersonInfo = MyPersonInfo(),
    val dateType: String = "新建日期",
    val startDate: String = "----/--/--",
    val endDate: String = todayText(),
    val level: List<Int> = emptyList(),
    val levels: List<String> = emptyList(),
    val types: List<String> = emptyList(),
    val customerSources: List<String> = emptyList(),
    val links: List<MyLinkInfo> = emptyList(),
    val search: String = "",
)

// Today in the "yyyy/MM/dd" form of the date fields, the end date of the unfiltered query.
internal fun todayText(): String = SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(Date())

// The unfiltered query the list starts from.
internal fun defaultParam(): MyParam = MyParam()
