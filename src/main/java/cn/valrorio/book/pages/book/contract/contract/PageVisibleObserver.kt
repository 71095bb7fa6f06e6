/*
 * Runs the latest page-visible refresh and then the latest pending-callback-filter reload, in that
 * order, suspending for each.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.runtime.State

internal suspend fun runPageVisibleObserver(
    latestRefreshAfterPageVisible: State<suspend () -> Unit>,
    latestReloadPendingCallbackFilters: State<suspend () -> Unit>,
) {
    latestRefreshAfterPageVisible.value()
    latestReloadPendingCallbackFilters.value()
}
