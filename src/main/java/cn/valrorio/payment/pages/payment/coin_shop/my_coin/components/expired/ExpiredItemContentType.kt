package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.expired

import cn.valrorio.payment.models.ExpiredCoinItem

class ExpiredItemContentType(
    private val items: List<ExpiredCoinItem>
) : (Int) -> Any? {
    // Rows have no content type; the item is still looked up.
    override fun invoke(index: Int): Any? {
        // The lookup throws on an index outside the list, even though its result is discarded.
        items[index]
        return null
    }
}
