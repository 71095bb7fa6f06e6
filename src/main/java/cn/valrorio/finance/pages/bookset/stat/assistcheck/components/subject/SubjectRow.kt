package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

/** 科目分录表格行。 */
data class SubjectRow(
    val id: Long = 0L,
    val date: String = "",
    val num: String = "",
    val subject: String = "",
    val orien: String = "",
    val jie: Any? = "",
    val dai: Any? = "",
    val balance: Any? = "",
    val vid: Long = 0L
)
