/*
 * Shows the current book's notepad entries as a searchable, paged list, and keeps the list, search
 * text, paging and scroll position across navigating away and back. NotepadScreen holds all state
 * in remembered Compose state holders and passes them to top-level functions. loadNotepads fetches
 * pages through fetchNotepadList, whose response is parsed into NotepadUiItem rows and merged by
 * id. onAddTap and onItemTap check the overview flag, save a snapshot through saveReturnState,
 * then navigate. A tap's request id ties the pressed-row highlight to the
 * route-transition-finished event, which clears it, and on return the snapshot under routeKey
 * seeds the state and skips the initial load.
 */
package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.runtime.Composable
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.discover.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.menusService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asInt
import cn.valrorio.discover.services.asRecordList
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.withContext
import android.net.Uri
import cn.valrorio.discover.services.asStringList

private const val MAX_RETRY_COUNT = 2
private const val NOTEPAD_ADD_ROUTE = "pages/discover/notepad/add/add"
/**
 * Rows requested per page. It is also the size below which a page counts as the last one, and the
 * divisor used to derive the next page number from the loaded row count.
 */
private const val PAGE_SIZE = 10
private val NotepadLogger = Logger("DiscoverNotepad")

data class NotepadItem(
    val id: String,
    val title: String,
    val createTime: String
)

data class NotepadDetail(
    val id: String,
    val userId: String,
    val title: String,
    val content: String,
    val createTime: String
)

sealed interface NotepadListState {
    data object Loading : NotepadListState
    data object Loaded : NotepadListState
    data class Error(val message: String) : NotepadListState
}

/**
 * Each of these four public entry points forwards its arguments unchanged to NotepadScreen, so
 * they all render the same screen.
 */
@Composable
fun NotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    NotepadScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverNotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    NotepadScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverNotepadNotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    NotepadScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DiscoverNotepadNotepadNotepadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    NotepadScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Notepad list screen: navigation bar, search bar, a paged list with
 * pull-to-refresh and a floating button over the list.
 */
