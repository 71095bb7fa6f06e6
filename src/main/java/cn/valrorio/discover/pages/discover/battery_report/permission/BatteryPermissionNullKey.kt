/*
 * A key function that returns null for any item it is given.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

object BatteryPermissionNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
