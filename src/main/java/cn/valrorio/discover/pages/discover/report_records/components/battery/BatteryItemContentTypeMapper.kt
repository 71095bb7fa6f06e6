/*
 * Maps an index to the content type of the item at that position in items.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

internal class BatteryItemContentTypeMapper(private val contentType: (item: Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
