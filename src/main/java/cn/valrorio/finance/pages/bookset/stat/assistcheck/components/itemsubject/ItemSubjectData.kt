/*
 * Holds one row of date, num, subject, orien, Any? values jie, dai and balance, plus vid, all with
 * defaults.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.itemsubject

data class ItemSubjectData(
    val date: String = "",
    val num: String = "",
    val subject: String = "",
    val orien: String = "",
    val jie: Any? = "",
    val dai: Any? = "",
    val balance: Any? = "",
    val vid: Long = 0
)