@Composable
private fun NotepadScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Adapts the nullable-args callback form used by onAddTap and onItemTap to onNavigate, passing
    // an empty map in place of null.
    val navigate: (String, Map<String, Any?>?) -> Unit = { url, args -> onNavigate(url, args.orEmpty()) }
    val density = LocalDensity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Built from the book id read when params last changed, so each book gets its own snapshot key
    // and its own set of routeKey-keyed state below.
    val routeKey = remember(params) {
        "notepad-list|${bookService.bookId}"
    }
    // Looks up a snapshot that saveReturnState stored under this key before a navigation. When one
    // exists it seeds the list, search text, paging and scroll position below, and
    // LaunchedEffect(params) skips the initial load.
    val restoredSnapshot = remember(routeKey) { PageReturnStateStore.take<NotepadReturnSnapshot>(routeKey) }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restoredSnapshot?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restoredSnapshot?.listOffset ?: 0,
    )
    // Bottom navigation bar inset, converted from pixels to dp through the current density.
    val bottomInset = WindowInsets.navigationBars.getBottom(density).let { bottom -> with(density) { bottom.toDp() } }
    // Falls back to 10dp when no inset is reported, so the list's bottom padding (plus 80dp) and
    // the floating button (plus 110dp) still clear the bottom edge.
    val bottomSpace = if (bottomInset > 0.dp) bottomInset else 10.dp

    // These four holders are keyed on routeKey and start from the snapshot, defaulting to an empty
    // list, empty search, page 1 and not the last page.
    val dataList = remember(routeKey) { mutableStateOf(restoredSnapshot?.dataList ?: emptyList()) }
    val search = remember(routeKey) { mutableStateOf(restoredSnapshot?.search ?: "") }
    val pageIndex = remember(routeKey) { mutableIntStateOf(restoredSnapshot?.pageIndex ?: 1) }
    val isLastPage = remember(routeKey) { mutableStateOf(restoredSnapshot?.isLastPage ?: false) }
    // Loading, refreshing, retry and auth holders are not keyed on routeKey and start from fixed
    // defaults; isLoading guards loadNotepads against overlapping requests.
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val retryIndex = remember { mutableIntStateOf(0) }
    val overviewAuth = remember { mutableStateOf(true) }
    // Counts ON_RESUME events so the first resume is skipped and only later resumes trigger a
    // reload.
    val resumeCount = remember { mutableIntStateOf(0) }
    // Key of the row kept highlighted while its navigation is pending, and that navigation's
    // request id; a request id of zero means nothing is pending.
    val navigationPressedKey = remember(routeKey) { mutableStateOf("") }
    val navigationTransitionRequestId = remember(routeKey) { mutableLongStateOf(0L) }
    // Set by the add-button tap and reset 100 ms later by the effect below; while it is true,
    // further taps are ignored.
    val addTapFeedback = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }

    // Clears the add button's tap feedback shortly after it was set.
    LaunchedEffect(addTapFeedback.value) {
        if (addTapFeedback.value) {
            delay(100L)
            addTapFeedback.value = false
        }
    }
    // derivedStateOf recomputes on layout changes but only triggers recomposition when the boolean
    // flips, so scrolling within the list does not recompose the screen every frame.
    val isAtListEnd = remember { derivedStateOf { listState.isAtEnd() } }

    // Binds this screen's state holders to the top-level loadNotepads. force becomes the
    // refreshing flag, which drives the pull-to-refresh indicator and hides the footer spinner.
    fun loadNotepads(reset: Boolean, force: Boolean = false) {
        loadNotepads(scope, isLoading, isLastPage, dataList, isRefreshing, search, listState, pageIndex, retryIndex, reset, refreshing = force)
    }

    fun refreshBookMenuCounts() {
        refreshBookMenuCounts(scope)
    }

    // Calls PageReturnStateStore.take for routeKey and discards the result before invoking onBack.
    fun leavePage() {
        PageReturnStateStore.take<NotepadReturnSnapshot>(routeKey)
        onBack()
    }

    // Runs on first composition and whenever params changes. It reads the overview flag, falling
    // back to true if the call throws, refreshes menu counts, and loads page 1 unless a snapshot
    // was restored.
    LaunchedEffect(params) {
        overviewAuth.value = runCatching { bookService.overviewAuth() }.getOrDefault(true)
        refreshBookMenuCounts()
        if (restoredSnapshot == null) {
            loadNotepads(true)
        }
    }

    // Loads the next page once the last item becomes visible.
    LaunchedEffect(listState, dataList.value.size, isLastPage.value) {
        // Emits the index of the last visible row, and distinctUntilChanged drops repeats while
        // scrolling. Restarting when the list size or last-page flag changes re-emits the current
        // index, so a short page that leaves the end visible can chain into the next load.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                if (dataList.value.isNotEmpty() && lastVisible >= dataList.value.lastIndex &&
                    !isLoading.value && !isLastPage.value
                ) {
                    // With 10 rows, lastIndex is 9, so the append starts as soon as row 9 is laid
                    // out; the footer at index 10 need not be visible.
                    loadNotepads(false)
                }
            }
    }

    // Fetches page 1 again and re-reads the overview flag each time the page resumes after the
    // first. The observer is removed when the lifecycle owner changes or the page leaves
    // composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The first ON_RESUME only bumps the counter, because the initial load belongs to
                // LaunchedEffect(params).
                if (resumeCount.intValue > 0) {
                    overviewAuth.value = runCatching { bookService.overviewAuth() }.getOrDefault(true)
                    loadNotepads(true)
                }
                resumeCount.intValue += 1
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Clears the pressed row once the page it opened has finished its transition; disposal (a new
    // routeKey or leaving) unsubscribes and clears the pressed key and request id.
    DisposableEffect(routeKey) {
        val subscription = EventUtil.on("main.routeTransition.finished") { payload ->
            val requestId = payload.asMap()?.get("__routeTransitionRequestId").asLong()
            // Zero is excluded because it marks that no transition is pending. Only the id set by
            // the latest onItemTap clears the highlight.
            if (requestId != 0L && requestId == navigationTransitionRequestId.longValue) {
                navigationPressedKey.value = ""
                navigationTransitionRequestId.longValue = 0L
            }
        }
        NotepadEventDisposable(subscription, navigationPressedKey, navigationTransitionRequestId)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            NavBar(
                title = "笔记本",
                navBackgroundColor = colorResource(R.color.color_FFFFFF),
                titleColor = colorResource(R.color.color_333333),
                backIconColor = colorResource(R.color.color_333333),
                onBackClick = { leavePage() },
                rightButton = {
                    Text(
                        text = "+ 新记笔记",
                        modifier = Modifier.clickable {
                            // Re-entry guard: taps while the 100 ms feedback flag is set are
                            // dropped, so one tap launches one routine.
                            if (!addTapFeedback.value) {
                                addTapFeedback.value = true
                                scope.launch {
                                    NotepadAddTapRoutine(navigate, overviewAuth, routeKey, listState, dataList, search, pageIndex, isLastPage, addTapFeedback)()
                                }
                            }
                        }.padding(horizontal = 15.dp),
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                    )
                },
            )

            // Typing only updates the search text. The filter is sent on submit, which resets to
            // page 1 and runs a reset load so the results replace the current list.
            SearchInputBar(
                text = search.value,
                inputBarBackgroundColor = colorResource(R.color.color_FFFFFF),
                inputColor = colorResource(R.color.color_454545),
                placeholderColor = colorResource(R.color.color_8B8B8B),
                enterKeyType = ImeAction.Search,
                modifier = Modifier.padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 5.dp),
                placeholder = "模糊搜索",
                inputBarHeight = 35f,
                inputBarBorderRadius = 35f,
                onTextChange = { search.value = it },
                onTextSubmit = {
                    pageIndex.intValue = 1
                    loadNotepads(true)
                },
            )

            Box(modifier = Modifier.weight(1f)) {
                // With no rows, the empty view replaces the Refresher, so pull-to-refresh is only
                // offered once at least one row is loaded. The empty view shows a spinner while a
                // load is in flight.
                if (dataList.value.isEmpty()) {
                    NotepadEmptyView(isLoading = isLoading.value)
                } else {
                    // Pull-to-refresh reloads page 1 with force set, which keeps isRefreshing true
                    // until the request succeeds or fails.
                    Refresher(
                        refreshing = isRefreshing.value,
                        onRefresh = {
                            loadNotepads(true, force = true)
                        },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(start = 15.dp, end = 15.dp, bottom = bottomSpace + 80.dp),
                        ) {
                            // Rows are keyed by notepadPressKey, the same string stored in
                            // navigationPressedKey, so the highlighted row is matched by key
                            // rather than position. Compose requires these keys to be unique
                            // within the list.
                            itemsIndexed(dataList.value, key = { _, item -> item.notepadPressKey() }) { _, item ->
                                NotepadListItemCard(
                                    item = item,
                                    navigationPressed = navigationPressedKey.value == item.notepadPressKey(),
                                    onTap = NotepadItemTapAction(
                                        item, scope, overviewAuth, navigationTransitionRequestId, navigationPressedKey,
                                        routeKey, listState, dataList, search, pageIndex, isLastPage, navigate,
                                    ),
                                )
                            }
                            // Footer after the data rows. It adds one to totalItemsCount, so
                            // isAtEnd becomes true only once this footer is visible.
                            item {
                                NotepadLoadMoreView(isLastPage.value, isLoading.value, isRefreshing.value)
                            }
                        }
                    }
                }
            }
        }

        // Shown only while isAtListEnd is true.
        if (isAtListEnd.value) {
            // Floating button above the navigation bar; scrolls the list back to the top.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 15.dp, bottom = bottomSpace + 110.dp)
                    .size(43.dp)
                    .clip(CircleShape)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable {
                        scope.launch { listState.animateScrollToItem(0) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(symbol = "\ueab6", iconSize = 20f, iconColor = colorResource(R.color.color_8B8B8B))
            }
        }

    }

}

