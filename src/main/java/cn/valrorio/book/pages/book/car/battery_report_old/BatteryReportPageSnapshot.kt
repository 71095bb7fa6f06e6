/*
 * Holds one immutable copy of a battery report page's values (route state, tab, report data,
 * links, images, edit flags and share selector choices), so the page can be stored and restored as
 * a unit.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

data class BatteryReportPageSnapshot(
    val routeState: BatteryReportRouteState,
    val overviewAuth: Boolean,
    val currentTab: Int,
    val reportData: BatteryReportData,
    val link: String,
    val pdfUrl: String,
    val imgList: List<String>,
    val isSave: Boolean,
    val isModify: Boolean,
    val formInitialized: Boolean,
    val shareItems: List<String>,
    val shareSelectorConfirmed: Boolean,
    val shareSelectorCallbackId: String,
)
