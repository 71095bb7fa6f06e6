/*
 * Holds one row of string fields plus vid, which defaults to 0, visible only inside this module.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

internal data class PropertyDetailRow(
    val id: String = "",
    val vid: Long = 0L,
    val date: String = "",
    val num: String = "",
    val orien: String = "",
    val summary: String = "",
    val jie: Any? = "",
    val dai: Any? = "",
    val balance: Any? = ""
)
