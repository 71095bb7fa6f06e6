/*
 * Turns a per-item key function into an index-based key lookup over a fixed item list.
 */
package cn.valrorio.shop.pages.home.components

internal class ShopBusinessKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