/**
 * Compares the last visible index with the final index. With 10 rows plus the footer,
 * totalItemsCount is 11, so this is true once index 10 is visible. With nothing laid out, the
 * fallback index 0 is compared with -1, so it returns true.
 */
private fun androidx.compose.foundation.lazy.LazyListState.isAtEnd(): Boolean {
    val layoutInfo = layoutInfo
    val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    return lastVisibleIndex >= layoutInfo.totalItemsCount - 1
}

/**
 * Pixel offset within the first item at which isListScrolled starts reporting a scroll.
 */
private const val BOTTOM_THRESHOLD = 100
/**
 * Automatic retries after a failed load. With 2, a load is attempted at most three times before
 * the failure toast appears.
 */
private const val RETRY_LIMIT = 2


/**
 * These accessors read or write the state holders directly. The values are Compose snapshot state,
 * so writes made from the load coroutine recompose the screen.
 */
internal fun getNotepadList(state: MutableState<List<NotepadUiItem>>): List<NotepadUiItem> = state.value

private fun getSearchText(state: MutableState<String>): String = state.value

private fun getPageIndex(state: MutableIntState): Int = state.intValue

private fun setPageIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setNotepadList(state: MutableState<List<NotepadUiItem>>, value: List<NotepadUiItem>) {
    state.value = value
}

