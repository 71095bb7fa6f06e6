package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

/** 科目查询参数。 */
data class SubjectQueryParam(
    val itemId: Any? = "",
    val keyword: String = "",
    val sdate: String = "",
    val edate: String = ""
)
