package cn.valrorio.shop.services

/**
 * 商城筛选参数。
 */
data class ShopCarQueryParams(
    val pageIndex: Int = 1,
    val search: String = "",
    val brand: List<ShopCarBrandSelection> = emptyList(),
    val brandInfo: ShopCarBrandInfo = ShopCarBrandInfo(),
    val gearbox: String = "全部",
    val outColor: List<String> = emptyList(),
    val innerColor: List<String> = emptyList(),
    val markets: List<Long> = emptyList(),
    val carAge: String = "全部",
    val environmentalStandard: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val driveMode: List<String> = emptyList(),
    val zuowei: List<String> = emptyList(),
    val cartype: List<String> = emptyList(),
    val carport: String = "全部",
    val displacement: String = "不限",
    val vehicleMileage: String = "不限",
    val priceRate: String = "不限",
    val sort: String = "最新上架",
)
