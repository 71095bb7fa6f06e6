/*
 * Gives every list index a null content type; an index outside the list throws.
 */
package cn.valrorio.shop.pages.shop.car.battery_report

private class BatteryReportImageContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
