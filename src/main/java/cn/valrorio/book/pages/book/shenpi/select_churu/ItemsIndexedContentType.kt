/*
 * Maps every list index to a null content type, after reading that index's item.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

internal class ItemsIndexedContentType(
    private val items: List<SelectChuruListItem>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
