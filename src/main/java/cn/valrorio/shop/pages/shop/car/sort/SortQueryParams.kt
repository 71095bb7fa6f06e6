package cn.valrorio.shop.pages.shop.car.sort

// ──────────────────────────────────────────────────────────────────────────────
// Holds all query parameters for the vehicle list
// ──────────────────────────────────────────────────────────────────────────────

data class SortQueryParams(
    val pageIndex: Int = 1,
    val brand: List<SortBrandSelection> = emptyList(),
    val brandInfo: SortBrandInfo = SortBrandInfo(),
    val priceRate: String = "不限",
    val vehicleMileage: String = "不限",
    val gearbox: String = "全部",
    val outColor: List<String> = emptyList(),
    val innerColor: List<String> = emptyList(),
    val environmentalStandard: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val cartype: List<String> = emptyList(),
    val driveMode: List<String> = emptyList(),
    val zuowei: List<String> = emptyList(),
    val carAge: String = "全部",
    val search: String = "",
    val displacement: String = "不限",
    val carport: String = "全部",
    val sort: String = "最新上架"
)
