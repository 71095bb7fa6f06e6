/*
 * Turns an item index into a list key by applying key to the contact at that index in items.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

class BatteryPermissionItemKey(private val key: (BatteryPermissionContact) -> Any, private val items: List<BatteryPermissionContact>) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = key.invoke(items.get(it))
}
