/*
 * A function object that returns null for whatever argument it receives.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

object DefaultNullFunction13 : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
