/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package cn.valrorio.discover.pages.discover.wholesale.common

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
