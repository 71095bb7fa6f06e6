/*
 * Navigates to the customer create page for a clicked item after two frames, and clears that
 * item's navigation press if anything throws.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.stableItemClickTransition(
    item: CustomerListItem,
    transitionRequestId: Long,
    listUiState: CustomerListUiState,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    try {
        // Let two frames pass before navigating.
        withFrameNanos { }
        withFrameNanos { }
        // latestOnNavigate is read only after the wait, so the newest callback is used. The
        // request id travels with the route arguments.
        latestOnNavigate.value(
            "pages/book/customer/create/create",
            mapOf(
                "customer" to item.toRouteMap(),
                "__routeTransitionRequestId" to transitionRequestId,
            ),
        )
    } catch (throwable: Throwable) {
        // Frame waits throw on cancellation, so the press is also cleared when the coroutine is
        // cancelled.
        listUiState.clearNavigationPress(transitionRequestId)
        // Rethrowing keeps the failure or cancellation visible upstream.
        throw throwable
    }
}
