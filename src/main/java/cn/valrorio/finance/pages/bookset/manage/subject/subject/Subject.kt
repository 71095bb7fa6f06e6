/*
 * Shows a book set's accounting subjects as one searchable tree per subject type, with one
 * swipeable tab per type, and opens the add and edit pages. SubjectPage keeps all page state in
 * remembered Compose states and passes them into plain top-level handlers. initialize loads the
 * book set meta and then the subjects. Each load posts to the subject endpoint, turns the reply
 * into SubjectTreeNode values through the loose JSON readers at the end of the file, and hands
 * them to rebuildSubjectLists. The pager reads subjectLists by subject type. Keyword edits,
 * pull-to-refresh, the app going to the background and the add/edit events all lead back to a
 * reload or a rebuild.
 */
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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Refresher
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeDisplayRow
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.flattenSubjectTreeRows
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeRow
import org.json.JSONObject
import org.json.JSONArray

private const val ROUTE_SUBJECT_ADD = "pages/bookset/manage/subject/add/add"

private const val ROUTE_SUBJECT_EDIT = "pages/bookset/manage/subject/edit/edit"

/**
 * params only keys the initial load: any change to the map reruns initialize, and its contents are
 * not read here. Navigation goes through onNavigate as a route plus a parameter map.
 */
@Composable
fun SubjectPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BooksetSubject") }
    val scope = rememberCoroutineScope()
    val userId = remember { userService.getRuntimeUserId() }

    // Seeded from the service. Each load and click handler writes the resolved id back, so later
    // handlers reuse the last positive value.
    val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }
    val booksetRule = remember { mutableIntStateOf(0) }
    // Code segment lengths per level. Only the first entry is read here, to size a new root code
    // in onAddRootSubject.
    val encoder = remember { mutableStateOf(listOf(4, 2, 2, 2)) }
    // Starts with the five-tab layout. The tab state is handed to loadBooksetMeta during
    // initialize.
    val tabs = remember { mutableStateOf(createSubjectTabs(0)) }
    val activeTabIndex = remember { mutableIntStateOf(0) }
    val keyword = remember { mutableStateOf("") }
    // Top-level entries from the last load, across all types. Add, edit and search read from this
    // list.
    val subjectsFlat = remember { mutableStateOf<List<SubjectTreeNode>>(emptyList()) }
    // Trees keyed by subject type, which is not the tab index: with rule 1 the tab at index 2 has
    // type 5.
    val subjectLists = remember { mutableStateOf<Map<Int, List<SubjectTreeNode>>>(emptyMap()) }
    // Passed to SubjectTabPage as a remember key, so any increment re-flattens the rows even when
    // the list compares equal.
    val subjectTreeRefreshKey = remember { mutableLongStateOf(0L) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingSubjects = remember { mutableStateOf(false) }

    // pageCount reads the tab state, so the pager follows changes to the tab list.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { tabs.value.size })
    // The observers registered once by DisposableEffect(Unit) read .value at call time, so they
    // always run this latest lambda and not the one captured on first composition. This reload
    // skips the loading overlay.
    val latestRefresh = rememberUpdatedState<suspend () -> Unit> {
        subjectPageLoadSubjects(userId, logger, bsId, subjectsFlat, subjectLists, subjectTreeRefreshKey, isLoadingSubjects, keyword, showLoading = false)
    }

    // A new params value cancels a still-running initialize and starts it again.
    LaunchedEffect(params) {
        initialize(
            bsId, logger, booksetRule, encoder, tabs, userId, activeTabIndex,
            subjectsFlat, subjectLists, subjectTreeRefreshKey, isLoadingSubjects, keyword
        )
    }

    // Debounce keyword changes before rebuilding the subject lists
    LaunchedEffect(keyword.value) {
        // Before the first load there is nothing to filter.
        if (subjectsFlat.value.isEmpty()) return@LaunchedEffect
        // A newer keyword restarts this effect and cancels the delay. Typing "abc" quickly
        // therefore rebuilds once, for "abc", 120 ms after the last keystroke.
        delay(120)
        rebuildSubjectLists(keyword, subjectsFlat, subjectLists, subjectTreeRefreshKey, subjectsFlat.value, keyword.value)
    }

    // Swipes move only the pager. This copies the settled page into activeTabIndex so the tab
    // highlight follows.
    LaunchedEffect(pagerState.settledPage) {
        if (activeTabIndex.intValue != pagerState.settledPage) {
            activeTabIndex.intValue = pagerState.settledPage
        }
    }

    // When the tab list shrinks, e.g. from six to five tabs with index 5 selected, both the index
    // and the pager move to 4. A growing list needs no change.
    LaunchedEffect(tabs.value.size) {
        val lastIndex = (tabs.value.lastIndex).coerceAtLeast(0)
        if (activeTabIndex.intValue > lastIndex) {
            activeTabIndex.intValue = lastIndex
            pagerState.scrollToPage(lastIndex)
        }
    }

    DisposableEffect(Unit) {
        // Process-wide lifecycle: ON_STOP comes when the whole app goes to the background, not
        // when another in-app page covers this one.
        val lifecycleOwner = androidx.lifecycle.ProcessLifecycleOwner.get()
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_STOP) return@LifecycleEventObserver
            // The observer is not a coroutine, so the suspend reload is launched in the
            // composition scope, which ends when the page leaves composition.
            scope.launch {
                latestRefresh.value()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without removal, the process-level observer would outlive the page and keep reloading
        // into discarded state.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The add and edit pages fire these events after a save; both reload the list.
    DisposableEffect(Unit) {
        // this is the DisposableEffectScope. The helper builds the onDispose result that this
        // effect returns.
        subscribeReloadEvents(scope, latestRefresh, this)
    }

    // onKeywordSubmit rebuilds right away, while onKeywordChange goes through the 120 ms keyword
    // effect above.
    SubjectScreen(
        keyword = keyword.value,
        tabs = tabs.value,
        booksetRule = booksetRule.intValue,
        activeTabIndex = activeTabIndex.intValue,
        pagerStatePage = pagerState.currentPage,
        onBack = onBack,
        onKeywordChange = { keyword.value = it },
        onKeywordSubmit = { onSearch(scope, subjectsFlat, keyword, subjectLists, subjectTreeRefreshKey) },
        onAddRootSubject = { onAddRootSubject(onNavigate, booksetRule, tabs, activeTabIndex, encoder, subjectsFlat, keyword, bsId) },
        onTabClick = { index -> onTabClick(scope, activeTabIndex, pagerState, index) }
    ) {
        // Page indexes line up with tab indexes. Each page looks up its tab's type and shows that
        // type's tree.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) { page ->
            val type = tabs.value.getOrNull(page)?.type ?: return@HorizontalPager
            // An index with no tab, as while the tab list shrinks, renders nothing. A type with no
            // tree gets an empty list, which shows the empty state once loading ends.
            SubjectTabPage(
                menuList = subjectLists.value[type].orEmpty(),
                refreshKey = subjectTreeRefreshKey.longValue,
                isRefreshing = isRefreshing.value,
                isLoading = isLoadingSubjects.value,
                onRefresh = {
                    onPullRefresh(
                        scope, isRefreshing, userId, logger, bsId, subjectsFlat, subjectLists,
                        subjectTreeRefreshKey, isLoadingSubjects, keyword
                    )
                },
                onSubjectClick = { node -> onSubjectClick(scope, userId, onNavigate, logger, bsId, subjectsFlat, node) },
            )
        }
    }
}

