package cn.valrorio.book.pages.book.car.maintenance

/**
 * The maintenance record of a bill: name is "link" (value holds one address) or "img" (value holds the image
 * addresses).
 */
data class MaintenanceData(
    val name: String = "",
    val value: List<String> = emptyList()
)
