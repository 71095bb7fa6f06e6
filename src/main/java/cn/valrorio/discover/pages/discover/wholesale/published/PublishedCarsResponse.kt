package cn.valrorio.discover.pages.discover.wholesale.published

/** 车辆列表与筛选条件。condition 包含环保标准选项 environmentalStandard。 */
data class PublishedCarsResponse(
    val cars: List<Map<String, Any?>> = emptyList(),
    val condition: PublishedCondition? = null,
    val isLastPage: Boolean? = null
)
