package cn.valrorio.book.pages.book.attendance.attendance

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.attendance.AttendanceTabState
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.StandardTabItem
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

/**
 * Cashbook attendance screen: a tab row, a pager with one page per tab, and the
 * effects that load the data and keep the selected tab, the pager and the saved
 * tab index in sync.
 */
@Composable
fun CashbookAttendancePage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AttendanceMain") }
    val scope = rememberCoroutineScope()
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val scrollState = rememberScrollState()

    // Holds a copy so the screen keeps a stable snapshot of the book instead of the service's live
    // object.
    val book = remember { mutableStateOf(getBookManagerService().getBook().copy()) }
    val manageGroupList = remember { mutableStateOf<List<AttendanceGroupItem>>(emptyList()) }
    val attendanceCount = remember { mutableIntStateOf(0) }
    // Restores the last tab saved for the current book, so reopening the screen shows the same
    // tab.
    val tabIndex = remember { mutableIntStateOf(AttendanceTabState.read(getBookManagerService().getBook().bookId)) }
    val lastBookId = remember { mutableLongStateOf(0L) }
    val pageVisitId = remember { mutableIntStateOf(0) }
    val permissionReady = remember { mutableStateOf(false) }
    val tabClickSwitching = remember { mutableStateOf(false) }
    val handledRouteOutClock = remember { mutableStateOf(false) }

    val isManager = isManager(book, manageGroupList)
    // While permissions are still loading, keep the manager tabs if one of them was selected
    val showTabs = isManager || (!permissionReady.value && tabIndex.intValue > 1)
    val attendanceCountValue = attendanceCount.intValue
    // Keyed on showTabs and the count so the badge on the statistics tab refreshes when
    // attendanceCount changes, not only when the tab set changes.
    val tabSpecs = remember(showTabs, attendanceCountValue) {
        buildList {
            add(AttendanceTabSpec(index = 0, title = "考勤打卡"))
            add(AttendanceTabSpec(index = 1, title = "我的考勤"))
            if (showTabs) {
                add(AttendanceTabSpec(index = 2, title = "公司考勤统计", badgeCount = attendanceCount.intValue))
                add(AttendanceTabSpec(index = 3, title = "考勤设置"))
            }
        }
    }
    // Clamps a saved index to the tabs that currently exist, e.g. saved index 3 with only two tabs
    // shows tab 1; the coerceAtLeast guard keeps the range valid if the list were ever empty.
    val selectedIndex = tabIndex.intValue.coerceIn(0, (tabSpecs.size - 1).coerceAtLeast(0))
    val pagerState = androidx.compose.foundation.pager.rememberPagerState(
        initialPage = selectedIndex,
        pageCount = { tabSpecs.size }
    )

    // Runs once per composition entry. Loading comes before the show event and the visit record,
    // and the route-out clock request is handled last so any navigation it triggers starts after
    // the data load has been issued.
    LaunchedEffect(Unit) {
        initPage(book, manageGroupList, attendanceCount, permissionReady, tabIndex, lastBookId, logger)
        loadData(book, logger, tabIndex, manageGroupList, attendanceCount, permissionReady)
        emitAttendanceEvent("attendance-com-show")
        visitPage(logger, pageVisitId)
        handleRouteOutClock(params, handledRouteOutClock, latestOnNavigate)
    }
    // Revalidates the selected tab whenever the manager group list or the book role changes, since
    // either can revoke access to manager tabs.
    LaunchedEffect(manageGroupList.value, book.value.bookRole) {
        ensureTabIndexValid(tabIndex, permissionReady, book, manageGroupList)
    }
    // Corrects an index that is not allowed for the current role and saves the corrected value,
    // then returns; the write changes tabIndex, so this effect reruns and scrolls the pager on
    // that pass.
    LaunchedEffect(tabIndex.intValue, tabSpecs.size) {
        val normalized = normalizeTabIndex(permissionReady, book, manageGroupList, tabIndex.intValue)
        if (tabIndex.intValue != normalized) {
            tabIndex.intValue = normalized
            AttendanceTabState.write(getBookManagerService().getBook().bookId, normalized)
            return@LaunchedEffect
        }
        // The pager follows tabIndex only when the target page exists, because tabSpecs may still
        // be shrinking or growing after a permission change.
        if (normalized in tabSpecs.indices && pagerState.currentPage != normalized) {
            pagerState.animateScrollToPage(normalized)
        }
    }
    // Runs only once a swipe or programmatic scroll settles; reading the page mid-scroll would
    // write intermediate pages back into tabIndex.
    LaunchedEffect(pagerState.isScrollInProgress, tabSpecs.size) {
        if (pagerState.isScrollInProgress) return@LaunchedEffect
        // Before permissions arrive, a saved manager tab (2 or 3) may not have a page yet, so the
        // pager's current page must not overwrite it.
        if (!permissionReady.value && tabIndex.intValue > 1) return@LaunchedEffect

        val swiped = normalizeTabIndex(permissionReady, book, manageGroupList, pagerState.currentPage)
        // A tab click also triggers an animated scroll, so the settle that follows it is consumed
        // here instead of being treated as a swipe; the click handler already saved the index and
        // loaded data.
        if (tabClickSwitching.value) {
            tabClickSwitching.value = false
            return@LaunchedEffect
        }
        if (swiped in tabSpecs.indices && tabIndex.intValue != swiped) {
            tabIndex.intValue = swiped
            AttendanceTabState.write(getBookManagerService().getBook().bookId, swiped)
            loadData(book, logger, tabIndex, manageGroupList, attendanceCount, permissionReady)
        }
    }
    DisposableEffect(Unit) {
        onDispose { }
    }

    Column(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AttendanceTopBar(
            book = book.value,
            onBack = latestOnBack.value,
            onSelectBook = { onSelectBookClick(latestOnNavigate) }
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp)
                .horizontalScroll(scrollState)
                .background(color = colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // spec.index is the tab's identity, and index is only its position in the row; both
            // are currently equal because tabs are added in order.
            tabSpecs.forEachIndexed { index, spec ->
                StandardTabItem(
                    title = spec.title,
                    selected = tabIndex.intValue == spec.index,
                    width = 45.dp,
                    startPadding = if (index == 0) 15.dp else 5.dp,
                    badgeCount = spec.badgeCount,
                    isFirst = index == 0,
                    onClick = {
                        val target = spec.index
                        val changed = tabIndex.intValue != target
                        tabClickSwitching.value = true
                        tabIndex.intValue = target
                        AttendanceTabState.write(getBookManagerService().getBook().bookId, target)
                        if (changed) {
                            scope.launch {
                                loadData(book, logger, tabIndex, manageGroupList, attendanceCount, permissionReady)
                            }
                        }
                    }
                )
            }
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_F0F0F0)
        )
        androidx.compose.foundation.pager.HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0))
        ) { page ->
            when (page) {
                0 -> AttendancePunchPage(isAdmin = isManager, onNavigate = latestOnNavigate.value)
                1 -> MyAttendancePage(isAdmin = isManager)
                2 -> CompanyAttendancePage()
                3 -> AttendanceSettingPage(onBack = {})
            }
        }
    }
}
