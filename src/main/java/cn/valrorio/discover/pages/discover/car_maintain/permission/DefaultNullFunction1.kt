/*
 * A function object that returns null for any argument.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

object DefaultNullFunction1 : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
