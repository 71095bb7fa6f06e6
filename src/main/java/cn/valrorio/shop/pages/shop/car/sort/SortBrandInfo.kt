package cn.valrorio.shop.pages.shop.car.sort

/**
 * 品牌与车系信息。
 */
data class SortBrandInfo(
    val brand: String = "",
    val carBrandId: String = "",
    val series: String = "",
    val carSeriesId: String = ""
)
