/*
 * Adapts a two-argument key function to lookup by index alone by passing items[i] along with i.
 */
package cn.valrorio.book.pages.book.manage.books

class ItemKeySelector(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
