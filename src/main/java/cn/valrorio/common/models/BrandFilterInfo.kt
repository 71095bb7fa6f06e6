package cn.valrorio.common.models

/**
 * 品牌筛选信息：选中的品牌与车系
 */
data class BrandFilterInfo(
    var brand: String = "",
    var carBrandId: String = "",
    var series: String = "",
    var carSeriesId: String = ""
)
