package cn.valrorio.shop.pages.shop.car.sort

/**
 * 品牌与车系信息。
 */
internal data class SortBrandInfo(
    val brand: String = "",
    val carBrandId: String = "",
    val series: String = "",
    val carSeriesId: String = ""
)
