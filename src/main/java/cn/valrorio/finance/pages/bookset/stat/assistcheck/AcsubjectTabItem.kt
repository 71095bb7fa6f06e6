/*
 * Pairs an id of any type with a type string, both defaulting empty.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

data class AcsubjectTabItem(
    val id: Any? = "",
    val type: String = ""
)
