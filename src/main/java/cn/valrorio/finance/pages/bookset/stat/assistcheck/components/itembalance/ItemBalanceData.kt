/*
 * Holds one balance row: id, num, name and six Any? values from sjie to edai, each empty by
 * default.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.itembalance

data class ItemBalanceData(
    val id: Long = 0,
    val num: Any? = "",
    val name: String = "",
    val sjie: Any? = "",
    val sdai: Any? = "",
    val cjie: Any? = "",
    val cdai: Any? = "",
    val ejie: Any? = "",
    val edai: Any? = ""
)
