package cn.valrorio.shop.pages.shop.popularize.statistics.cars

/** 推广车辆列表查询条件。 */
internal data class PopularizeParam(
    val pageIndex: Int = 1,
    val positive: String = "今日由高到低排序",
    val brand: String = "全部",
    val brandInfo: PopularizeBrandInfo = PopularizeBrandInfo(),
    val priceRate: String = "不限",
    val cartype: List<String> = emptyList(),
    val search: String = ""
)
