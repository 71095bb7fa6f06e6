/*
 * Builds a lazy-list key for an index by passing the index and its item to the supplied key
 * function.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

internal class ItemsIndexedKey(
    private val key: (Int, SelectChuruListItem) -> Any,
    private val items: List<SelectChuruListItem>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
