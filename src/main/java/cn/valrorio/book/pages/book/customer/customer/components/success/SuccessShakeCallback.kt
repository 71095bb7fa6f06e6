/*
 * Function value that passes an item index to the list UI state, which records that the shake for
 * that selected customer has begun.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

// 标记选中客户的抖动动画已开始。
internal class SuccessShakeCallback(
    private val listUiState: CustomerListUiState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        listUiState.markSelectedCustomerShakeStarted(index)
    }
}
