/*
 * Returns the key for the item at the given index, which must be a Number within the items bounds.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

/**
 * A non-Number index fails the cast.
 */
class ItemKey14(
    private val key: (Any?) -> Any,
    private val items: kotlin.collections.List<Any?>,
) : (Any?) -> Any {
    override fun invoke(index: Any?): Any = key.invoke(items[(index as Number).toInt()])
}
