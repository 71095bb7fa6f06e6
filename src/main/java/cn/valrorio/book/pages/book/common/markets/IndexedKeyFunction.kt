/*
 * Builds a lazy-list key by passing each index and its shop item to key.
 */
package cn.valrorio.book.pages.book.common.markets

internal class IndexedKeyFunction(
    private val key: (Int, MarketShopItem) -> Any,
    private val items: List<MarketShopItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
