/*
 * Makes a list key by calling the supplied key function with an index and the item stored there.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.expired

import cn.valrorio.payment.models.ExpiredCoinItem

class ExpiredItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<ExpiredCoinItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
