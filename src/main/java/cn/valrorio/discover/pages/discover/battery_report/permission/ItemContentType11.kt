/*
 * Applies contentType to the item at the given index, which must be a Number within the items
 * bounds.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

class ItemContentType11(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Any?) -> Any? {
    /**
     * A non-Number index fails the cast, and a Long such as 5L is narrowed to 5 by toInt.
     */
    override fun invoke(index: Any?): Any? = contentType.invoke(items[(index as Number).toInt()])
}