internal fun getIsLastPage(state: MutableState<Boolean>): Boolean = state.value

private fun setIsLastPage(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getIsLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setIsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getIsRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setIsRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getRetryIndex(state: MutableIntState): Int = state.intValue

private fun setRetryIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun getHasOverviewAuth(state: MutableState<Boolean>): Boolean = state.value

private fun setHasOverviewAuth(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getRetryCount(state: MutableIntState): Int = state.intValue

internal fun getSearchInput(state: MutableState<String>): String = state.value

private fun getStoredId(state: MutableLongState): Long = state.longValue

private fun getIsEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setIsEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getIsSelectMode(state: MutableState<Boolean>): Boolean = state.value

internal fun setIsSelectMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * True once the list is past its first item, or scrolled at least 100 px within it. For example,
 * index 0 with offset 99 returns false, while index 0 with offset 100 returns true.
 */
internal fun isListScrolled(state: LazyListState): Boolean {
    return state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= BOTTOM_THRESHOLD
}

/**
 * Returns true with no side effect when the flag is set. Otherwise it shows the overview-book
 * modal and returns false, so the calling tap handler stops.
 */
private fun checkOverviewAuth(state: MutableState<Boolean>): Boolean {
    if (getHasOverviewAuth(state)) return true
    Uni.showModal(
        title = "提示",
        content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
        showCancel = true,
    )
    return false
}

/**
 * Skips book ids of zero or less. Otherwise it refreshes menu counts on the IO dispatcher without
 * waiting for the result.
 */
private fun refreshBookMenuCounts(scope: CoroutineScope) {
    val bookId = bookService.getBookId()
    if (bookId <= 0L) return
    scope.launch(Dispatchers.IO) {
        menusService.refreshCounts(bookId)
    }
}

/**
 * Stores a copy of the loaded rows, made with toList, together with the search text, page number,
 * last-page flag, and the first visible item's index and pixel offset. NotepadScreen feeds these
 * back into its state and rememberLazyListState when it restores.
 */
private fun saveReturnState(
    key: String,
    listState: LazyListState,
    dataList: MutableState<List<NotepadUiItem>>,
    search: MutableState<String>,
    pageIndex: MutableIntState,
    isLastPage: MutableState<Boolean>,
) {
    PageReturnStateStore.put(
        key = key,
        state = NotepadReturnSnapshot(
            dataList = getNotepadList(dataList).toList(),
            search = getSearchText(search),
            pageIndex = getPageIndex(pageIndex),
            isLastPage = getIsLastPage(isLastPage),
            listIndex = listState.firstVisibleItemIndex,
            listOffset = listState.firstVisibleItemScrollOffset,
        ),
    )
}

/**
 * Order matters here: the snapshot is saved only after the overview check passes and before
 * navigating, so the list can be restored on return. The add route is opened with no arguments.
 */
internal fun onAddTap(
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    overviewAuth: MutableState<Boolean>,
    returnStateKey: String,
    listState: LazyListState,
    dataList: MutableState<List<NotepadUiItem>>,
    search: MutableState<String>,
    pageIndex: MutableIntState,
    isLastPage: MutableState<Boolean>,
) {
    if (!checkOverviewAuth(overviewAuth)) return
    saveReturnState(returnStateKey, listState, dataList, search, pageIndex, isLastPage)
    onNavigate(NOTEPAD_ADD_ROUTE, emptyMap())
}

/**
 * Opens the tapped note on the same route used for adding, passing the row as a map plus a request
 * id. That id links this navigation to the transition-finished event that clears the highlight.
 */
internal fun onItemTap(
    scope: CoroutineScope,
    overviewAuth: MutableState<Boolean>,
    navigationTransitionRequestId: MutableLongState,
    pressedKeyState: MutableState<String>,
    returnStateKey: String,
    listState: LazyListState,
    dataList: MutableState<List<NotepadUiItem>>,
    search: MutableState<String>,
    pageIndex: MutableIntState,
    isLastPage: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    item: NotepadUiItem,
) {
    if (!checkOverviewAuth(overviewAuth)) return
    // A pending transition blocks further taps until the finished event or disposal resets it.
    if (navigationTransitionRequestId.longValue != 0L) return
    // The nanoTime value becomes this tap's id. It is kept in state and sent in the route args so
    // the finished event can be matched to this tap.
    val requestId = System.nanoTime()
    pressedKeyState.value = item.notepadPressKey()
    navigationTransitionRequestId.longValue = requestId
    saveReturnState(returnStateKey, listState, dataList, search, pageIndex, isLastPage)
    scope.launch {
        // Let two frames render the pressed state before navigating.
        withFrameNanos { }
        withFrameNanos { }
        // If the event handler or disposal reset the id during those two frames, the navigation is
        // dropped.
        if (navigationTransitionRequestId.longValue != requestId) return@launch
        onNavigate(NOTEPAD_ADD_ROUTE, mapOf("notepad" to item.toRouteMap(), "__routeTransitionRequestId" to requestId))
    }
}

/**
 * Removes this key's snapshot before running onLeave.
 */
private fun leavePage(key: String, onLeave: () -> Unit) {
    PageReturnStateStore.remove(key)
    onLeave()
}

/**
 * Loads one page into dataList. A reset fetches page 1 and replaces the list; otherwise the next
 * page is appended through mergeById. Only one load runs at a time, and failures are retried up to
 * RETRY_LIMIT times with a 500 ms pause between attempts.
 */
internal fun loadNotepads(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    dataList: MutableState<List<NotepadUiItem>>,
    isRefreshing: MutableState<Boolean>,
    search: MutableState<String>,
    listState: LazyListState,
    pageIndex: MutableIntState,
    retryIndex: MutableIntState,
    reset: Boolean,
    refreshing: Boolean = false,
) {
    // A call made while another load is in flight is dropped, not queued.
    if (getIsLoading(isLoading)) return
    // An append needs a non-empty list and no last-page flag from the server; reset loads skip
    // both checks.
    if (!reset) {
        if (getIsLastPage(isLastPage) || getNotepadList(dataList).isEmpty()) return
    }

    // The flags are set before the launch, so a second call in the same frame already sees
    // isLoading.
    setIsLoading(isLoading, true)
    setIsRefreshing(isRefreshing, refreshing)
    // Next-page example: with 13 rows loaded, (13 + 9) / 10 + 1 = 3, so page 3 is requested; with
    // 20 rows, (20 + 9) / 10 + 1 is also 3.
    scope.launch {
        // The next page follows from how many items are already loaded.
        val nextPageIndex = if (reset) 1 else ((getNotepadList(dataList).size + PAGE_SIZE - 1) / PAGE_SIZE) + 1
        runCatching {
            fetchNotepadList(nextPageIndex, PAGE_SIZE, getSearchText(search))
        }.onSuccess { result ->
            setPageIndex(pageIndex, nextPageIndex)
            setIsLastPage(isLastPage, result.isLastPage)
            setNotepadList(
                dataList,
                if (reset) result.list else getNotepadList(dataList).mergeById(result.list),
            )
            setRetryIndex(retryIndex, 0)
            setIsLoading(isLoading, false)
            setIsRefreshing(isRefreshing, false)
            // scrollToItem suspends inside this coroutine. After a reset, the new first page is
            // shown from the top, overriding any restored position.
            if (reset) {
                listState.scrollToItem(0)
            }
        }.onFailure { error ->
            NotepadLogger.error("[DiscoverNotepad] load failed", error.message)
            setIsLoading(isLoading, false)
            setIsRefreshing(isRefreshing, false)
            // Retry trace: the first failure moves retryIndex from 0 to 1 and retries, the second
            // from 1 to 2 and retries, and the third finds 2 ≥ 2, resets it to 0 and shows the
            // toast. A success also resets it to 0.
            if (getRetryIndex(retryIndex) >= RETRY_LIMIT) {
                setRetryIndex(retryIndex, 0)
                Uni.showFailToast("获取笔记列表失败")
            } else {
                setRetryIndex(retryIndex, getRetryIndex(retryIndex) + 1)
                // The retry keeps the same reset and refreshing flags. An append retry still goes
                // through the guard, so it stops if the list is empty or the last page was reached
                // in the meantime.
                delay(500L)
                loadNotepads(
                    scope = scope,
                    isLoading = isLoading,
                    isLastPage = isLastPage,
                    dataList = dataList,
                    isRefreshing = isRefreshing,
                    search = search,
                    listState = listState,
                    pageIndex = pageIndex,
                    retryIndex = retryIndex,
                    reset = reset,
                    refreshing = refreshing,
                )
            }
        }
    }
}

/**
 * Hides the keyboard, sets page 1, then runs a reset load with the current search text.
 */
private fun submitSearch(
    pageIndex: MutableIntState,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    dataList: MutableState<List<NotepadUiItem>>,
    isRefreshing: MutableState<Boolean>,
    search: MutableState<String>,
    listState: LazyListState,
    retryIndex: MutableIntState,
) {
    Uni.hideKeyboard()
    setPageIndex(pageIndex, 1)
    loadNotepads(
        scope = scope,
        isLoading = isLoading,
        isLastPage = isLastPage,
        dataList = dataList,
        isRefreshing = isRefreshing,
        search = search,
        listState = listState,
        pageIndex = pageIndex,
        retryIndex = retryIndex,
        reset = true,
    )
}

/**
 * Top padding of the empty view; the loading variant below uses the larger 120dp value.
 */
private const val NOTEPAD_EMPTY_CONTENT_TOP_APP_BAR_SPACE_DP = 80

private const val NOTEPAD_EMPTY_CONTENT_LOADING_TOP_APP_BAR_SPACE_DP = 120

/**
 * Shows a spinner while loading; otherwise an icon with the empty message, both in the lighter
 * grey.
 */
@Composable
private fun NotepadEmptyView(isLoading: Boolean) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(
                    top =
                        if (isLoading) {
                            NOTEPAD_EMPTY_CONTENT_LOADING_TOP_APP_BAR_SPACE_DP.dp
                        } else {
                            NOTEPAD_EMPTY_CONTENT_TOP_APP_BAR_SPACE_DP.dp
                        },
                ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(34.dp),
                color = colorResource(R.color.color_8B8B8B),
                strokeWidth = 3.dp,
            )
        } else {
            Icon(
                symbol = "\uEC89",
                iconSize = 58f,
                iconColor = colorResource(R.color.color_C4C4C4),
            )
            Text(
                text = "暂无笔记",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(R.color.color_C4C4C4),
                fontSize =
                    getDisplayService()
                        .getFontSize(15f)
                        .sp,
                lineHeight =
                    getDisplayService()
                        .getFontSize(17f)
                        .sp,
            )
        }
    }
}

