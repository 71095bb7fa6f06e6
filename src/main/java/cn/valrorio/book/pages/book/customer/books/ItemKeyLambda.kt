/*
 * Turns a per-item key function into one looked up by list index.
 */
package cn.valrorio.book.pages.book.customer.books

class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
