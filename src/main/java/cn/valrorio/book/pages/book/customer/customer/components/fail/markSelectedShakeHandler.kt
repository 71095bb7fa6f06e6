/*
 * Builds an index callback that tells listUiState that the shake of the selected customer at that
 * index has started.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

internal fun markSelectedShakeHandler(
    listUiState: CustomerListUiState,
): (Int) -> Unit = { index ->
    listUiState.markSelectedCustomerShakeStarted(index)
}
