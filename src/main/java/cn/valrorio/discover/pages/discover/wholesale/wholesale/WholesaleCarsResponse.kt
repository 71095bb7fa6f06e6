package cn.valrorio.discover.pages.discover.wholesale.wholesale

/**
 * 车型列表响应。
 */
internal data class WholesaleCarsResponse(
    val cars: List<Map<String, Any?>> = emptyList(),
    val condition: WholesaleCondition? = null,
    val isLastPage: Boolean? = null
)