/**
 * Loads every subject of the book set for the user and rebuilds the lists. Failures leave the
 * current lists as they are and show a toast.
 */
private suspend fun subjectPageLoadSubjects(
    uid: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    subjects: MutableState<List<SubjectTreeNode>>,
    childrenByParent: MutableState<Map<Int, List<SubjectTreeNode>>>,
    reloadNonce: MutableLongState,
    isLoading: MutableState<Boolean>,
    searchText: MutableState<String>,
    showLoading: Boolean = true
) {
    // Falls back to the current book set when no book set has been selected yet.
    val preferredBsId = readBsId(bsIdState)
    // A stored id of 0 falls back to the service's current id. The result is written back even
    // when it is still 0.
    val bsId = if (preferredBsId > 0L) preferredBsId else getBooksetManagerService().getCurrentBsId()
    writeBsId(bsIdState, bsId)
    // With no user or no book set there is nothing to ask for. The lists are cleared and the
    // refresh key is bumped, so the pager drops its old rows.
    if (uid <= 0L || bsId <= 0L) {
        setSubjects(subjects, emptyList())
        setChildrenByParent(childrenByParent, emptyMap())
        writeReloadNonce(reloadNonce, readReloadNonce(reloadNonce) + 1L)
        return
    }
    try {
        // showLoading defaults to true, but every call in this file passes false, so only
        // isLoading changes on these paths.
        if (showLoading) {
            Uni.showLoading()
        }
        setLoading(isLoading, true)
        // The request runs on the IO dispatcher. Its result resumes on the caller's dispatcher.
        val payload = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>(
                url = "finance/subject/get",
                data = mapOf(
                    "uid" to uid,
                    "bsId" to bsId
                )
            )
        }
        // responseCode reads "code" and falls back to "status". A reply that has neither reads as
        // 0 and takes the toast branch.
        if (payload.responseCode() == 200) {
            // Parsing runs on the Default dispatcher. A reply without data.subjects, or whose
            // entries are not objects, yields fewer or no nodes rather than an error.
            val list = withContext(Dispatchers.Default) {
                (payload["data"].asMap()?.get("subjects").asList())
                    .mapNotNull { item ->
                        item.asMap()?.toSubjectTreeNode()
                    }
            }
            rebuildSubjectLists(searchText, subjects, childrenByParent, reloadNonce, list)
        } else {
            // Nothing is written to the lists on this branch, so the previous subjects stay on
            // screen.
            Uni.showToast(payload["msg"].asString("获取科目失败"))
        }
    } catch (e: CancellationException) {
        // Rethrown so that leaving the page during a request ends the coroutine without the
        // network toast.
        throw e
    } catch (e: Exception) {
        // Logs the exception itself when it has no message.
        logger.error("[BooksetSubject] get list failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // Runs on success, failure and cancellation alike, so the isLoading flag is always
        // cleared.
        if (showLoading) {
            Uni.hideLoading()
        }
        setLoading(isLoading, false)
    }
}

