/*
 * Builds a notepad list screen in Compose, where NotepadScreen keeps all of its state in
 * remembered holders and private top-level handlers forward search, refresh and scroll actions to
 * helper functions with those holders. Add and item taps return early unless checkOverviewAuth
 * passes for overviewAllowed, then save the list's return state and navigate to the add page. An
 * item tap carries a System.nanoTime() request id that blocks further item taps until a
 * route-transition-finished event, a failure or disposal clears it. A lifecycle observer reloads
 * the list and menu counts on every resume after the first, and NotepadRefreshContent renders the
 * items in a LazyColumn keyed by id with a trailing load-more row.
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

private const val PAGE_SIZE = 10
private val NotepadLogger = Logger("DiscoverNotepad")

// The other version of the list screen: its search/paging helpers (notepadSearchAndLoad, notepadLoadNotepads,
// NotepadListItem...) exist nowhere; NotepadScreen(params, onBack, onNavigate) is the one the pages call.
@Composable
private fun NotepadEmptyView(
    isLoading: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
    }
}

/**
 * Immutable holder for a list's restorable state: the loaded items, search text, page index and
 * last-page flag, plus the LazyColumn's first visible item index and that item's pixel offset, so
 * one value can carry everything needed to rebuild the list position.
 */
class NotepadReturnSnapshot(
    val dataList: List<NotepadUiItem>,
    val search: String,
    val pageIndex: Int,
    val isLastPage: Boolean,
    val listIndex: Int,
    val listOffset: Int,
)


/**
 * State is created with remember, so it lasts as long as this composition; a transitionRequestId
 * of 0 means no item navigation is pending, and any nonzero value is the id of the tap currently
 * navigating.
 */
