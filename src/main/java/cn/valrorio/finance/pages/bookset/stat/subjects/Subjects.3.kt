package cn.valrorio.finance.pages.bookset.stat.subjects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.utils.Uni
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.subjects.components.StatSubjectsPropertyListComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Applies a new parameter and saves page state without triggering a load.
 */
private fun applyParam(
    param: MutableState<SubjectParam>,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    dates: MutableState<List<String>>,
    nextParam: SubjectParam
) {
    // The parameter is set first so that savePageState stores the new value, not the old one.
    setParam(param, nextParam)
    savePageState(pageState, tabIndex, tabs, dates, param)
}

private fun onSearch(
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    dates: MutableState<List<String>>,
    param: MutableState<SubjectParam>,
    loading: MutableState<Boolean>,
    reloadCount: MutableIntState
) {
    Uni.hideKeyboard()
    // Search saves state and reloads with the current parameter; the keyword itself is already
    // applied on each change.
    savePageState(pageState, tabIndex, tabs, dates, param)
    requestLoad(tabs, loading, reloadCount, true)
}

private fun openDatePicker(
    pickerController: LabelPickerController,
    dates: MutableState<List<String>>,
    pickerTarget: MutableState<String>,
    param: MutableState<SubjectParam>,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    loading: MutableState<Boolean>,
    reloadCount: MutableIntState,
    target: String
) {
    Uni.hideKeyboard()
    val options = toDateOptions(dates.value)
    // Without date options there is nothing to pick, so the picker never opens and no state
    // changes.
    if (options.isEmpty()) return

    // The target is stored before opening because onSelected reads it back via currentPickerTarget
    // rather than capturing target, so both date buttons share one picker.
    setPickerTarget(pickerTarget, target)
    val selectedValue = if (target == "sdate") param.value.sdate else param.value.edate
    // With no saved month on this side, the picker opens on the current year-month.
    val selectedKey = selectedValue.ifBlank { currentYearMonth() }

    pickerController.open(
        LabelPickerOptions(
            columns = options,
            defaultIndex = resolvePickerIndexes(selectedKey, options),
            onSelected = { picked ->
                Uni.hideKeyboard()
                val year = toPickedYearMonth(picked, options) ?: return@LabelPickerOptions
                val nextMonth = "${year.first}-${padMonth(year.second)}"
                // Keep the range ordered: a start after the end snaps to the end, and vice versa.
                val nextParam = when (currentPickerTarget(pickerTarget)) {
                    "sdate" -> {
                        // Picking a start month later than the current end sets the start to the
                        // end month instead.
                        val sdate = if (compareYearMonth(nextMonth, param.value.edate) > 0) {
                            param.value.edate
                        } else {
                            nextMonth
                        }
                        param.value.copy(sdate = sdate)
                    }

                    "edate" -> {
                        // Picking an end month earlier than the current start sets the end to the
                        // start, so the range never inverts.
                        val edate = if (compareYearMonth(param.value.sdate, nextMonth) > 0) {
                            param.value.sdate
                        } else {
                            nextMonth
                        }
                        param.value.copy(edate = edate)
                    }

                    else -> param.value
                }
                setParam(param, nextParam)
                savePageState(pageState, tabIndex, tabs, dates, param)
                requestLoad(tabs, loading, reloadCount, true)
            }
        )
    )
}

private fun onTabClick(
    scope: CoroutineScope,
    tabs: MutableState<List<SubjectTabItem>>,
    tabIndex: MutableIntState,
    pageState: MutableLongState,
    dates: MutableState<List<String>>,
    param: MutableState<SubjectParam>,
    loading: MutableState<Boolean>,
    reloadCount: MutableIntState,
    pagerState: PagerState,
    newIndex: Int
) {
    // Out-of-range indexes and taps on the already active tab do nothing, which avoids a redundant
    // save, reload and pager animation.
    if (newIndex !in tabItems(tabs).indices || newIndex == currentTabIndex(tabIndex)) return
    // The index is updated and saved before the pager scrolls, so the list for the new page
    // already sees itself as active when it composes.
    setTabIndex(tabIndex, newIndex)
    savePageState(pageState, tabIndex, tabs, dates, param)
    // A tab switch requests a load with false, unlike search and date changes, which pass true.
    requestLoad(tabs, loading, reloadCount, false)
    // The scroll animation suspends, so it runs in the caller's coroutine scope instead of
    // blocking the click handler.
    scope.launch {
        pagerState.animateScrollToPage(newIndex)
    }
}

private fun navigateFromList(
    onNavigate: (String, Map<String, Any>) -> Unit,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    dates: MutableState<List<String>>,
    param: MutableState<SubjectParam>,
    route: String,
    params: Map<String, Any>
) {
    // State is saved before navigating away so the tab, dates and filters can be restored on
    // return.
    savePageState(pageState, tabIndex, tabs, dates, param)
    onNavigate(route, params)
}

private fun leavePage(onLeave: () -> Unit) {
    // Leaving the page clears the cache, so the next visit starts fresh rather than restoring this
    // session.
    SubjectsPageStateCache.clear()
    onLeave()
}

private fun onStartDatePick(
    pickerController: LabelPickerController,
    dates: MutableState<List<String>>,
    pickerTarget: MutableState<String>,
    param: MutableState<SubjectParam>,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    loading: MutableState<Boolean>,
    reloadCount: MutableIntState
) {
    openDatePicker(
        pickerController,
        dates,
        pickerTarget,
        param,
        pageState,
        tabIndex,
        tabs,
        loading,
        reloadCount,
        "sdate"
    )
}

private fun onEndDatePick(
    pickerController: LabelPickerController,
    dates: MutableState<List<String>>,
    pickerTarget: MutableState<String>,
    param: MutableState<SubjectParam>,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    loading: MutableState<Boolean>,
    reloadCount: MutableIntState
) {
    openDatePicker(
        pickerController,
        dates,
        pickerTarget,
        param,
        pageState,
        tabIndex,
        tabs,
        loading,
        reloadCount,
        "edate"
    )
}

private fun onKeywordChange(
    param: MutableState<SubjectParam>,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    dates: MutableState<List<String>>,
    value: String
) {
    // Typing only updates and saves the keyword; loading waits for onSearch.
    applyParam(param, pageState, tabIndex, tabs, dates, param.value.copy(keyword = value))
}

@Composable
private fun ColumnScope.subjectsPagerContent(
    pagerState: PagerState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    tabs: MutableState<List<SubjectTabItem>>,
    param: MutableState<SubjectParam>,
    tabIndex: MutableIntState,
    reloadCount: MutableIntState,
    loading: MutableState<Boolean>,
    pageState: MutableLongState,
    dates: MutableState<List<String>>
) {
    HorizontalPager(
        pagerState,
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
    ) { index ->
        val item = tabItems(tabs).getOrNull(index) ?: return@HorizontalPager
        StatSubjectsPropertyListComponent(
            type = item.type,
            param = currentParam(param).toPropertyListParam(),
            active = currentTabIndex(tabIndex) == index,
            reloadKey = currentReloadCount(reloadCount),
            refreshing = isLoading(loading),
            onNavigate = remember(onNavigate) {
                { route: String, params: Map<String, Any> ->
                    navigateFromList(
                        onNavigate,
                        pageState,
                        tabIndex,
                        tabs,
                        dates,
                        param,
                        route,
                        params
                    )
                }
            }
        )
    }
}
