/*
 * Wraps exitPage as a no-argument function that binds a user id, route state and the back-callback
 * State.
 */
package cn.valrorio.book.pages.book.customer.customer_tip

import androidx.compose.runtime.State

internal class ExitCustomerTipPageReference1(
    private val userId: Long,
    private val routeState: CustomerTipRouteState,
    private val latestOnBackDelegate: State<() -> Unit>
) : Function0<Unit> {
    /**
     * Passes the State holder, not its value, so the callback it holds is read at call time.
     */
    override fun invoke() {
        exitPage(
            userId,
            routeState,
            latestOnBackDelegate
        )
    }
}
