/*
 * One report row: a title plus untyped level, amount and total values.
 */
package cn.valrorio.finance.pages.bookset.stat.liabilities.components.item

data class LiabilitiesItemData(
    val title: String = "",
    val level: Any? = 0,
    val amount: Any? = "",
    val total: Any? = ""
)
