/*
 * Maps a list index to contentType applied to that item; out-of-range indexes throw.
 */
package cn.valrorio.shop.pages.home.components

private class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
