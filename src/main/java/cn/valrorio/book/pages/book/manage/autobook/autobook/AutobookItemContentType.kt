/*
 * Content-type callback: it indexes items, so a bad index throws, then returns null for every row.
 */
package cn.valrorio.book.pages.book.manage.autobook.autobook

internal class AutobookItemContentType(
    private val items: List<AutobookItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
