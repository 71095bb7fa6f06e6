/*
 * Wraps navigateToChild in a function object taking a route and parameters, so it can be passed
 * wherever a (String, Map<String, Any>) -> Unit callback is expected.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class ShenpiChildNavigator4(
    private val preserveStateForChildNavigation: MutableState<Boolean>,
    private val saveShenpiListReturnState: MutableState<(() -> Unit)?>,
    private val saveChuruListReturnState: MutableState<(() -> Unit)?>,
    private val currentOnNavigate: State<((String, Map<String, Any>) -> Unit)?>
) : (String, Map<String, Any>) -> Unit {
    /**
     * Passes the held state holders themselves, not their values, so navigateToChild reads their
     * contents as of each call, including the latest callback in currentOnNavigate.
     */
    override fun invoke(route: String, params: Map<String, Any>) {
        navigateToChild(
            preserveStateForChildNavigation = preserveStateForChildNavigation,
            saveShenpiListReturnState = saveShenpiListReturnState,
            saveChuruListReturnState = saveChuruListReturnState,
            currentOnNavigate = currentOnNavigate,
            route = route,
            params = params
        )
    }
}