// Card for one notepad entry; highlighted while pressed or while navigationPressed is set.
// Shows at most five images.
@Composable
fun NotepadListItemCard(
    item: NotepadUiItem,
    navigationPressed: Boolean = false,
    onTap: () -> Unit,
) {
    // The same interaction source is passed to clickable, so the pressed background follows the
    // finger; indication is null, so there is no ripple.
    val interaction = remember { MutableInteractionSource() }
    val pressed = interaction.collectIsPressedAsState()
    // Modifier order matters here. The top padding comes before background, so the 10dp gap
    // between cards stays outside the rounded area. The inner padding comes after clickable, so
    // the whole card is tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(
                colorResource(
                    if (pressed.value || navigationPressed) R.color.color_pressed
                    else R.color.color_FFFFFF
                ),
                RoundedCornerShape(6.dp)
            )
            .clickable(interactionSource = interaction, indication = null, onClick = onTap)
            .padding(horizontal = 15.dp, vertical = 12.5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The alarm icon appears only when isAlarm is set. When no explicit flag is sent,
            // toNotepadUiItem derives it from a non-blank alarm date.
            if (item.isAlarm) {
                Icon(
                    symbol = "\uead3",
                    iconSize = 15f,
                    iconColor = colorResource(R.color.color_C40000),
                    modifier = Modifier.padding(end = 7.5.dp)
                )
            }
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
                lineHeight = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // dateStr falls back to the raw date when the server sends no display string.
        Text(
            text = item.dateStr,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(16f).sp,
            textAlign = TextAlign.Start
        )

        // Blank content is skipped entirely; any other content is cut to five lines with an
        // ellipsis.
        if (item.content.isNotBlank()) {
            Text(
                text = item.content,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(16f).sp,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis
            )
        }

        if (item.imgList.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
            ) {
                // Only the first five images are shown, each 50dp and cropped. Their sources pass
                // through normalizeNotepadImageSrc first.
                item.imgList.take(5).forEach { img ->
                    AsyncImage(
                        model = normalizeNotepadImageSrc(img),
                        contentDescription = null,
                        modifier = Modifier
                            .size(50.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}

/**
 * The end-of-list text takes precedence. The spinner appears only for append loads, since
 * pull-to-refresh has its own indicator. Otherwise the 50dp row stays empty.
 */
@Composable
private fun NotepadLoadMoreView(
    isLastPage: Boolean,
    isLoading: Boolean,
    isRefreshing: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        when {
            isLastPage -> {
                Text(
                    text = "-- 没有更多了 --",
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(14.0f).sp,
                    lineHeight = displayService.getFontSize(16.0f).sp
                )
            }

            isLoading && !isRefreshing -> {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .size(16.dp),
                    color = colorResource(id = R.color.color_C4C4C4),
                    strokeWidth = 2.dp
                )
                Text(
                    text = "正在拼命拉取...",
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(14.0f).sp,
                    lineHeight = displayService.getFontSize(16.0f).sp
                )
            }
        }
    }
}

/**
 * Posts the book id, user id, search text and paging values to the list endpoint on the IO
 * dispatcher, then checks the response code and parses the data field.
 */
private suspend fun fetchNotepadList(
    page: Int,
    pageSize: Int,
    search: String
): NotepadListResult {
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            "accountBook/get/notepads",
            mapOf(
                "bookId" to bookService.bookId,
                "userId" to userService.runtimeUserId,
                "search" to search,
                "currentPage" to page,
                "pageSize" to pageSize
            )
        )
    }
    val code = responseCode(response)
    // Codes 200 and 0 both count as success. Any other code throws with the server msg, or a
    // default text when msg is blank, and the exception lands in loadNotepads' onFailure branch,
    // which counts retries.
    if (code != 200 && code != 0) {
        throw IllegalStateException(
            response["msg"].asString().ifBlank { "获取笔记列表失败" }
        )
    }
    // pageSize is passed along because a short page signals the last page when the response
    // carries no explicit flag.
    return response["data"].toNotepadListResult(pageSize)
}

