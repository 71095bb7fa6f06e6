package cn.valrorio.finance.pages.bookset.stat.subjects

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

/**
 * Tab entries are either a main tab, carrying an optional id, an enabled flag and a children flag,
 * or a project tab with only a title.
 */
sealed class SubjectTabItem {
    abstract val title: String
}

data class MainTabItem(
    val id: Int?,
    override val title: String,
    val enabled: Boolean,
    val hasChildren: Boolean
) : SubjectTabItem()

data class ProjectTabItem(
    override val title: String
) : SubjectTabItem()

@Composable
fun StatSubjectsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>?) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("StatSubjects") }
    val scope = rememberCoroutineScope()
    val controller = remember { LabelPickerController() }
    // The user id is read once per composition and reused for the rule and date loads.
    val userId = remember { getUserService().getRuntimeUserId() }

    var activeTab by remember { mutableIntStateOf(0) }
    var tabs by remember { mutableStateOf<List<SubjectTabItem>>(emptyList()) }
    var dates by remember { mutableStateOf<List<String>>(emptyList()) }
    var subjectParam by remember { mutableStateOf(SubjectParam()) }
    var keyword by remember { mutableStateOf("") }
    var loadSignal by remember { mutableIntStateOf(0) }
    var showLoading by remember { mutableStateOf(false) }
    var bsId by remember { mutableLongStateOf(getBooksetManagerService().getCurrentBsId()) }

    // The page count lambda reads tabs, so the pager follows the tab list once it is built or
    // restored.
    val pagerState = rememberPagerState(initialPage = 0) { tabs.size }

    LaunchedEffect(params) {
        // ensureContext can replace bsId through the callback. The cache lookup uses the resolved
        // id, not the value captured before the call.
        val resolvedBsId = ensureContext(bsId) { bsId = it }
        // On a cache hit the state is restored and the function returns, so the rule, tabs and
        // dates are not fetched again. The load is requested with forceApiLoad = false.
        SubjectsPageStateCache.get(resolvedBsId)?.let { cache ->
            bsId = cache.bsId
            tabs = cache.tabs
            dates = cache.dates
            subjectParam = cache.subjectParam
            // An empty cached tab list gives lastIndex -1, and coerceIn(0, -1) throws, so the
            // upper bound is raised to 0 first.
            activeTab = cache.activeTabIndex.coerceIn(0, cache.tabs.lastIndex.coerceAtLeast(0))
            requestLoad(forceApiLoad = false, loadSignal = loadSignal, showLoading = showLoading, setLoadSignal = { loadSignal = it }, setShowLoading = { showLoading = it }, tabs = tabs)
            return@LaunchedEffect
        }

        val currentYearMonth = currentYearMonth()
        // This default range applies until the dates load. It is only replaced if a non-blank
        // latest date arrives.
        subjectParam = SubjectParam(startDate = currentYearMonth, endDate = currentYearMonth)

        val currentRule = loadBooksetRule(logger, bsId, userId) { bsId = it }
        val builtTabs = buildSubjectTabs(currentRule)
        tabs = builtTabs
        // This clamps a previously selected index into the new tab list. The lastIndex is raised
        // to 0 so an empty list does not throw.
        activeTab = activeTab.coerceIn(0, builtTabs.lastIndex.coerceAtLeast(0))

        loadDates(
            runtimeUserId = userId,
            logger = logger,
            bsId = bsId,
            setDates = { dates = it },
            getActiveTab = { activeTab },
            getTabs = { tabs },
            getSubjectParam = { subjectParam },
            setSubjectParam = { subjectParam = it },
            setShowLoading = { showLoading = it },
            setLoadSignal = { loadSignal = it },
            afterDatesLoaded = { loadedDates ->
                loadedDates.lastOrNull()?.let { latestDate ->
                    if (latestDate.isNotBlank()) {
                        // The last entry of the loaded dates becomes both the start and the end of
                        // the range. A blank or missing entry leaves the current year-month
                        // default in place.
                        subjectParam = subjectParam.copy(startDate = latestDate, endDate = latestDate)
                    }
                }
                savePageState(
                    bsId = bsId,
                    activeTab = activeTab,
                    tabs = tabs,
                    dates = dates,
                    subjectParam = subjectParam
                )
            }
        )
    }

    LaunchedEffect(pagerState.currentPage) {
        // This effect only acts when the pager and activeTab disagree. A swipe therefore saves and
        // loads once, and a scroll started by the effect below settles without a second load.
        if (tabs.isNotEmpty() && activeTab != pagerState.currentPage) {
            activeTab = pagerState.currentPage
            // State is saved before the load is requested, so a cache restore returns to the tab
            // that was last swiped to.
            savePageState(bsId, activeTab, tabs, dates, subjectParam)
            requestLoad(false, loadSignal, showLoading, { loadSignal = it }, { showLoading = it }, tabs)
        }
    }

    LaunchedEffect(tabs.size, activeTab) {
        // The isNotEmpty guard is needed because coerceIn(0, tabs.lastIndex) throws when tabs is
        // empty. Scrolling only on a mismatch keeps this effect and the currentPage effect from
        // triggering each other.
        if (tabs.isNotEmpty() && pagerState.currentPage != activeTab.coerceIn(0, tabs.lastIndex)) {
            pagerState.scrollToPage(activeTab.coerceIn(0, tabs.lastIndex))
        }
    }

    SubjectsScreen(
        subjectParam = subjectParam,
        tabs = tabs,
        activeTab = activeTab.coerceIn(0, tabs.lastIndex.coerceAtLeast(0)),
        currentPage = pagerState.currentPage,
        onBackClick = { leavePage(onBack) },
        onStartDateClick = {
            pickDate(
                controller = controller,
                dates = dates,
                keyword = keyword,
                subjectParam = subjectParam,
                isStartDate = true,
                onPicked = { picked ->
                    subjectParam = picked
                    savePageState(bsId, activeTab, tabs, dates, subjectParam)
                    requestLoad(false, loadSignal, showLoading, { loadSignal = it }, { showLoading = it }, tabs)
                }
            )
        },
        onEndDateClick = {
            pickDate(
                controller = controller,
                dates = dates,
                keyword = keyword,
                subjectParam = subjectParam,
                isStartDate = false,
                onPicked = { picked ->
                    subjectParam = picked
                    savePageState(bsId, activeTab, tabs, dates, subjectParam)
                    requestLoad(false, loadSignal, showLoading, { loadSignal = it }, { showLoading = it }, tabs)
                }
            )
        },
        onKeywordChange = { value ->
            onKeywordChange(
                bsId = bsId,
                activeTab = activeTab,
                tabs = tabs,
                dates = dates,
                subjectParam = subjectParam,
                setSubjectParam = { subjectParam = it },
                value = value
            )
        },
        onSearchClick = { onSearch(bsId, activeTab, tabs, dates, subjectParam, { showLoading = it }, { loadSignal = it }) },
        onTabClick = { index ->
            onTabClick(
                index = index,
                tabs = tabs,
                activeTab = activeTab,
                bsId = bsId,
                dates = dates,
                subjectParam = subjectParam,
                setActiveTab = { activeTab = it },
                setShowLoading = { showLoading = it },
                setLoadSignal = { loadSignal = it },
                scrollToPage = { targetIndex -> scope.launch { pagerState.scrollToPage(targetIndex) } }
            )
        },
        content = {
            statSubjectsContent(
                pagerState = pagerState,
                tabs = tabs,
                activeTab = activeTab,
                bsId = bsId,
                dates = dates,
                subjectParam = subjectParam,
                loadSignal = loadSignal,
                showLoading = showLoading,
                onNavigate = onNavigate
            )
        }
    )

    LabelPicker(controller = controller)
}

@Composable
private fun ColumnScope.statSubjectsContent(
    pagerState: PagerState,
    tabs: List<SubjectTabItem>,
    activeTab: Int,
    bsId: Long,
    dates: List<String>,
    subjectParam: SubjectParam,
    loadSignal: Int,
    showLoading: Boolean,
    onNavigate: (String, Map<String, Any>?) -> Unit
) {

}
