/*
 * Carries the route arguments for the bills page: member id, title, name, role and a date range
 * whose end defaults to todayString().
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

internal data class ProfitsBillsRoutePayload(
    val userId: Long = 0L,
    val title: String = "",
    val name: String = "",
    val role: String = "成员",
    val dateType: String = "销售日期",
    val startDate: String = "----/--/--",
    val endDate: String = todayString(),
) {
    /**
     * Uses name only when title is blank, e.g. title " " with name "A" yields "A".
     */
    val displayName: String
        get() = title.ifBlank { name }
}
