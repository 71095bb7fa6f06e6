/*
 * A key function that returns null for every item it is given.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

internal object BatteryItemNullKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
