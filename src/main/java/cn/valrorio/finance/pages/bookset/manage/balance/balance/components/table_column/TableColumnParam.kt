/*
 * Carries a search string and start and end date filter values, each field defaulting to empty.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.table_column

data class TableColumnParam(
    val search: String = "",
    val startDate: List<String> = listOf(),
    val endDate: List<String> = listOf(),
    val sdate: String = "",
    val edate: String = "",
)
