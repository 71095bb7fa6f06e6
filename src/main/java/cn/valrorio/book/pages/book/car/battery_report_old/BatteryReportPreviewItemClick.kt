/*
 * Adapts an index-taking preview callback into a no-argument action bound to one fixed index.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

private class BatteryReportPreviewItemClick(
    private val onPreview: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPreview(index)
    }
}
