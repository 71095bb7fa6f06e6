/*
 * Gives lazy list items a content type; every index maps to null, so all rows share one type.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

private class ItemsIndexedContentType(private val shops: List<MarketShopModel>) : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            shops[index]
            return null
        }
    }
