/*
 * Reads the item at an index so an out-of-range index fails, then always returns null.
 */
package cn.valrorio.payment.pages.payment.vip

import cn.valrorio.payment.models.PaymentServiceVipItem

class VipItemsRowContentType(
    private val items: List<PaymentServiceVipItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