/**
 * 初始化：同步当前账套ID，加载账套信息后再加载科目列表
 */
private suspend fun initialize(
    bsId: MutableLongState,
    logger: Logger,
    accountingSystem: MutableIntState,
    subjectTypes: MutableState<List<Int>>,
    tabs: MutableState<List<SubjectTabItem>>,
    userId: Long,
    selectedTab: MutableIntState,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    subjectLists: MutableState<Map<Int, List<SubjectTreeNode>>>,
    subjectTreeRefreshKey: MutableLongState,
    isLoadingSubjects: MutableState<Boolean>,
    keyword: MutableState<String>
) {
    // Reads the service's currentBsId property, not the stored state, so each initialize starts
    // from the service's book set.
    bsId.longValue = booksetManagerService.currentBsId
    // The meta step receives the rule, encoder and tab states and finishes before the subject
    // request starts.
    loadBooksetMeta(logger, bsId, accountingSystem, subjectTypes, tabs, userId, selectedTab)
    subjectPageLoadSubjects(
        userId, logger, bsId, subjectsFlat, subjectLists, subjectTreeRefreshKey,
        isLoadingSubjects, keyword, false
    )
}

/**
 * 根据搜索关键字重新构建平铺列表
 */
private fun onSearch(
    scope: CoroutineScope,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    keyword: MutableState<String>,
    subjectLists: MutableState<Map<Int, List<SubjectTreeNode>>>,
    subjectTreeRefreshKey: MutableLongState
) {
    // Runs at once on submit. Before the first load it rebuilds from an empty list.
    scope.launch {
        // 使用统一方法重新构建搜索结果
        val flatList = subjectsFlat.value
        val searchText = keyword.value
        rebuildSubjectLists(keyword, subjectsFlat, subjectLists, subjectTreeRefreshKey, flatList, searchText)
    }
}

/**
 * 下拉刷新：重新加载科目（不显示加载指示）
 */
internal fun onPullRefresh(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    subjectLists: MutableState<Map<Int, List<SubjectTreeNode>>>,
    subjectTreeRefreshKey: MutableLongState,
    isLoadingSubjects: MutableState<Boolean>,
    keyword: MutableState<String>
) {
    // Ignores pulls while one refresh is still running.
    if (isRefreshing.value) return

    scope.launch {
        // The finally block resets the flag after success, failure or cancellation, so the
        // refresher never stays stuck.
        isRefreshing.value = true
        try {
            subjectPageLoadSubjects(
                userId, logger, bsId, subjectsFlat, subjectLists, subjectTreeRefreshKey,
                isLoadingSubjects, keyword, false
            )
        } finally {
            isRefreshing.value = false
        }
    }
}

/**
 * 处理Tab点击事件
 */
