/*
 * Holds the published list's filter and paging query as one immutable value, and its defaults
 * describe an unfiltered first page of 20.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

/**
 * Changed filters are made with copy(), and equality compares every field, pageIndex included.
 */
data class PublishedParam(
    val userId: Long = 0,
    val location: String = "全国",
    val search: String = "",
    val brand: List<PublishedBrandItem> = emptyList(),
    val cartype: List<String> = emptyList(),
    val priceRate: String = "不限",
    val gearbox: String = "全部",
    val outColor: List<String> = emptyList(),
    val innerColor: List<String> = emptyList(),
    val carAge: String = "全部",
    val displacement: String = "不限",
    val fuel: List<String> = emptyList(),
    val environmentalStandard: List<String> = emptyList(),
    val vehicleMileage: String = "不限",
    val driveMode: List<String> = emptyList(),
    val zuowei: List<String> = emptyList(),
    val pageIndex: Int = 1,
    val pageSize: Int = 20,
    val type: String = "车源",
)
