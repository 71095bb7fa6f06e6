/*
 * Key function that ignores its item and always returns null.
 */
package cn.valrorio.shop.pages.home.components

private object DefaultItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
