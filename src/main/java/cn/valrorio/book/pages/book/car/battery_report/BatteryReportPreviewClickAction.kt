/*
 * Click callback bound to one row index. Invoking it calls onPreview with that index.
 */
package cn.valrorio.book.pages.book.car.battery_report

internal class BatteryReportPreviewClickAction(
    private val onPreview: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPreview(index)
    }
}
