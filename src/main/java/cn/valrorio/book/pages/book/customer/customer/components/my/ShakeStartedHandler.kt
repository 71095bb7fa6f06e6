/*
 * Exposes markSelectedCustomerShakeStarted as an (Int) -> Unit, forwarding each received customer
 * id unchanged.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

internal class ShakeStartedHandler(
    private val listUiState: CustomerListUiState
) : (Int) -> Unit {
    override fun invoke(customerId: Int) {
        listUiState.markSelectedCustomerShakeStarted(customerId)
    }
}