/**
 * Accepts either a bare array of rows, or a map holding list and pageInfo that may be nested one
 * level under data.
 */
private fun Any?.toNotepadListResult(
    pageSize: Int
): NotepadListResult {
    val directList = this.asRecordList()
    // For a bare array, 7 rows returned when 10 were requested marks the last page, while exactly
    // 10 does not. An empty array falls through to the map branch.
    if (directList.isNotEmpty()) {
        val items = directList.map { it.toNotepadUiItem() }
        return NotepadListResult(items, directList.size < pageSize)
    }

    // A value that is neither a non-empty array nor a map yields a result built with only
    // isLastPage = true, which blocks further appends.
    val payload = this.asMap() ?: return NotepadListResult(isLastPage = true)
    // Some responses nest the paged payload one level deeper under "data".
    val wrappedPayload = if (payload.containsKey("list") || payload.containsKey("pageInfo")) {
        payload
    } else {
        payload["data"].asMap() ?: payload
    }

    val rows = wrappedPayload["list"].asRecordList()
    val pageInfo = wrappedPayload["pageInfo"].asMap()
    // The flag is resolved in order: pageInfo.isLastPage, then pageInfo.lastPage, then a top-level
    // isLastPage, and finally whether fewer rows than pageSize came back. Each inner value is the
    // outer call's default. With no flags and 4 of 10 rows, the result is true.
    val isLastPage = pageInfo?.get("isLastPage").asBoolean(
        defaultValue = pageInfo?.get("lastPage").asBoolean(
            defaultValue = wrappedPayload["isLastPage"].asBoolean(rows.size < pageSize)
        )
    )
    return NotepadListResult(
        list = rows.map { it.toNotepadUiItem() },
        isLastPage = isLastPage
    )
}

