/*
 * Suspending entry point for a chosen contact. It passes the submit flag, route state, latest back
 * callback and item unchanged to transferToTarget.
 */
package cn.valrorio.book.pages.book.customer.transfer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private suspend fun transferSelected(
  submitting: MutableState<Boolean>,
  routeState: MutableState<TransferRouteState>,
  latestOnBackDelta: State<(Int) -> Unit>,
  item: TransferContactItem,
) {
  transferToTarget(
    submitting = submitting,
    routeState = routeState,
    latestOnBackDelta = latestOnBackDelta,
    item = item,
  )
}
