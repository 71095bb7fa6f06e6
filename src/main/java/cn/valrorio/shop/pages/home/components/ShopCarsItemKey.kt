/*
 * Returns the key produced for the list item at the given index.
 */
package cn.valrorio.shop.pages.home.components

internal class ShopCarsItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
