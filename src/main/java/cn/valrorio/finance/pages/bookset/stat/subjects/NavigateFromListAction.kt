/*
 * Copies the subjects page's Compose state into a process-wide cache, then passes the route and
 * parameters to the caller's navigation callback.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Keeps the current page state so it can be restored when coming back, then navigates.
internal fun navigateFromList(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    bsIdState: MutableLongState,
    activeTabIndexState: MutableIntState,
    tabsState: MutableState<List<SubjectTabItem>>,
    datesState: MutableState<List<String>>,
    subjectParamState: MutableState<SubjectParam>,
    route: String,
    params: Map<String, Any?>
) {
    // The save comes first, so the cache already holds the current values when onNavigate runs. A
    // later SubjectsPageStateCache.get returns this snapshot only for the same bsId.
    SubjectsPageStateCache.save(
        SubjectsPageSnapshot(
            bsId = bsIdState.longValue,
            activeTabIndex = activeTabIndexState.intValue,
            tabs = tabsState.value,
            dates = datesState.value,
            subjectParam = subjectParamState.value
        )
    )
    onNavigate(route, params)
}
