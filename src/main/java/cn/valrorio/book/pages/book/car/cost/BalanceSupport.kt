/*
 * Loads the pay type items, pay account items and show-balance flag concurrently on the IO
 * dispatcher, and returns them together in that order once all three have finished.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun CoroutineScope.balanceSupport(
    bookIdDelegate: MutableState<Long>,
    bookDetails: Boolean,
    showBalanceDelegate: MutableState<Boolean>
): Triple<List<CostPayAccountItem>, List<CostPayAccountItem>, Boolean> {
    // All three async blocks start before any await, so the loads overlap rather than run one
    // after another.
    val payTypeItems = async(Dispatchers.IO) { loadPayTypeItems(bookIdDelegate) }
    val payAccount = async(Dispatchers.IO) { loadPayAccount(bookIdDelegate) }
    val showBalance = async(Dispatchers.IO) {
        loadShowBalance(
            bookDetails = bookDetails,
            bookIdDelegate = bookIdDelegate,
            showBalanceDelegate = showBalanceDelegate
        )
    }
    return Triple(payTypeItems.await(), payAccount.await(), showBalance.await())
}
