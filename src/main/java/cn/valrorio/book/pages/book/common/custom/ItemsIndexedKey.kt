/*
 * Turns an (index, item) key lambda into an index-only key function by looking up each item.
 */
package cn.valrorio.book.pages.book.common.custom

internal class ItemsIndexedKey(
    private val key: (index: Int, item: CustomItemsOption) -> Any,
    private val items: List<CustomItemsOption>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(index, items[index])
}
