/*
 * A function object that ignores its item and returns null for every input.
 */
package cn.valrorio.shop.pages.home.components

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
