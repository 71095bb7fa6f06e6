/*
 * Packs a navigation callback and the page's state holders for book-set id, active tab, tabs,
 * dates and route parameters into a plain two-argument function.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private class AcsubjectPageNavigator(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val bsId: MutableLongState,
    private val activeTabIndex: MutableIntState,
    private val tabs: MutableState<List<AcsubjectTabItem>>,
    private val dates: MutableState<List<String>>,
    private val routeParam: MutableState<AcsubjectParam>
) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(route: String, args: Map<String, Any?>) {
        // Each call passes the route as name and args as params, with the same state holders, so
        // navigateFromSubject can read or change them.
        navigateFromSubject(
            onNavigate = onNavigate,
            bsId = bsId,
            activeTabIndex = activeTabIndex,
            tabs = tabs,
            dates = dates,
            routeParam = routeParam,
            name = route,
            params = args
        )
    }
}
