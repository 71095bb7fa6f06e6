package cn.valrorio.discover.pages.discover.wholesale.wholesale

// 筛选结果
internal data class WholesaleFilterResult(
    val location: String = "全国",
    val brand: List<WholesaleBrandItem> = emptyList(),
    val cartype: List<String> = emptyList(),
    val priceRate: String  ="不限",
    val gearbox: String = "全部",
    val outColor: List<String> = emptyList(),
    val innerColor: List<String> = emptyList(),
    val carAge: String = "全部",
    val environmentalStandard: List<String> = emptyList(),
    val vehicleMileage: String = "不限",
    val driveMode: List<String> = emptyList(),
    val zuowei: List<String> = emptyList(),
    val displacement: String = "不限",
    val fuel: List<String> = emptyList(),
    val markets: List<String> = emptyList(),
    val carport: String = "全部",
    val sort :String = "最新上架"
)
