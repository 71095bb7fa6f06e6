package cn.valrorio.shop.pages.shop.stores.stores

/**
 * 筛选条件选项
 */
internal data class StoreCondition(
    val totals: Int = 0,
    val totalPages: Int = 1,
    val isLastPage: Boolean = true,
    val brand: List<String> = emptyList(),
    val gearbox: List<String> = emptyList(),
    val vehicleMileage: List<String> = emptyList(),
    val priceRate: List<String> = emptyList(),
    val cartype: List<String> = emptyList(),
    val driveMode: List<String> = emptyList(),
    val displacement: List<String> = emptyList(),
    val fuel: List<String> = emptyList(),
    val carport: List<String> = emptyList()
)
