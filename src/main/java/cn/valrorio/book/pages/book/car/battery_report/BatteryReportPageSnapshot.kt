/*
 * Immutable record of one battery report page: its route arguments, tab, report data, images, edit
 * flags, share items and share selector callback id.
 */
package cn.valrorio.book.pages.book.car.battery_report

internal data class BatteryReportPageSnapshot(
    val routeState: BatteryReportRouteState,
    val overviewAuth: Boolean,
    val currentTab: Int,
    val reportData: BatteryReportData,
    val link: String,
    val imgList: List<String>,
    val isSave: Boolean,
    val isModify: Boolean,
    val formInitialized: Boolean,
    val shareItems: List<String>,
    val shareSelectorCallbackId: String
)