@Composable
fun NotepadScreen(
    onNavigate: (String, Map<String, Any?>?) -> Unit
) {
    val scope = rememberCoroutineScope()
    /**
     * Starts false, so taps depend on checkOverviewAuth until a later resume sets this from
     * bookService.overviewAuth().
     */
    val overviewAllowed = remember { mutableStateOf(false) }
    val hasOverview = remember { mutableStateOf(true) }
    val addButtonHighlighted = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf(emptyList<NotepadUiItem>()) }
    val keyword = remember { mutableStateOf("") }
    val sortKey = remember { mutableStateOf("latest") }
    val filterKey = remember { mutableStateOf("all") }
    val statusText = remember { mutableStateOf("") }
    val pressedKey = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scrollIndex = remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val pageIndex = remember { mutableIntStateOf(0) }
    val resumeCount = remember { mutableIntStateOf(0) }
    /**
     * Zero means idle; a nonzero value is the nanoTime id of the tap in flight, compared against
     * the id echoed back by the route-transition event.
     */
    val transitionRequestId = remember { mutableLongStateOf(0L) }
    /**
     * Store key given to every saveReturnState call on this screen.
     */
    val returnKey = "notepad_return_state"

    /**
     * Unlike item taps, this path does not consult or set transitionRequestId, so it has no
     * pending-navigation guard of its own.
     */
    fun onAddTap() {
        if (!checkOverviewAuth(overviewAllowed)) return
        // Saving before navigation records the scroll position and items as they are at the moment
        // the screen is left.
        saveReturnState(returnKey, listState, items, keyword, scrollIndex, hasOverview)
        onNavigate("pages/discover/notepad/add/add", emptyMap())
    }

    fun onItemTap(item: NotepadUiItem) {
        if (!checkOverviewAuth(overviewAllowed)) return
        // A nonzero id means an earlier tap's navigation has not yet finished or been reset, so
        // this tap is dropped, which stops double taps from opening the page twice.
        if (transitionRequestId.longValue != 0L) return
        val key = notepadPressKey(item)
        val requestId = System.nanoTime()
        // The pressed key is set before the coroutine starts so the frames awaited below can draw
        // the item in its pressed state.
        pressedKey.value = key
        transitionRequestId.longValue = requestId
        saveReturnState(returnKey, listState, items, keyword, scrollIndex, hasOverview)
        scope.launch {
            try {
                // Let two frames render the pressed state before navigating.
                withFrameNanos { }
                withFrameNanos { }
                // If the dispose handler or the finished event reset the id during the frame
                // waits, or a different id replaced it, this navigation is abandoned.
                if (transitionRequestId.longValue != requestId) return@launch
                // The same request id goes into the route arguments under
                // __routeTransitionRequestId, so the finished event can return it and the listener
                // below can clear the pressed state.
                onNavigate(
                    "pages/discover/notepad/add/add",
                    mapOf(
                        "notepad" to item.toRouteMap(),
                        "__routeTransitionRequestId" to requestId
                    )
                )
            } catch (exception: Throwable) {
                // State is reset only if it still belongs to this tap, so a failure does not wipe
                // a newer tap's state; the Throwable, including coroutine cancellation, is
                // rethrown afterwards.
                if (transitionRequestId.longValue == requestId) {
                    pressedKey.value = ""
                    transitionRequestId.longValue = 0L
                }
                throw exception
            }
        }
    }

    /**
     * Keyed on the lifecycle owner, so a new owner gets a fresh observer, and onDispose removes it
     * so it does not outlive the composition.
     */
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Counts resumes: the first resume brings the count to 1 and does nothing, the
                // second brings it to 2 and reloads, and so on.
                resumeCount.intValue = resumeCount.intValue + 1
                // The first resume is the initial display; only later resumes reload.
                if (resumeCount.intValue > 1) {
                    // If overviewAuth throws, runCatching falls back to true, so a failed check
                    // leaves taps allowed.
                    val auth = runCatching { bookService.overviewAuth() }.getOrDefault(true)
                    overviewAllowed.value = auth
                    refreshBookMenuCounts(scope)
                    // Reloads with the current keyword, sort and filter holders, so the list
                    // matches what the user had set before leaving.
                    loadNotepads(
                        scope,
                        items,
                        keyword,
                        sortKey,
                        filterKey,
                        statusText,
                        listState,
                        scrollIndex,
                        pageIndex,
                        true
                    )
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    /**
     * Keyed on Unit, so the listener is registered once per composition and removed only on
     * dispose.
     */
    DisposableEffect(Unit) {
        val listenerId = EventUtil.on("main.routeTransition.finished") { payload ->
            val map = payload.asMap()
            val requestId = map?.get("__routeTransitionRequestId").asLong()
            // A zero id is ignored so an event without a usable id cannot match the idle value 0;
            // only the event for the pending tap clears the press.
            if (requestId != 0L && requestId == transitionRequestId.longValue) {
                pressedKey.value = ""
                transitionRequestId.longValue = 0L
            }
        }
        // Disposal also clears the pressed key and request id, so a pending tap cannot leave stale
        // state if the screen is rebuilt.
        onDispose {
            EventUtil.off(listenerId)
            pressedKey.value = ""
            transitionRequestId.longValue = 0L
        }
    }

    /**
     * The background changes with addButtonHighlighted, and only the left corners are rounded by
     * 3.dp.
     */
    val addButtonContent: @Composable () -> Unit = {
        val addButtonBg = if (addButtonHighlighted.value) {
            colorResource(R.color.color_pressed)
        } else {
            Color.Transparent
        }
        val onAddClick = remember(scope, returnKey, items, keyword, scrollIndex, hasOverview, listState, onNavigate) {
            { onAddTap() }
        }
        Box(
            modifier = Modifier
                .height(44.dp)
                .background(addButtonBg, RoundedCornerShape(topStart = 3.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 3.dp))
                .pressEffectClickable(PressPosition.Right, setOf(PressSide.Left), 15.dp, onClick = onAddClick),
            contentAlignment = Alignment.Center
        ) {
            // Font size and line height pass through displayService.getFontSize, so they follow
            // the display scaling rather than a fixed 16 and 18 sp.
            Text(
                text = "+ 新记笔记",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(18f).sp
            )
        }
    }
}


/**
 * Returns early while a search is running; the searching and refreshing flags are set before the
 * coroutine launches, so a second call in the same frame already sees them and returns.
 */
private fun onNotepadSearchRequested(
    scope: kotlinx.coroutines.CoroutineScope,
    isSearching: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    onItemClick: (Int, NotepadUiItem) -> Unit,
    loadState: MutableState<Boolean>,
    keyword: String,
    listState: LazyListState,
    hasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    page: MutableIntState,
    notepads: MutableState<List<NotepadUiItem>>,
) {
    if (isNotepadSearching(isSearching)) return
    setNotepadSearching(isSearching, true)
    setNotepadRefreshing(refreshing, true)
    scope.launch {
        notepadSearchAndLoad(
            keyword = keyword,
            loadState = loadState,
            hasMore = hasMore,
            page = page,
            notepads = notepads,
            listState = listState,
            loadingMore = loadingMore,
            onItemClick = onItemClick,
            isSearching = isSearching,
        )
    }
}

