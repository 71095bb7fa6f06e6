/*
 * Gives lazy-list content types by index, returning null for every index.
 */
package cn.valrorio.book.pages.book.common.filter_items

internal class FilterItemsRowContentType(
    private val items: List<FilterItemsRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }

}
