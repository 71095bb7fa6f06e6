/*
 * Content-type lookup that ignores its argument and always returns null.
 */
package cn.valrorio.discover.pages.discover.battery_report.permission

object DefaultContentType13 : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") index: Any?): Nothing? = null
}
