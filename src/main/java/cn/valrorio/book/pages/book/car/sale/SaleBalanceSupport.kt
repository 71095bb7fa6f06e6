/*
 * Fetches a book's pay account items and show-balance flag concurrently on the IO dispatcher
 * within the caller's scope, returning them as one pair.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun saleBalanceSupport(
    scope: CoroutineScope,
    bookIdState: MutableState<Long>,
    bookDetails: Boolean,
    showBalanceState: MutableState<Boolean>
): Pair<List<SalePayAccountItem>, Boolean> {
    val payTypeItemsDeferred = scope.async(Dispatchers.IO) {
        salePayTypeItemsDeferred(bookIdState)
    }
    val showBalanceDeferred = scope.async(Dispatchers.IO) {
        saleShowBalanceDeferred(bookDetails, bookIdState, showBalanceState)
    }
    // Both jobs start before either await, and an exception from either one is rethrown here.
    return payTypeItemsDeferred.await() to showBalanceDeferred.await()
}
