package cn.valrorio.discover.pages.discover.wholesale.wholesale

/**
 * 列表返回的筛选条件数据。
 */
internal data class WholesaleCondition(
    val priceRate: List<String> = listOf(
        "不限",
        "3万以内",
        "3-5万",
        "5-10万",
        "10-15万",
        "15-20万",
        "20-30万",
        "30-50万",
        "50万以上"
    ),
    val environmentalStandard: List<String> = emptyList(),
    val isLastPage: Boolean = false,
    val totalPages: Int = 0
)
