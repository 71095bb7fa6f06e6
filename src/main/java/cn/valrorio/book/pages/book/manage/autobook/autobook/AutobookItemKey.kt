/*
 * Key callback: it passes the index and the AutobookItem at that index to the supplied key
 * function and returns the result.
 */
package cn.valrorio.book.pages.book.manage.autobook.autobook

internal class AutobookItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<AutobookItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
