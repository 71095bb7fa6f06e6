/*
 * Gives every row of the report list a null content type, so all rows share one type.
 */
package cn.valrorio.book.pages.book.car.battery_report

internal class BatteryReportItemContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val item = items[index]
        return null
    }
}
