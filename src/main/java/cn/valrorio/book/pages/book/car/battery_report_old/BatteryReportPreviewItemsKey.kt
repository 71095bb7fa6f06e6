/*
 * Builds a lazy-list item key from an item's position and its string.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

private class BatteryReportPreviewItemsKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * For example, index 2 yields key(2, items[2]).
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
