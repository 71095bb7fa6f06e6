/*
 * Adapts a (route, params) navigation call so that each invocation reaches
 * statAssistcheckPageNavigateFromBalance. That function gets the wrapped onNavigate together with
 * the page's captured state holders for bsId, active tab, tabs, dates, start and end date,
 * keyword, search keyword and search version. The route and params of the current call are
 * appended last.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class AssistcheckNavigateFromBalance(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val bsIdState: MutableLongState,
    private val activeTabIndexState: MutableIntState,
    private val tabsState: MutableState<List<AssistcheckTabItem>>,
    private val datesState: MutableState<List<String>>,
    private val sdateState: MutableState<String>,
    private val edateState: MutableState<String>,
    private val keywordState: MutableState<String>,
    private val searchKeywordState: MutableState<String>,
    private val searchVersionState: MutableIntState
) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(route: String, params: Map<String, Any?>) {
        // Named arguments keep each of the ten captured values bound to the right parameter, even
        // though this constructor lists them in an order unlike the date-picker callback's.
        statAssistcheckPageNavigateFromBalance(
            onNavigate = onNavigate,
            bsIdState = bsIdState,
            activeTabIndexState = activeTabIndexState,
            tabsState = tabsState,
            datesState = datesState,
            sdateState = sdateState,
            edateState = edateState,
            keywordState = keywordState,
            searchKeywordState = searchKeywordState,
            searchVersionState = searchVersionState,
            route = route,
            params = params
        )
    }
}
