/*
 * Ignores its argument and returns null for every input value given.
 */
package cn.valrorio.shop.pages.shop.manage.channel

internal object NullItemLambda5 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
