/*
 * Turns a key function of index and item into one that takes only the index.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any { override fun invoke(index: Int): Any = key(index, items[index]) }
