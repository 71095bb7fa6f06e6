/*
 * Pairs a bill id with maintenance data, where the name decides whether value holds a link or
 * images.
 */
package cn.valrorio.shop.pages.shop.car.maintenance

data class MaintenancePageParams(
    val billId: Long = 0L,
    val maintenance: MaintenanceData = MaintenanceData()
) {
    val link: String
        get() = if (maintenance.name == "link") maintenance.value.firstOrNull().orEmpty() else ""

    val imageList: List<String>
        get() = if (maintenance.name == "img") maintenance.value else emptyList()

    /**
     * Checks only the first value, so it holds for either kind.
     */
    val hasReportContent: Boolean
        get() = maintenance.value.firstOrNull().orEmpty().isNotBlank()
}
