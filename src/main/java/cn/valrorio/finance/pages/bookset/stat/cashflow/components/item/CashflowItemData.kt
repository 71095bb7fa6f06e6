/*
 * Holds one row: a name plus untyped level, total and amount values.
 */
package cn.valrorio.finance.pages.bookset.stat.cashflow.components.item

data class CashflowItemData(
    val name:String = "",
    val level: Any? =0,
    val total: Any? = "",
    val amount: Any?="",
)
