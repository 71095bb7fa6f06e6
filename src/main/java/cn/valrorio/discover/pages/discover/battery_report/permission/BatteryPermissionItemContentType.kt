/*
 * Turns an item index into a content type by applying contentType to the contact at that index in
 * items.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

class BatteryPermissionItemContentType(private val contentType: (BatteryPermissionContact) -> Any?, private val items: List<BatteryPermissionContact>) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType.invoke(items.get(it))
}
