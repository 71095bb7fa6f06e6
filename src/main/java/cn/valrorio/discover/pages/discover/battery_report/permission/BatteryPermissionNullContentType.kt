/*
 * A content type function that returns null for every input.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

object BatteryPermissionNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
