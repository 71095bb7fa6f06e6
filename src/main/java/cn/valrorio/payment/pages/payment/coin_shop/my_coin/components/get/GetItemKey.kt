/*
 * Makes a list key by calling the supplied key function with an index and the GetCoinItem there.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.get

import cn.valrorio.payment.models.GetCoinItem

class GetItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<GetCoinItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
