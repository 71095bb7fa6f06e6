/*
 * Suspending click handler that hands the store item, the shared bill state and the latest back
 * callback to submitStore.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun submitStoreClick(
    item: ShareStoreItem,
    bill: MutableState<ShareBill>,
    latestOnBack: State<() -> Unit>,
) {
    // The argument order differs from this function's own, since submitStore takes the bill, then
    // the callback, then the item.
    submitStore(bill, latestOnBack, item)
}