/**
 * Maps one row, trying alternate key names for each field. The elvis chain only moves on when a
 * key is absent or null, so a key present with an empty value wins over its aliases.
 */
private fun Map<String, Any?>.toNotepadUiItem(): NotepadUiItem {
    val sourceDate = this["date"] ?: this["notepadDate"] ?: this["createTime"]
    val date = sourceDate.asString()
    // A blank display date falls back to the raw date.
    val dateStr = (this["dateStr"] ?: this["dateString"] ?: this["showDate"])
        .asString()
        .ifBlank { date }
    // The alarm date is read first because it also supplies the default for isAlarm: without an
    // explicit flag, isAlarm is true exactly when this string is non-blank.
    val alarmDate = (this["alarmDate"] ?: this["notepadAlarmDate"]).asString()

    return NotepadUiItem(
        id = (this["id"] ?: this["notepadId"]).asLong(),
        name = (this["name"] ?: this["notepadName"] ?: this["title"]).asString(),
        date = date,
        dateStr = dateStr,
        content = (this["content"] ?: this["notepadContent"]).asString(),
        imgList = (this["imgList"] ?: this["notepadImgList"] ?: this["imgs"]).toNotepadImageList(),
        isAlarm = (this["isAlarm"] ?: this["toAlarm"] ?: this["alarm"]).asBoolean(
            defaultValue = alarmDate.isNotBlank()
        ),
        alarmDate = alarmDate,
        period = (this["period"] ?: this["notepadPeriod"]).asInt()
    )
}