private fun onTabClick(
    scope: CoroutineScope,
    selectedTab: MutableIntState,
    pagerState: PagerState,
    index: Int
) {
    // Tapping the active tab does nothing.
    if (index == selectedTab.intValue) return

    // Set before the animation so the highlight moves at once. The settledPage effect sees the
    // same index when the scroll ends.
    selectedTab.intValue = index
    scope.launch {
        pagerState.animateScrollToPage(index)
    }
}

/**
 * 获取当前Tab对应的科目类型
 */
private fun getCurrentTabType(
    tabs: MutableState<List<SubjectTabItem>>,
    selectedTab: MutableIntState
): Int {
    // An out-of-range index falls back to type 0, the first tab type in both layouts.
    return tabs.value.getOrNull(selectedTab.intValue)?.type ?: 0
}

/**
 * 获取当前Tab的平铺列表（带搜索过滤和排序）
 */
private fun getCurrentFlatList(
    tabs: MutableState<List<SubjectTabItem>>,
    selectedTab: MutableIntState,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    keyword: MutableState<String>
): List<SubjectTreeNode> {
    val currentTabType = getCurrentTabType(tabs, selectedTab)
    // Filters by type, then by keyword, then sorts by code. Only top-level entries of the flat
    // list are seen.
    val flatList = subjectsFlat.value.filter { it.type == currentTabType }

    // 过滤搜索
    val filteredList = flatList.filterByKeyword(keyword.value)

    // 按科目代码排序（数字类型智能排序）
    return filteredList.sortedWith(subjectCodeComparator())
}

/**
 * Opens the add page for a new root subject of the active tab's type. It passes the full subject
 * list and a suggested next code.
 */
private fun onAddRootSubject(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    actionState: MutableIntState,
    tabItems: MutableState<List<SubjectTabItem>>,
    tabIndex: MutableIntState,
    levelIds: MutableState<List<Int>>,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    searchText: MutableState<String>,
    bsId: MutableLongState
) {
    // Same rule check as the nav bar label, so a tap under any other rule does nothing.
    if (getRuleValue(actionState) != 1) {
        return
    }
    val type = getCurrentTabType(tabItems, tabIndex)
    // Code length for the new root: first entry minus one when positive, otherwise 1
    val targetLevelId = getEncoderValue(levelIds).getOrNull(0)
    // With a first entry of 4 the default root length is 3; an absent, zero or negative entry
    // gives 1.
    val defaultLevel = targetLevelId
        ?.takeIf { it > 0 }
        ?.minus(1)
        ?: 1
    // Roots are the current tab's entries with a blank parent, taken after the keyword filter. The
    // next code is therefore counted from the roots that match the search.
    val allRoots = getCurrentFlatList(tabItems, tabIndex, subjectsFlat, searchText)
        .filter { it.parent.isBlank() }
    // With roots "1001" and "1002" and a default level of 3, the result is "1003". With no roots
    // it is "0001".
    val nextCode = makeNextCode(
        allRoots.sortedWith(subjectCodeComparator()),
        defaultLevel
    )
    // Placeholder parent carrying only the book set id and the tab type.
    val newNode = SubjectTreeNode(
        bsId = getBsIdValue(bsId),
        type = type
    )
    // Carries every type's subjects, not only the active tab's.
    val listData = getFlatValue(subjectsFlat).map { it.toRouteMap() }
    // level 0 and a placeholder parent mark the new subject as a root.
    onNavigate(
        "pages/bookset/manage/subject/add/add",
        mapOf(
            "event" to "subject.type",
            "list" to listData,
            "item" to mapOf(
                "isAdd" to true,
                "isDel" to false,
                "parent" to newNode.toRouteMap(),
                "level" to 0,
                "used" to false,
                "acUsed" to false,
                "next" to nextCode
            )
        )
    )
}

/**
 * Fetches the used flags for the tapped subject and then opens the edit page with its parent,
 * depth and delete permission.
 */