private fun onNotepadSearchChanged(
    keyword: MutableState<String>,
    value: String,
) {
    setNotepadKeyword(keyword, value)
}

/**
 * The IME Done and Send handlers make the same notepadSubmitSearch call with the same state
 * holders, so both keys behave the same.
 */
private fun onNotepadSearchImeDone(
    query: String,
    searchVersion: MutableIntState,
    scope: kotlinx.coroutines.CoroutineScope,
    refreshing: MutableState<Boolean>,
    loadState: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    notepads: MutableState<List<NotepadUiItem>>,
    listState: LazyListState,
    page: MutableIntState,
) {
    notepadSubmitSearch(
        searchVersion,
        scope,
        refreshing,
        loadState,
        hasMore,
        loadingMore,
        notepads,
        listState,
        page,
    )
}

private fun onNotepadSearchImeSend(
    query: String,
    searchVersion: MutableIntState,
    scope: kotlinx.coroutines.CoroutineScope,
    refreshing: MutableState<Boolean>,
    loadState: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    notepads: MutableState<List<NotepadUiItem>>,
    listState: LazyListState,
    page: MutableIntState,
) {
    notepadSubmitSearch(
        searchVersion,
        scope,
        refreshing,
        loadState,
        hasMore,
        loadingMore,
        notepads,
        listState,
        page,
    )
}

/**
 * Forwards the refresh to notepadLoadNotepads with both trailing flags set to true.
 */
private fun onNotepadRefresh(
    scope: kotlinx.coroutines.CoroutineScope,
    refreshing: MutableState<Boolean>,
    notepads: MutableState<List<NotepadUiItem>>,
    loadingMore: MutableState<Boolean>,
    loadState: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    listState: LazyListState,
    page: MutableIntState,
    searchVersion: MutableIntState,
) {
    notepadLoadNotepads(
        scope,
        refreshing,
        notepads,
        loadingMore,
        loadState,
        hasMore,
        listState,
        page,
        searchVersion,
        true,
        true,
    )
}

/**
 * Renders the notepad list and a load-more row inside the refresher's BoxScope, reading the list
 * through notepadItemList.
 */
@Composable
private fun BoxScope.NotepadRefreshContent(
    listState: LazyListState,
    notepads: MutableState<List<NotepadUiItem>>,
    loadState: MutableState<Boolean>,
    keyword: String,
    lastId: MutableLongState,
    isRefreshing: MutableState<Boolean>,
    page: MutableIntState,
    loadMoreVisible: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    onItemClick: (Int, NotepadUiItem) -> Unit,
    searchActive: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    bottomInset: Float,
) {
    // The bottom padding adds 80 to the inset treated as dp, e.g. an inset of 34 gives 114.dp, so
    // the last rows can scroll clear of anything drawn over the bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding =
            PaddingValues(
                start = 15.dp,
                end = 15.dp,
                top = 0.dp,
                bottom = (bottomInset + 80f).dp,
            ),
    ) {
        // notepadItemKey keys rows by id when it is positive, so a row's item state follows its
        // note when the list is reloaded or reordered.
        itemsIndexed(
            items = notepadItemList(notepads),
            key = ::notepadItemKey,
        ) { index, item ->
            NotepadListItem(
                item = item,
                index = index,
                lastId = lastId,
                loadState = loadState,
                keyword = keyword,
                notepads = notepads,
                isRefreshing = isRefreshing,
                page = page,
                loadMoreVisible = loadMoreVisible,
                listState = listState,
                scope = scope,
                onItemClick = onItemClick,
                searchActive = searchActive,
            )
        }
        // The load-more row is always appended after the items, even when the list is empty, and
        // its three flags come from the given holders.
        item {
            NotepadLoadMoreView(
                notepadLoadMoreVisible(loadMoreVisible),
                notepadLoadingMore(loadingMore),
                notepadHasMore(hasMore),
            )
        }
    }
}

// Items without a positive id fall back to an index-based key.
private fun notepadItemKey(
    index: Int,
    item: NotepadUiItem,
): Any = if (item.id > 0L) item.id else "notepad-$index"

/**
 * Launches the scroll in the given scope so non-suspending click handlers can call it.
 */
private fun onNotepadScrollToTop(
    scope: kotlinx.coroutines.CoroutineScope,
    listState: LazyListState,
) {
    scope.launch {
        notepadScrollToTop(listState)
    }
}

