/*
 * An (Int) -> Unit callback object that passes a customer id on to
 * markSelectedCustomerShakeStarted on the list UI state.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

internal class SelectedCustomerShakeMarker(
    private val listUiState: CustomerListUiState,
) : (Int) -> Unit {
    override fun invoke(customerId: Int) {
        listUiState.markSelectedCustomerShakeStarted(customerId)
    }
}
