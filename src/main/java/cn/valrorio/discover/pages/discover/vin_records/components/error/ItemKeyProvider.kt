/*
 * Turns a caller's (index, item) key function into the index-only form a lazy list needs by
 * looking the item up in items.
 */
package cn.valrorio.discover.pages.discover.vin_records.components.error

/**
 * 错误列表项的稳定 key
 */
internal class ItemKeyProvider(
    private val key: (Int, VinErrorItem) -> Any,
    private val items: List<VinErrorItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
