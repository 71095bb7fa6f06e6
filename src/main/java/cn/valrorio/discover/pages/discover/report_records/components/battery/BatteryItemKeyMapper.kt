/*
 * Maps an index to the key computed from the item at that position in items.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

internal class BatteryItemKeyMapper(private val key: (item: Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
