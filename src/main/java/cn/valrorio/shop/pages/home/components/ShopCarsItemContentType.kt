/*
 * Returns the content type of the list item at the given index.
 */
package cn.valrorio.shop.pages.home.components

internal class ShopCarsItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
