/*
 * Holds a title with level, total and amount values of any nullable type.
 */
package cn.valrorio.finance.pages.bookset.stat.profit.components.item

data class ProfitItemData(
    val title: String = "",
    val level: Any? = 0,
    val total: Any? = "",
    val amount: Any? = ""
)
