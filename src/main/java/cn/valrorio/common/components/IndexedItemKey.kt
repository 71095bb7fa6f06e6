/*
 * Adapts a key function taking index and item into an index-only lookup.
 */
package cn.valrorio.common.components

internal class IndexedItemKey(
    val key: (Int, SelectSingleOptionItem) -> Any,
    val items: List<SelectSingleOptionItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
