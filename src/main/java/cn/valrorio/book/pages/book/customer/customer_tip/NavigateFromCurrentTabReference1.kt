/*
 * Adapts navigateFromCurrentTab to a function taking a route and parameter map, binding the page
 * state, the mutable current-tab holder and the navigate-callback State.
 */
package cn.valrorio.book.pages.book.customer.customer_tip

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

internal class NavigateFromCurrentTabReference1(
    private val pageState: CustomerTipPageState,
    private val currentTabDelegate: MutableIntState,
    private val latestOnNavigateDelegate: State<(String, Map<String, Any>) -> Unit>
) : Function2<String, Map<String, Any>, Unit> {
    /**
     * Forwards the holders, not their values, so the current tab and callback are read when
     * navigation happens.
     */
    override fun invoke(route: String, params: Map<String, Any>) {
        navigateFromCurrentTab(
            pageState,
            currentTabDelegate,
            latestOnNavigateDelegate,
            route,
            params
        )
    }
}
