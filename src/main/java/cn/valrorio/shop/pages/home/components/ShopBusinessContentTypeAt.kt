/*
 * Turns a per-item content-type function into an index-based lookup over a fixed item list.
 */
package cn.valrorio.shop.pages.home.components

internal class ShopBusinessContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
