package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

/** 科目分录分页信息。 */
data class SubjectPageInfo(
    val total: Int = 0,
    val totalPage: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 20,
    val lastPage: Boolean = false
)
