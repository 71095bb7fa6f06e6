package cn.valrorio.discover.pages.discover.wholesale.published

/** 筛选条件：价格区间 priceRate 与环保标准 environmentalStandard。 */
data class PublishedCondition(
    val priceRate: List<String> = listOf("不限", "3万以内", "3-5万", "5-10万", "10-15万", "15-20万", "20-30万", "30-50万", "50万以上"),
    val environmentalStandard: List<String> = emptyList(),
    val isLastPage: Boolean = false
)
