package cn.valrorio.book.pages.book.car.maintenance

/** 保养详情页面参数 */
internal data class MaintenancePageParams(
    val type: String = "查看",
    val billId: Long = 0L,
    val bookId: Long = 0L,
    val carSystem: String = "",
    val billType: String = "",
    val firstLicenceDate: String = "",
    val departureDate: String = "",
    val carType: String = "",
    val truckType: String = "",
    val seatCount: String = "",
    val headerPrice: String = "",
    val isXny: Boolean = false,
    val maintenance: MaintenanceData = MaintenanceData(),
    val canModifyInfo: Boolean = true,
    val modifyMaintenance: Boolean = true,
    val callbackId: String = "",
    val closed: Boolean = false,
    val targetName: String = "",
    val hasTarget: Boolean = false,
    val hasOverviewAuthOverride: Boolean = false,
    val overviewAuthOverride: Boolean = true,
)
