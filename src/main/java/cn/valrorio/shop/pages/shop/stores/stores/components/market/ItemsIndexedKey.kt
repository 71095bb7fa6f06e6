/*
 * Maps each list index to a Long key by calling the supplied key function with that index and its
 * shop.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

private class ItemsIndexedKey(
    private val key: (Int, MarketShopModel) -> Long,
    private val shops: List<MarketShopModel>,
) : (Int) -> Long {
        override fun invoke(index: Int): Long = key(index, shops[index])
    }