private fun onSubjectClick(
    scope: CoroutineScope,
    userId: Long,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    logger: Logger,
    bsId: MutableLongState,
    subjectsFlat: MutableState<List<SubjectTreeNode>>,
    clickedNode: SubjectTreeNode
) {
    scope.launch {
        // Fall back to the service's current bookset when none is stored yet
        val bid = getBsIdValue(bsId).takeIf { it > 0L }
            ?: booksetManagerService.currentBsId
        // Keeps the resolved id so later handlers skip the fallback.
        setBsIdValue(bsId, bid)
        // A missing user or book set gets the same toast as a network failure.
        if (userId <= 0L || bid <= 0L) {
            Uni.showToast("网络异常，请稍后再试")
            return@launch
        }
        try {
            // Unlike the reloads, this path shows the blocking overlay. It is hidden in the
            // finally block.
            Uni.showLoading()
            val resp: Map<String, Any?> = withContext(Dispatchers.IO) {
                fetchSubjectStatus(userId, bid, clickedNode)
            }
            if (resp.responseCode() == 200) {
                val data = resp["data"].asMap()
                val flat = getFlatValue(subjectsFlat)
                // Found only among top-level entries by code. A root, or a parent not in the list,
                // sends "" as the parent.
                val parentNode = flat.firstOrNull { it.code == clickedNode.parent }
                // The edit route receives the same "event" and "list" keys as the add route.
                onNavigate(
                    "pages/bookset/manage/subject/edit/edit",
                    mapOf(
                        "event" to "subject.type",
                        "list" to getFlatValue(subjectsFlat).map { it.toRouteMap() },
                        "item" to mapOf(
                            "isAdd" to false,
                            "isDel" to clickedNode.canDeleteIn(flat),
                            "parent" to (parentNode?.toRouteMap() ?: ""),
                            "subject" to clickedNode.toRouteMap(),
                            "level" to clickedNode.levelIn(flat, isAdd = false),
                            "used" to data?.get("used").asBoolean(false),
                            "acUsed" to data?.get("acUsed").asBoolean(false)
                        )
                    )
                )
            } else {
                // The server message is shown when present. A blank or missing message falls back
                // to the default text.
                Uni.showToast(resp["msg"].asString("加载失败"))
            }
        } catch (err: CancellationException) {
            // Rethrown so that a cancelled open skips the toast.
            throw err
        } catch (err: Exception) {
            logger.error("[BooksetSubject] open subject failed", err.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Both events run the same reload. Each delivery launches its own coroutine, so two events in
 * quick succession start two overlapping loads.
 */
private fun subscribeReloadEvents(
    scope: CoroutineScope,
    state: State<suspend () -> Unit>,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    // The token returned by on is what off needs at dispose time.
    val typeToken = EventUtil.on("subject.type") { _ ->
        scope.launch {
            state.value()
        }
    }
    val editToken = EventUtil.on("subject.edittype") { _ ->
        scope.launch {
            state.value()
        }
    }
    // Drop both event subscriptions when the effect leaves the composition
    return effectScope.onDispose {
        EventUtil.off(typeToken)
        EventUtil.off(editToken)
    }
}


/**
 * Stateless frame that places the nav bar, search row, tab strip and a 5 dp gap above the pager
 * slot. The slot runs in the Column's scope so it can use weight(1f) to fill the remaining height.
 */
@Composable
private fun SubjectScreen(
    keyword: String,
    tabs: List<SubjectTabItem>,
    booksetRule: Int,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onKeywordSubmit: () -> Unit,
    onAddRootSubject: () -> Unit,
    onTabClick: (Int) -> Unit,
    pager: @Composable ColumnScope.() -> Unit
) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The right action shows only under rule 1. Any other rule passes an empty label.
        NavBar(
            title = "科目设置",
            rightText = if (booksetRule == 1) "新增一级科目" else "",
            onBackClick = onBack,
            onRightClick = onAddRootSubject
        )

        SubjectSearchRow(
            keyword = keyword,
            onKeywordChange = onKeywordChange,
            onKeywordSubmit = onKeywordSubmit
        )

        SubjectTabs(
            tabs = tabs,
            activeTabIndex = activeTabIndex,
            pagerStatePage = pagerStatePage,
            onTabClick = onTabClick
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .background(colorResource(id = R.color.color_F0F0F0))
        )

        pager()
    }
}

@Composable
private fun SubjectSearchRow(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onKeywordSubmit: () -> Unit
) {
    // Fixed 45 dp white strip. The input takes 92% of the width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every keystroke goes to onKeywordChange, and submit goes to onKeywordSubmit.
        SearchInputBar(
            modifier = Modifier
                .fillMaxWidth(fraction = 0.92f)
                .padding(start = 15.dp, end = 15.dp),
            placeholder = "快速搜索",
            text = keyword,
            onTextChange = onKeywordChange,
            onTextSubmit = { onKeywordSubmit() }
        )
    }
}

@Composable
private fun SubjectTabs(
    tabs: List<SubjectTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onTabClick: (Int) -> Unit,
) {
    // Items are keyed by tab type, which is unique in both tab layouts. A LazyRow with duplicate
    // keys throws.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(43.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        itemsIndexed(
            items = tabs,
            key = { _, item -> item.type },
        ) { index, tab ->
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = ripple(bounded = false),
                    ) {
                        // Reports the position in the list, not the subject type.
                        onTabClick(index)
                    }
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The highlight follows activeTabIndex and falls back to the pager page only when
                // the index is negative.
                Text(
                    text = tab.name,
                    fontSize = 15.sp,
                    color = if (index == (if (activeTabIndex >= 0) activeTabIndex else pagerStatePage)) {
                        colorResource(R.color.color_009788)
                    } else {
                        colorResource(R.color.color_333333)
                    },
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Renders one type's tree as indented rows inside pull-to-refresh. An empty state appears when
 * there are no rows and no load is running.
 */
@Composable
private fun SubjectTabPage(
    menuList: List<SubjectTreeNode>,
    refreshKey: Long,
    isRefreshing: Boolean,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    onSubjectClick: (SubjectTreeNode) -> Unit,
) {
    // Flattening reruns only when the list or the refresh key changes, not on every recomposition.
    val rows = remember(menuList, refreshKey) {
        flattenSubjectTreeRows(menuList)
    }

    Refresher(
        refreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (rows.isNotEmpty()) {
                // Keys take the form type-code-depth, e.g. "0-1001-0". They stay unique as long as
                // no two rows share all three.
                items(
                    items = rows,
                    key = { row: SubjectTreeDisplayRow ->
                        "${row.node.type}-${row.node.code}-${row.level}"
                    }
                ) { row ->
                    SubjectTreeRow(row.node, row.level) { onSubjectClick(row.node) }
                }
            } else if (!isLoading) {
                // While loading, an empty list shows only the spacer, not the empty state.
                item { BooksetStatEmptyState(isLoading = false) }
            }

            item {
                // Always added, even when the list is empty, to leave 60 dp of space at the
                // bottom.
                Spacer(modifier = Modifier.height(60.dp))
            }
        }
    }
}

/**
 * Rule 1 inserts 共同 (type 5) after 负债, so tab order differs from type order. Every other rule, 0
 * included, gets the five-tab layout.
 */
internal fun createSubjectTabs(rule: Int): List<SubjectTabItem> {
    return if (rule == 1) {
        listOf(
            SubjectTabItem("资产", 0),
            SubjectTabItem("负债", 1),
            SubjectTabItem("共同", 5),
            SubjectTabItem("权益", 2),
            SubjectTabItem("成本", 3),
            SubjectTabItem("损益", 4),
        )
    } else {
        listOf(
            SubjectTabItem("资产", 0),
            SubjectTabItem("负债", 1),
            SubjectTabItem("权益", 2),
            SubjectTabItem("成本", 3),
            SubjectTabItem("损益", 4),
        )
    }
}

/**
 * Reads the bookset rule and encoder from the entity's JSON text.
 */
internal fun BooksetEntity?.parseSubjectBooksetMeta(): SubjectBooksetMeta {
    // A null entity or blank JSON gives the default meta.
    val json = this?.jsonData?.trim().orEmpty()
    if (json.isEmpty()) return SubjectBooksetMeta()

    // Malformed JSON also gives the default meta. A missing rule reads as 0. Non-numeric encoder
    // entries become 0, e.g. [4, "2", "x"] gives [4, 2, 0].
    return runCatching {
        val root = JSONObject(json)
        val rule = root.opt("rule").asInt()
        // An empty encoder falls back to the default code segment lengths
        val encoder = root.opt("encoder").asList()
            .map { it.asInt() }
            .ifEmpty { listOf(4, 2, 2, 2) }
        SubjectBooksetMeta(rule = rule, encoder = encoder)
    }.getOrElse {
        SubjectBooksetMeta()
    }
}

/**
 * Missing fields fall back to defaults: 0 for numbers, "" for text, true for status and false for
 * the two flags. Children are converted recursively.
 */
private fun Map<String, Any?>.toSubjectTreeNode(): SubjectTreeNode {
    return SubjectTreeNode(
        id = this["id"].asLong(),
        bsId = this["bsId"].asLong(),
        code = this["code"].asString(),
        key = this["key"].asString(),
        name = this["name"].asString(),
        orien = this["orien"].asInt(),
        parent = this["parent"].asString(),
        status = this["status"].asBoolean(true),
        type = this["type"].asInt(),
        isAc = this["isAc"].asBoolean(false),
        isCst = this["isCst"].asBoolean(false),
        acIds = this["acIds"].asLongList(),
        acIgnore = this["acIgnore"].asLongList(),
        children = this["children"].asList().mapNotNull { it.asMap()?.toSubjectTreeNode() },
    )
}

/**
 * Uses the same keys that toSubjectTreeNode reads, with children converted recursively.
 */
private fun SubjectTreeNode.toRouteMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "bsId" to bsId,
    "code" to code,
    "key" to key,
    "name" to name,
    "orien" to orien,
    "parent" to parent,
    "status" to status,
    "type" to type,
    "isAc" to isAc,
    "isCst" to isCst,
    "acIds" to acIds,
    "acIgnore" to acIgnore,
    "children" to children.map { it.toRouteMap() },
)

