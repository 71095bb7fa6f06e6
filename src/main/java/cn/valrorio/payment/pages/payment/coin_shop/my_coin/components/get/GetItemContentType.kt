package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.get

import cn.valrorio.payment.models.GetCoinItem

class GetItemContentType(
    private val items: List<GetCoinItem>
) : (Int) -> Any? {
    // Rows have no content type; the item is still looked up.
    override fun invoke(index: Int): Any? {
        // Throws on an index outside the list although the result is discarded.
        items[index]
        return null
    }
}
