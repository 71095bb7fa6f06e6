/*
 * Adapts a per-item content-type function into one looked up by list index.
 */
package cn.valrorio.book.pages.book.customer.books

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
