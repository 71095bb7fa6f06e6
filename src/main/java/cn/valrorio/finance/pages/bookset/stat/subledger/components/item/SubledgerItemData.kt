/*
 * A subject's code and name with its entry rows, which default to an empty list.
 */
package cn.valrorio.finance.pages.bookset.stat.subledger.components.item

data class SubledgerItemData(
    val code: String = "",
    val subject: String = "",
    val children: List<SubledgerChildItemData> = listOf()
)
