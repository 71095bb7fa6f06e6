/*
 * Builds an index-only key from an (index, item) key function, reading items[index] first.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

internal class PosterKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
