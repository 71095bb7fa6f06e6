package cn.valrorio.book.pages.book.customer.customer.components.fail

/**
 * 筛选结果数据类
 */
data class FailFilterResultData(
    val types: List<String> = emptyList(),
    val levels: List<String> = emptyList(),
    val customerSources: List<String> = emptyList(),
    val links: List<FailLinkInfo> = emptyList()
)
