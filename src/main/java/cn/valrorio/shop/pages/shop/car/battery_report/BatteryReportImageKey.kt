/*
 * Builds each list item's key by passing its index and string to key.
 */
package cn.valrorio.shop.pages.shop.car.battery_report

private class BatteryReportImageKey(
    private val items: List<String>,
    private val key: (Int, String) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
