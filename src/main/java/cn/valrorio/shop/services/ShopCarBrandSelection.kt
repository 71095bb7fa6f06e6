package cn.valrorio.shop.services

/**
 * 选中的品牌与车系及其 ID。
 */
data class ShopCarBrandSelection(
    val brand: String = "",
    val carBrandId: String = "",
    val series: String = "",
    val carSeriesId: String = ""
)
