package cn.valrorio.book.pages.book.shenpi.select_churu

/**
 * 出入库查询条件
 */
data class SelectChuruCondition(
    val currentPage: Int = 1,
    val isLastPage: Boolean = false,
    val totalCount: Int = 0
)
