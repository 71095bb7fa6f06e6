/*
 * Gives every index a null content type.
 */
package cn.valrorio.book.pages.book.common.custom

internal class ItemsIndexedContentType(
    private val items: List<CustomItemsOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here.
        items[index]
        return null
    }
}
