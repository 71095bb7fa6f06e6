/*
 * Plain value holder for one row: an id and eight string fields, all defaulting to empty or zero.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.item

data class BalanceRow(
    val id: Long = 0,
    val num: String = "",
    val name: String = "",
    val sjie: String = "",
    val sdai: String = "",
    val cjie: String = "",
    val cdai: String = "",
    val ejie: String = "",
    val edai: String = ""
)
