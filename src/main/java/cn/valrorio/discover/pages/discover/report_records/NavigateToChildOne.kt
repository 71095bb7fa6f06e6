/*
 * Adapts the caller's navigation callback into a plain (route, params) function that also carries
 * the screen's five shared states into navigateToChild.
 */
package cn.valrorio.discover.pages.discover.report_records

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class NavigateToChildOne(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val navigatingToChild: MutableState<Boolean>,
    private val typeIndex: MutableIntState,
    private val currentBookIndex: MutableIntState,
    private val bookList: MutableState<List<ReportBookItem>>,
    private val batteryCount: MutableIntState,
) : (String, Map<String, Any?>) -> Unit {
    /**
     * Each call forwards the route and params unchanged, together with the same state holders
     * captured at construction, so all calls act on one screen's state.
     */
    override fun invoke(route: String, params: Map<String, Any?>) {
        onNavigate.navigateToChild(
            navigatingToChild = navigatingToChild,
            typeIndex = typeIndex,
            currentBookIndex = currentBookIndex,
            bookList = bookList,
            batteryCount = batteryCount,
            route = route,
            params = params,
        )
    }
}
