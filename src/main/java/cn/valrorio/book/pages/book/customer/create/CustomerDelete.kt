/*
 * Suspending entry point for deleting a customer. It forwards the loading flag, customer, book id,
 * book role, delete-enabled flag, storage, page state key and back handler to deleteCustomer.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

suspend fun customerDelete(
    actionLoading: MutableState<Boolean>,
    customer: MutableState<Map<String, Any>?>,
    bookId: MutableState<Long>,
    bookRole: MutableState<String?>,
    customerDelEnabled: MutableState<Boolean>,
    scope: CoroutineScope,
    logger: Logger,
    storage: StorageUtil,
    pageStateKey: String,
    finishingPage: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
) {
    // All eleven parameters pass through in declaration order with nothing added, so the parameter
    // lists of both functions must stay in step.
    deleteCustomer(
        actionLoading,
        customer,
        bookId,
        bookRole,
        customerDelEnabled,
        scope,
        logger,
        storage,
        pageStateKey,
        finishingPage,
        latestOnBack
    )
}