/**
 * The keyword is trimmed, and a blank keyword returns the same list. Matching is a case-sensitive
 * substring test on name, code and key, so "100" matches both "1001" and "2100".
 */
private fun List<SubjectTreeNode>.filterByKeyword(keyword: String): List<SubjectTreeNode> {
    val text = keyword.trim()
    if (text.isEmpty()) return this
    return filter { subject ->
        subject.name.contains(text) || subject.code.contains(text) || subject.key.contains(text)
    }
}

/**
 * Clears children on every entry, so nodes reachable only through the children of all are left
 * out. The unfiltered list is returned next to the filtered trees grouped by type.
 */
internal fun buildSubjectListSnapshot(
    all: List<SubjectTreeNode>,
    keyword: String
): SubjectListSnapshot {
    val allNodes = all.map { it.copy(children = emptyList()) }
    val filtered = allNodes.filterByKeyword(keyword)
    // The tree is built from the filtered entries only. A matching child whose parent did not
    // match becomes a root of its own.
    val grouped = filtered.toSubjectTree().groupBy { it.type }
    return SubjectListSnapshot(allNodes, grouped)
}

/**
 * Links entries into trees through their parent codes and sorts each sibling level with
 * subjectCodeComparator.
 */
private fun List<SubjectTreeNode>.toSubjectTree(): List<SubjectTreeNode> {
    val rows = this.map { it.copy(children = emptyList()) }
    val byCode = rows.associateBy { it.code }
    val childrenByParent = linkedMapOf<String, MutableList<SubjectTreeNode>>()
    val roots = mutableListOf<SubjectTreeNode>()

    rows.forEach { item ->
        val parent = item.parent
        // An entry is a child only if its parent code is present in this list. "100101" with
        // parent "1001" nests when "1001" is present and becomes a root otherwise.
        if (parent.isNotBlank() && byCode.containsKey(parent)) {
            childrenByParent.getOrPut(parent) { mutableListOf() }.add(item)
        } else {
            roots.add(item)
        }
    }

    // Each node is copied with its sorted children attached, depth first. Entries that share a
    // code receive the same children.
    fun attachChildren(node: SubjectTreeNode): SubjectTreeNode {
        val children = childrenByParent[node.code].orEmpty()
            .sortedWith(subjectCodeComparator())
            .map { child -> attachChildren(child) }
        return node.copy(children = children)
    }

    val sortedRoots = roots.sortedWith(subjectCodeComparator())

    return sortedRoots.map { root -> attachChildren(root) }
}