private fun Any?.toNotepadImageList(): List<String> {
    // imgList 可能是数组，也可能是逗号分隔的字符串，这里统一收成列表。
    val listValue = asStringList()
    if (listValue.isNotEmpty()) {
        return listValue
    }
    // Example: " a.png, b.png ," becomes [a.png, b.png]. Trimming and the empty filter drop the
    // padding and trailing comma, and a literal "[]" is dropped as well.
    return asString()
        .split(',')
        .map(String::trim)
        .filter { it.isNotEmpty() && it != "[]" }
}

/**
 * Appends other to this list, replacing a row in place when both carry the same positive id. For
 * example, ids [1, 2] merged with [2, 3] give [1, new 2, 3]. Rows with an id of zero or less are
 * always appended and never matched.
 */
private fun List<NotepadUiItem>.mergeById(other: List<NotepadUiItem>): List<NotepadUiItem> {
    // When other is empty, the receiver itself is returned rather than a copy.
    if (other.isEmpty()) return this
    val merged = toMutableList()
    other.forEach { newItem ->
        val index = merged.indexOfFirst { it.id > 0L && it.id == newItem.id }
        if (index >= 0) {
            merged[index] = newItem
        } else {
            merged.add(newItem)
        }
    }
    return merged
}

/**
 * Flattens the row into the map that onItemTap sends as the notepad route argument.
 */
private fun NotepadUiItem.toRouteMap(): Map<String, Any> {
    return mapOf(
        "id" to id,
        "name" to name,
        "date" to date,
        "dateStr" to dateStr,
        "content" to content,
        "imgList" to imgList,
        "isAlarm" to isAlarm,
        "alarmDate" to alarmDate,
        "period" to period
    )
}

internal fun NotepadUiItem.notepadPressKey(): String {
    // 有 id 时只用 id；没有 id 时用名称、日期和内容哈希拼出 key，不掺入 createDate。
    if (id > 0L) return "notepad_item_$id"
    // Uses the content's hashCode to keep the key short. Two id-less rows with the same name, date
    // and content produce the same key.
    return "notepad_item_${name}_${date}_${content.hashCode()}"
}

/**
 * Only the matched runs are encoded, so slashes, colons and existing escapes elsewhere in the
 * source stay as they are; a space becomes %20. Blank input yields an empty string.
 */
private fun normalizeNotepadImageSrc(src: String): String {
    if (src.isBlank()) return ""
    // 对空白和中文字符做 URL 编码
    return Regex("[\\s\\u4e00-\\u9fa5]+").replace(src) { match ->
        Uri.encode(match.value)
    }
}
