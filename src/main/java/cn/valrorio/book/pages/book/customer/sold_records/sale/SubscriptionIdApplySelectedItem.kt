/*
 * Binds a sale state to applySelectedItem, so a picker's result can be passed in as a plain
 * function.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.MutableState

/**
 * 选择结果回调，把选中的条目写回售车数据。
 */
internal class SubscriptionIdApplySelectedItem(
    private val saleState: MutableState<SaleData>,
) : (Any?) -> Unit {
    override fun invoke(data: Any?) {
        applySelectedItem(saleState, data)
    }

}
