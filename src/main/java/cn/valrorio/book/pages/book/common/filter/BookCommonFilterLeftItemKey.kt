/*
 * Turns an (index, item) key function into an index-only one by looking up the item in items.
 */
package cn.valrorio.book.pages.book.common.filter

internal class BookCommonFilterLeftItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
