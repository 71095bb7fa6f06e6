/*
 * Builds a lazy-list key for each items-row index by passing that index and its item to the
 * supplied key function.
 */
package cn.valrorio.payment.pages.payment.vip

import cn.valrorio.payment.models.PaymentServiceVipItem

class VipItemsRowKey(
    private val key: (Int, PaymentServiceVipItem) -> Any,
    private val items: List<PaymentServiceVipItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
