/*
 * One dated entry row; jie, dai and balance are Any?, so they may hold null or non-string values
 * despite empty-string defaults.
 */
package cn.valrorio.finance.pages.bookset.stat.subledger.components.item

data class SubledgerChildItemData(
    val date: String = "",
    val summary: String = "",
    val jie: Any? = "",
    val dai: Any? = "",
    val orien: String = "",
    val balance: Any? = ""
)
