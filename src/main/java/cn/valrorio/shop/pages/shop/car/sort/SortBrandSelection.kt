package cn.valrorio.shop.pages.shop.car.sort

/**
 * 品牌与车系选择结果。
 */
data class SortBrandSelection(
    val brand: String = "",
    val carBrandId: String = "",
    val series: String = "",
    val carSeriesId: String = ""
)
