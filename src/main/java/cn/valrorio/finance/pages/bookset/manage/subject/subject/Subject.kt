package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val ROUTE_SUBJECT_ADD = "pages/bookset/manage/subject/add/add"

private const val ROUTE_SUBJECT_EDIT = "pages/bookset/manage/subject/edit/edit"

@Composable
fun SubjectPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BooksetSubject") }
    val scope = rememberCoroutineScope()
    val userId = remember { userService.getRuntimeUserId() }

    // Seeded with the current bookset id; initialize may replace it once params are applied.
    val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }
    val booksetRule = remember { mutableIntStateOf(0) }
    // Default segment lengths for subject codes until the bookset's own encoding is loaded.
    val encoder = remember { mutableStateOf(listOf(4, 2, 2, 2)) }
    val tabs = remember { mutableStateOf(createSubjectTabs(0)) }
    val activeTabIndex = remember { mutableIntStateOf(0) }
    val keyword = remember { mutableStateOf("") }
    val subjectsFlat = remember { mutableStateOf<List<SubjectTreeNode>>(emptyList()) }
    val subjectLists = remember { mutableStateOf<Map<Int, List<SubjectTreeNode>>>(emptyMap()) }
    val subjectTreeRefreshKey = remember { mutableLongStateOf(0L) }
    val isSearchVisible = remember { mutableStateOf(false) }
    val isLoadingSubjects = remember { mutableStateOf(false) }

    // pageCount is a lambda, so the pager follows later changes to the tab list without being
    // recreated.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { tabs.value.size })
    val latestRefresh = rememberUpdatedState<suspend () -> Unit> {
        loadSubjects(
            userId = userId,
            logger = logger,
            bsId = bsId,
            subjectsFlat = subjectsFlat,
            subjectLists = subjectLists,
            subjectTreeRefreshKey = subjectTreeRefreshKey,
            isLoadingSubjects = isLoadingSubjects,
            keyword = keyword,
            showLoading = false
        )
    }

    // Re-runs the full initialisation whenever a new params map is passed in.
    LaunchedEffect(params) {
        initialize(
            bsId = bsId,
            logger = logger,
            booksetRule = booksetRule,
            encoder = encoder,
            tabs = tabs,
            userId = userId,
            activeTabIndex = activeTabIndex,
            subjectsFlat = subjectsFlat,
            subjectLists = subjectLists,
            subjectTreeRefreshKey = subjectTreeRefreshKey,
            isLoadingSubjects = isLoadingSubjects,
            keyword = keyword
        )
    }

    // Debounce keyword changes before rebuilding the subject lists
    LaunchedEffect(keyword.value) {
        // Nothing to filter before the first load completes; the keyword is applied when the
        // initial data arrives.
        if (subjectsFlat.value.isEmpty()) return@LaunchedEffect
        // Each keystroke restarts this effect and cancels the pending delay, so only a keyword
        // left unchanged for 120 ms triggers a rebuild.
        delay(120)
        rebuildSubjectLists(
            keyword = keyword,
            subjectsFlat = subjectsFlat,
            subjectLists = subjectLists,
            subjectTreeRefreshKey = subjectTreeRefreshKey,
            list = subjectsFlat.value,
            query = keyword.value
        )
    }

    // Swiping the pager is the source of truth for the active tab; the check avoids a redundant
    // state write when a tab click already set it.
    LaunchedEffect(pagerState.currentPage) {
        if (activeTabIndex.intValue != pagerState.currentPage) {
            activeTabIndex.intValue = pagerState.currentPage
        }
    }

    // When the tab list shrinks, the active index may point past the end; clamp it to the last tab
    // and move the pager there too. With zero tabs lastIndex is -1, so it is coerced to 0.
    LaunchedEffect(tabs.value.size) {
        val lastIndex = (tabs.value.lastIndex).coerceAtLeast(0)
        if (activeTabIndex.intValue > lastIndex) {
            activeTabIndex.intValue = lastIndex
            pagerState.scrollToPage(lastIndex)
        }
    }

    DisposableEffect(Unit) {
        // ProcessLifecycleOwner reports app-wide foreground/background, so this fires when the
        // whole app goes to the background, not when this page is hidden.
        val lifecycleOwner = androidx.lifecycle.ProcessLifecycleOwner.get()
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_STOP) return@LifecycleEventObserver
            scope.launch {
                // latestRefresh is read at call time, so the refresh always uses the current
                // lambda rather than the one captured when the effect first ran; the reload runs
                // without the loading indicator.
                latestRefresh.value()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer must be removed on dispose, otherwise the process-wide lifecycle keeps this
        // page's scope and state alive after it leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    SubjectScreen(
        keyword = keyword.value,
        tabs = tabs.value,
        booksetRule = booksetRule.intValue,
        activeTabIndex = activeTabIndex.intValue,
        currentPage = pagerState.currentPage,
        onBack = onBack,
        onKeywordChange = { keyword.value = it },
        onSearch = { onSearch(scope = scope, subjectsFlat = subjectsFlat, keyword = keyword, subjectLists = subjectLists, subjectTreeRefreshKey = subjectTreeRefreshKey) },
        onAddRoot = {
            onAddRootSubject(
                onNavigate = onNavigate,
                booksetRule = booksetRule,
                tabs = tabs,
                activeTabIndex = activeTabIndex,
                encoder = encoder,
                subjectsFlat = subjectsFlat,
                keyword = keyword,
                bsId = bsId
            )
        },
        onTabClick = { index -> onTabClick(scope = scope, activeTabIndex = activeTabIndex, pagerState = pagerState, index = index) }
    ) {
        subjectPageContent(
            pagerState = pagerState,
            scope = scope,
            logger = logger,
            onNavigate = onNavigate,
            tabs = tabs,
            subjectLists = subjectLists,
            subjectTreeRefreshKey = subjectTreeRefreshKey,
            isSearchVisible = isSearchVisible,
            isLoadingSubjects = isLoadingSubjects,
            userId = userId,
            bsId = bsId,
            keyword = keyword,
            subjectsFlat = subjectsFlat,
            columnScope = this
        )
    }
}