// Numeric codes in numeric order first, ties broken by the code text.
private fun subjectCodeComparator(): Comparator<SubjectTreeNode> =
    compareBy<SubjectTreeNode>({ it.code.toLongOrNull() ?: Long.MAX_VALUE }, { it.code })

/**
 * The result is len + 1 digits wide, zero-padded. Digits are never cut off, so "9999" with len 3
 * gives "10000".
 */
private fun makeNextCode(children: List<SubjectTreeNode>, len: Int): String {
    if (children.isEmpty()) return "1".padStart(len + 1, '0')
    // The parent's code is stripped from the last child's code, which is a no-op for roots. A
    // non-numeric remainder counts as 0, so the next code is "1" padded.
    val last = children.last().let { last -> last.code.removePrefix(last.parent) }
    val next = (last.toLongOrNull() ?: 0L) + 1L
    return next.toString().padStart(len + 1, '0')
}

/**
 * Child subjects are always deletable. A root is deletable only when isCst is true and no entry in
 * the list names it as parent.
 */
private fun SubjectTreeNode.canDeleteIn(list: List<SubjectTreeNode>) =
    if (parent.isNotBlank()) true
    else if (!isCst) false
    else list.none { it.parent == code }

/**
 * Counts ancestors by following parent codes through the list and stops at the first parent code
 * with no entry. For "10010101" under "100101" under root "1001" the result is 2, or 3 with isAdd.
 */
