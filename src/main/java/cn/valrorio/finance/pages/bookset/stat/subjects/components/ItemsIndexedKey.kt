/*
 * Turns an (index, item) key function into an index-only one by reading the item at that index.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

internal class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
