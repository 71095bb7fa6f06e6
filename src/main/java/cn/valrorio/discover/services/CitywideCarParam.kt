/*
 * Immutable value that bundles a citywide car query's filters, paging and search text. Every field
 * has a default, so callers can set only the fields they need.
 */
package cn.valrorio.discover.services

/**
 * Multi-select filters are lists, and single choices are strings such as 不限 or 全部.
 */
data class CitywideCarParam(
    val userId: Long = 0L,
    val location: String = "全国",
    val brand: List<CitywideBrandItem> = emptyList(),
    val priceRate: String = "不限",
    val carAge: String = "全部",
    val cartype: List<String> = emptyList(),
    val outColor: List<String> = emptyList(),
    val innerColor: List<String> = emptyList(),
    val gearbox: String = "全部",
    val vehicleMileage: String = "不限",
    val displacement: String = "不限",
    val environmentalStandard: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val driveMode: List<String> = emptyList(),
    val zuowei: List<String> = emptyList(),
    val pageIndex: Int = 1,
    val pageSize: Int = 10,
    val search: String = "",
    val type: String = "车源"
)
