package cn.valrorio.shop.pages.shop.car.maintenance

/**
 * The maintenance record as the page params carry it: name is "link" (value holds one address) or "img" (value
 * holds the image addresses).
 */
data class MaintenanceData(
    val name: String = "",
    val value: List<String> = emptyList()
)