private fun SubjectTreeNode.levelIn(list: List<SubjectTreeNode>, isAdd: Boolean): Int {
    var result = 0
    if (parent.isNotBlank()) {
        fun walk(node: SubjectTreeNode) {
            val item = list.firstOrNull { it.code == node.parent } ?: return
            result += 1
            walk(item)
        }
        walk(this)
    }
    if (isAdd) result += 1
    return result
}

/**
 * "code" takes priority. Without it, "status" is used, and 0 when neither can be read.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Plain maps get their keys turned into strings. JSON objects and JSON object text become maps.
 * Unparsable text and any other type give null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> linkedMapOf<String, Any?>().also { result ->
            this.forEach { (key, value) ->
                result[key.toString()] = value.toJsonValue()
            }
        }

        is JSONObject -> this.toMap()
        is String -> runCatching {
            JSONObject(this).toMap()
        }.getOrNull()

        else -> null
    }
}

/**
 * Collections, arrays, JSON arrays and JSON array text become lists. Anything else, including
 * unparsable text, gives an empty list.
 */
private fun Any?.asList(): List<Any?> {
    return when (this) {
        is Collection<*> -> this.map { it.toJsonValue() }
        is Array<*> -> this.map { it.toJsonValue() }
        is JSONArray -> this.toListValue()
        is String -> runCatching {
            JSONArray(this).toListValue()
        }.getOrNull() ?: emptyList()

        else -> emptyList()
    }
}

/**
 * Null, JSON null, blank text, maps and lists give the default. Numbers and booleans are printed
 * as text.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this.ifBlank { default }
        is Number, is Boolean -> this.toString()
        else -> default
    }
}

/**
 * Text is tried as a whole number first, then as a decimal that is truncated, so "12.7" gives 12.
 * Booleans give 1 or 0.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong: "3.9" gives 3, true gives 1, and null gives the default.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: this.toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Nonzero numbers are true. Text is true only for "1" or "true" in any case, and any other text is
 * false, not the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> this == "1" || equals("true", true)
        else -> default
    }
}

// Long.MIN_VALUE marks entries that could not be read as a number.
private fun Any?.asLongList(): List<Long> {
    // Entries that cannot be read as a number are dropped, so [1, "2", "x", null] gives [1, 2].
    return this.asList().mapNotNull {
        val parsed = it.asLong(Long.MIN_VALUE)
        if (parsed == Long.MIN_VALUE) null else parsed
    }
}

/**
 * A linked map keeps the JSON key order. Nested values are converted through toJsonValue.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = this.opt(key).toJsonValue()
    }
    return result
}

/**
 * Reads by index with opt, so the result has one entry per array slot.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).toJsonValue() }
}

/**
 * Unwraps JSON containers recursively into maps and lists and turns JSON null into null. Other
 * values pass through unchanged.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

private fun setLongStateOne(state: androidx.compose.runtime.MutableLongState, value: Long) { state.longValue = value }
private fun setIntStateOne(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun setIntListState(state: androidx.compose.runtime.MutableState<List<Int>>, list: List<Int>) { state.value = list }
private fun setTabItemsState(state: androidx.compose.runtime.MutableState<List<SubjectTabItem>>, list: List<SubjectTabItem>) { state.value = list }
private fun setIntStateTwo(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun setStringState(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setTreeNodesState(state: androidx.compose.runtime.MutableState<List<SubjectTreeNode>>, list: List<SubjectTreeNode>) { state.value = list }
private fun setGroupedNodesState(
    state: androidx.compose.runtime.MutableState<Map<Int, List<SubjectTreeNode>>>,
    map: Map<Int, List<SubjectTreeNode>>
) { state.value = map }
private fun setLongStateTwo(state: androidx.compose.runtime.MutableLongState, value: Long) { state.longValue = value }
private fun readPageAction(action: androidx.compose.runtime.State<suspend () -> Unit>): suspend () -> Unit = action.value

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> readBsId(state: androidx.compose.runtime.State<T>): T = state.value

/**
 * Used on the reload key before writing it back plus one.
 */
private fun <T> readReloadNonce(state: androidx.compose.runtime.State<T>): T = state.value

private fun <T> setChildrenByParent(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setLoading(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSubjects(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

/**
 * Called with a MutableLongState, which is a MutableState<Long>. T is then Long, and setting value
 * updates the same state as longValue.
 */
private fun <T> writeBsId(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeReloadNonce(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

