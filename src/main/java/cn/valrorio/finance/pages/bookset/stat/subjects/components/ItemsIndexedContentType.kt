/*
 * Gives each list index a null content type after reading the item at that index, so an
 * out-of-range index throws.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

internal class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
