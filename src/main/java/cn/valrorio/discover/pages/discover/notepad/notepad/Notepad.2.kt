package cn.valrorio.discover.pages.discover.notepad.notepad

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
import androidx.compose.runtime.Composable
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

/**
 * Notepad list screen: navigation bar, search bar, a paged list with
 * pull-to-refresh and a floating button over the list.
 */
@Composable
private fun NotepadScreen(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    val density = LocalDensity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The key depends on the current book id, so switching books gives a separate return state and
    // re-creates the keyed list state below.
    val routeKey = remember(params) {
        "notepad-list|${bookService.bookId}"
    }
    // take removes the snapshot from the store, so a saved return state is restored once; later
    // recompositions with the same routeKey keep the remembered value.
    val restoredSnapshot = remember(routeKey) { PageReturnStateStore.take<NotepadReturnSnapshot>(routeKey) }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = restoredSnapshot?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restoredSnapshot?.listOffset ?: 0,
    )
    val bottomInset = WindowInsets.navigationBars.getBottom(density).let { bottom -> with(density) { bottom.toDp() } }
    // Without a navigation bar inset, 10.dp keeps the floating button off the screen edge.
    val bottomSpace = if (bottomInset > 0.dp) bottomInset else 10.dp

    val dataList = remember(routeKey) { mutableStateOf(restoredSnapshot?.dataList ?: emptyList()) }
    val search = remember(routeKey) { mutableStateOf(restoredSnapshot?.search ?: "") }
    // Pages start at 1; search and clear reset it to 1 before a reset load.
    val pageIndex = remember(routeKey) { mutableIntStateOf(restoredSnapshot?.pageIndex ?: 1) }
    val isLastPage = remember(routeKey) { mutableStateOf(restoredSnapshot?.isLastPage ?: false) }
    // Loading, refreshing and resume counters are not keyed by routeKey, so they survive a book
    // change within the same composition.
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val retryIndex = remember { mutableIntStateOf(0) }
    val overviewAuth = remember { mutableStateOf(true) }
    val resumeCount = remember { mutableIntStateOf(0) }
    val searchKey = remember(routeKey) { mutableStateOf("") }
    val scrollKey = remember(routeKey) { mutableLongStateOf(0L) }
    val addTapFeedback = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }

    // Clears the add button's tap feedback shortly after it was set.
    LaunchedEffect(addTapFeedback.value) {
        if (addTapFeedback.value) {
            delay(100L)
            addTapFeedback.value = false
        }
    }
    // Wrapped in derivedStateOf so the screen recomposes only when the at-end result flips, not on
    // every scroll frame.
    val isAtListEnd = remember { derivedStateOf { listState.isAtEnd() } }

    fun loadNotepads(reset: Boolean, force: Boolean = false) {}

    fun refreshBookMenuCounts() {}

    fun leavePage() {
        // Drops any snapshot still stored under this key before leaving, so a later visit to the
        // same route starts fresh.
        PageReturnStateStore.take<NotepadReturnSnapshot>(routeKey)
        onBack()
    }

    LaunchedEffect(params) {
        // If the call throws, access defaults to true rather than hiding the overview.
        overviewAuth.value = runCatching { bookService.overviewAuth() }.getOrDefault(true)
        refreshBookMenuCounts()
        // A restored snapshot already holds the list and paging position, so the first load is
        // skipped to keep the user's place.
        if (restoredSnapshot == null) {
            loadNotepads(true)
        }
    }

    // Loads the next page once the last item becomes visible.
    LaunchedEffect(listState, dataList.value.size, isLastPage.value, isLoading.value) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                if (dataList.value.isNotEmpty() && lastVisible >= dataList.value.lastIndex &&
                    !isLoading.value && !isLastPage.value
                ) {
                    loadNotepads(false)
                }
            }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The first ON_RESUME arrives when the screen first starts and is skipped because
                // the effect above already loads; only later resumes, such as returning from
                // another page, reload the list.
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

    // Runs when routeKey changes or the screen leaves composition, clearing the search and scroll
    // keys held for the old route.
    DisposableEffect(routeKey) {
        onDispose {
            searchKey.value = ""
            scrollKey.longValue = 0L
        }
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
                backgroundColor = colorResource(R.color.color_FFFFFF),
                titleColor = colorResource(R.color.color_333333),
                iconColor = colorResource(R.color.color_333333),
                onBack = { leavePage() },
                trailing = {
                },
            )

            SearchInputBar(
                value = search.value,
                backgroundColor = colorResource(R.color.color_FFFFFF),
                textColor = colorResource(R.color.color_454545),
                placeholderColor = colorResource(R.color.color_8B8B8B),
                imeAction = ImeAction.Search,
                modifier = Modifier.padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 5.dp),
                placeholder = "模糊搜索",
                height = 35f,
                cornerRadius = 35f,
                onValueChange = { search.value = it },
                onSearch = {
                    pageIndex.intValue = 1
                    loadNotepads(true)
                },
                clearAction = {
                    pageIndex.intValue = 1
                    loadNotepads(true)
                },
            )

            Box(modifier = Modifier.weight(1f)) {
                if (dataList.value.isEmpty()) {
                    NotepadEmptyView(isLoading = isLoading.value)
                } else {
                    Refresher(
                        refreshing = isRefreshing.value,
                        onRefresh = {
                            loadNotepads(true)
                        },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                    }
                }
            }
        }

        // The button appears only while the last item is visible, which also includes the empty
        // list.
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
                Icon(iconChar = "\ueab6", size = 20f, tint = colorResource(R.color.color_8B8B8B))
            }
        }

    }

}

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

class NotepadReturnSnapshot(
    val dataList: List<NotepadUiItem>,
    val search: String,
    val pageIndex: Int,
    val isLastPage: Boolean,
    val listIndex: Int,
    val listOffset: Int,
)

private fun androidx.compose.foundation.lazy.LazyListState.isAtEnd(): Boolean {
    val layoutInfo = layoutInfo
    val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    /**
     * With no visible items the index defaults to 0 and totalItemsCount is 0, so an empty list
     * counts as being at the end.
     */
    return lastVisibleIndex >= layoutInfo.totalItemsCount - 1
}
