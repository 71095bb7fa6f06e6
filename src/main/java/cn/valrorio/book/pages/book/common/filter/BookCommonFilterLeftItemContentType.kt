/*
 * Gives lazy-list content types by index, returning null for every index.
 */
package cn.valrorio.book.pages.book.common.filter

internal class BookCommonFilterLeftItemContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }

}
