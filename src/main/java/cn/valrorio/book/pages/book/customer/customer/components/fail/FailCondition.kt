package cn.valrorio.book.pages.book.customer.customer.components.fail

/**
 * 加载条件数据类
 */
data class FailCondition(
    val isLastPage: Boolean = false,
    val totalNums: Int = 0
)
