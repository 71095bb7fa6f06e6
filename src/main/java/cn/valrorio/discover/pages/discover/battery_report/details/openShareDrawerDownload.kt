/*
 * Suspends while downloadShareImage handles the given share data.
 */
package cn.valrorio.discover.pages.discover.battery_report.details

suspend fun openShareDrawerDownload(
    data: BatteryShareData,
) {
    downloadShareImage(data)
}
