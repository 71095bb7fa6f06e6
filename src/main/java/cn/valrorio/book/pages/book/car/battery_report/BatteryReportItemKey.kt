/*
 * Turns a key function that takes an index and an image URL into a key lookup that takes only the
 * index.
 */
package cn.valrorio.book.pages.book.car.battery_report

internal class BatteryReportItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
