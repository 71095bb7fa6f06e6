package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val DAILY_GO_TOP_THRESHOLD = 100

/**
 * 分页加载时每页的条数。
 */
private const val DAILY_PAGE_SIZE = 10

@Composable
fun rememberDailyPageState(): DailyPageState = remember { DailyPageState() }

/**
 * 首页账单页。
 *
 * 负责首屏加载、分页、刷新以及页面栏可见/下拉状态的回传。
 */
@Composable
fun DailyPage(
    bookId: Long = 0L,
    multiPane: Boolean = false,
    qFormatStatus: Boolean? = null,
    safeAreaBottom: Float = 0f,
    itemReturnShakeSignal: Long = 0L,
    cashbookHomeReloadSignal: Long = 0L,
    scrollToTopSignal: Long = 0L,
    pcOnlineStatus: Boolean = false,
    state: DailyPageState = rememberDailyPageState(),
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onPageBarVisibleChange: (Boolean) -> Unit = {},
    onPageBarPullingChange: (Boolean) -> Unit = {},
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onHideDatePickerBoth: () -> Unit = {},
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {}
) {
    val logger = remember { Logger("DailyPage") }
    val scope = rememberCoroutineScope()
    val multiPaneState = rememberUpdatedState(multiPane)
    val context = LocalContext.current
    // 按视口比例预取列表项。
    val lazyLayoutCacheWindow = remember { LazyLayoutCacheWindow(1.5f, 1f) }
    // The initial index and offset are read only when the list state is first created. Later
    // changes to state do not move the list.
    val listState = rememberLazyListState(
        cacheWindow = lazyLayoutCacheWindow,
        initialFirstVisibleItemIndex = state.firstVisibleItemIndex,
        initialFirstVisibleItemScrollOffset = state.firstVisibleItemScrollOffset
    )
    // The date info is computed once and not refreshed, so the date stays fixed for as long as
    // this page remains composed.
    val dailyDateInfo = remember { buildDailyDateInfo() }
    // derivedStateOf limits recomposition to changes of the boolean, not every scroll offset
    // change.
    val isListAtTop = remember { derivedStateOf { listState.isInListAtTop() } }

    // On leaving a book, the scroll position and list are written back into state. The next
    // composition that reuses this state starts from them through the initial values passed to
    // rememberLazyListState.
    DisposableEffect(bookId) {
        onDispose {
            state.loadGeneration += 1L
            state.refreshing = false
            state.loading = false
            state.firstVisibleItemIndex = listState.firstVisibleItemIndex
            state.firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
            state.smoothList.cache(state.dailyList)
        }
    }

    LaunchedEffect(scrollToTopSignal) {
        // Only positive signals not seen before scroll the list. The last value lives in state, so
        // coming back with the same value does not scroll again.
        if (scrollToTopSignal > 0L && state.lastScrollToTopSignal != scrollToTopSignal) {
            state.lastScrollToTopSignal = scrollToTopSignal
            scrollToTop(scope = scope, listState = listState, animate = true)
        }
    }

    LaunchedEffect(itemReturnShakeSignal) {
        // 多栏模式下收到返回信号时清除导航选中态。
        if (multiPane && itemReturnShakeSignal > 0L) {
            // Clears the pressed highlight in multi-pane mode when a return signal arrives.
            state.navigationPressedKey = ""
        }
        // 回弹动画未在运行时才更新 tick。
        if (!state.returnShakeRunning) {
            // While a return shake runs, the new signal is dropped rather than queued. This effect
            // reruns only when the signal value changes.
            state.itemReturnShakeTick = itemReturnShakeSignal
        }
    }

    LaunchedEffect(multiPane) {
        // Leaving multi-pane mode clears the pressed highlight.
        if (!multiPane) {
            state.navigationPressedKey = ""
        }
    }

    LaunchedEffect(context) {
        preloadDailyItemResources(context)
    }

    // Order matters here: the sticky reload flag is consumed before any early return, so it is
    // cleared even when no reload follows. Pending bill mutations are applied before the book
    // check and before any load.
    LaunchedEffect(bookId) {
        val reuseStickyReload = EventUtil.consumeSticky("book.daily.reload") != null
        applyPendingBillMutations(state, bookId, scope, logger)
        // A bookId of zero or less means the current book from the book manager. The raw bookId is
        // still what gets passed to the loaders.
        val pageBookId = if (bookId > 0L) bookId else getBookManagerService().getCurrentBookId()
        val bookIdChanged = state.loadedBookId != pageBookId
        // Switching books bumps loadGeneration and empties the list without keeping the scroll
        // position, so the old book's rows never show under the new book.
        if (bookIdChanged) {
            state.loadGeneration += 1L
            state.loadedBookId = pageBookId
            state.firstPageLoadedSuccessfully = false
            state.refreshing = false
            state.loading = false
            state.smoothList.restoreCached(emptyList())
            state.replaceDailyList(emptyList(), preserveScrollPosition = false)
        }
        // A book whose first page has already loaded keeps its list. It reloads only on a sticky
        // reload event.
        if (state.initialized && !bookIdChanged && state.firstPageLoadedSuccessfully) {
            if (reuseStickyReload) {
                // 首页已加载过，仅在收到 sticky 刷新信号时重新拉取数据。
                state.lastHomeReloadSignal = cashbookHomeReloadSignal
                onReloadData(scope, listState, state, bookId, logger)
            }
            return@LaunchedEffect
        }
        state.initialized = true
        state.lastHomeReloadSignal = cashbookHomeReloadSignal
        loadFirstPage(state, bookId, scope, logger)
    }

    LaunchedEffect(cashbookHomeReloadSignal) {
        // The lastHomeReloadSignal check prevents a second load when the bookId effect has already
        // loaded for this signal value. A zero signal never triggers a reload.
        if (cashbookHomeReloadSignal > 0L && state.initialized && state.lastHomeReloadSignal != cashbookHomeReloadSignal) {
            state.lastHomeReloadSignal = cashbookHomeReloadSignal
            loadFirstPage(state, bookId, scope, logger, reason = "none")
        }
    }

    LaunchedEffect(listState) {
        // 页面栏可见性由当前列表的首个可见项及其偏移决定。
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (index, offset) ->
                val viewportHeight = listState.layoutInfo.viewportSize.height
                // Index equal to dailyList.size is allowed because the trailing "daily_no_more"
                // item sits at that position. A larger index means the list state still refers to
                // rows the current list no longer has, so page bar visibility is left unchanged.
                if (index > state.dailyList.size) {
                    return@collect
                }
                // The bar shows only at the first item within 15% of the viewport height. For
                // example, with a 2000 px viewport, offsets up to 300 px qualify.
                onPageBarVisibleChange(index == 0 && offset <= viewportHeight * 0.15f)
            }
    }

    DisposableEffect(Unit) {
        val holder = object : EventHolder<Any?> {
            override val tag: String = "book.daily.menu"

        }
        onEvent(holder) { value ->
            if (!multiPaneState.value) {
                return@onEvent
            }
            if (!scope.isActive) {
                return@onEvent
            }
            if (value?.toString() == "refresh") {
                scope.launch {
                    onReloadData(scope, listState, state, bookId, logger)
                }
            }
            true
        }
        // Unregisters the handler so it does not outlive this composition.
        onDispose {
            holder.offEvent()
        }
    }

    Refresher(
        refreshing = state.refreshing,
        onRefresh = {
            if (state.loading) {
                state.refreshing = false
            } else {
                loadFirstPage(state, bookId, scope, logger)
            }
        },
        onPullingChange = { pulling ->
            onPageBarPullingChange(pulling)
            if (!pulling) {
                // When a pull ends, the page bar is hidden whatever the scroll position.
                onPageBarVisibleChange(false)
            }
        },
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(if (state.dailyList.isNotEmpty()) R.color.color_FFFFFF else R.color.color_F0F0F0))
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            when {
                // Placeholders appear only for a load with no rows yet. A load with rows keeps the
                // list and shows the gradient bar below.
                state.loading && state.dailyList.isEmpty() -> {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(0.dp),
                        contentAlignment = Alignment.TopCenter
                    ) {
                        LazyColumn(
                            Modifier
                                .fillMaxSize()
                                .absoluteOffset(0.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Six fixed placeholder cards with stable keys.
                            items(6, key = { "placeholder_item_$it" }) {
                                PlaceholderDailyItemCard()
                            }
                        }

                        PlaceholderTopPart(dailyDateInfo)
                    }
                }

                else -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                    ) {
                        // flashItemKey is copied once when this branch first composes. Going
                        // through the placeholder branch and back creates a fresh instance.
                        val dailyPageFlash = remember {
                            DailyPageFlash().apply {
                                flashItemKey = state.flashItemKey
                            }
                        }
                        CompositionLocalProvider(
                            LocalFlipClockPeriod provides FlipClockPeriod.YEAR,
                            LocalHideLabel provides LabeView.BillFace,
                            LocalDailyPageFlash provides dailyPageFlash,
                            LocalOnClickLabel provides { type, param ->
                                if (type == "billList") {
                                    onNavigate("CashbookNavigation", mapOf("reset" to "close"))
                                }
                            },
                            LocalOnOpenFauraeInvoice provides { bill ->
                                onNavigate(
                                    "fauraeInvoiceNavigation",
                                    mapOf("billKey" to bill.jId, "billId" to bill.id)
                                )
                            },
                            LocalPcOnlineEnabled provides pcOnlineStatus,
                            LocalOnDailyEnterSticky provides true
                        ) {
                            // This inner provider replaces the outer LocalOnClickLabel for
                            // everything in the list.
                            CompositionLocalProvider(
                                LocalOnClickLabel provides { type, params ->
                                    if (type == "labels") {
                                        // Without a first parameter the click is ignored and
                                        // nothing opens.
                                        val label = params?.get(0)?.toString()
                                            ?: return@provides
                                        val labelPicker = EventUtil.getSticky<LabelPickerOptions>(
                                            EventKeys.EVENT_KEY_LABEL_PICKER
                                        )
                                        onShowLabelPicker(labelPicker)
                                        onNavigate(
                                            "LabelPicker",
                                            mapOf(
                                                "select" to label,
                                                "readonly" to labelPicker.readOnly
                                            )
                                        )
                                    } else if (type == "billList") {
                                        val billListParams = mapOf("jId" to params?.get(0))
                                        onNavigate("CashbookNavigation", billListParams)
                                    }
                                }
                            ) {
                                Box(Modifier.fillMaxSize()) {
                                    LazyColumn(
                                        state = listState,
                                        modifier = Modifier.fillMaxSize(),
                                        contentPadding = PaddingValues(
                                            bottom = safeAreaBottom.dp + if (state.hasMore) 82.dp else 12.dp
                                        ),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        itemsIndexed(
                                            items = state.dailyList,
                                            key = { index, item -> item.jId ?: index }) { index, item ->
                                            if (index > 0) Spacer(modifier = Modifier.height(8.dp))
                                            // The last item gets null for nextItem. Its sticky
                                            // note card receives no following notes.
                                            val nextItem = state.dailyList.getOrNull(index + 1)
                                            // 便利贴放在账单 item 内部，随 item 一起撑开列表高度。
                                            Column(
                                                modifier = Modifier.fillMaxWidth()
                                            ) {
                                                DailyItemCard(
                                                    item = item,
                                                    navigationBusy = state.navigationBusy,
                                                    navigationPressedKey = state.navigationPressedKey,
                                                    smoothList = item.smoothList,
                                                    onMenuResolved = state::onMenuResolved,
                                                    onNavigationBusyChange = state::setNavigationBusy,
                                                    onNavigationPressedKeyChange = state::setNavigationPressedKey,
                                                    onOpenAddBill = {
                                                        onNavigate(
                                                            "AddBillNavigation",
                                                            mapOf(
                                                                "reset" to "close",
                                                                "updateBook" to true,
                                                                "bookId" to 0L
                                                            )
                                                        )
                                                    },
                                                    itemReturnShakeTick = state.itemReturnShakeTick,
                                                    onItemReturnShakeStart = {
                                                        state.returnShakeRunning = true
                                                    },
                                                    onItemReturnShakeEnd = {
                                                        state.returnShakeRunning = false
                                                    }
                                                )
                                                StickyNoteCard(
                                                    notes = item.stickyNotes,
                                                    nextNotes = nextItem?.stickyNotes
                                                )
                                            }
                                        }

                                        // This extra item is why the scroll collector accepts an
                                        // index equal to the list size.
                                        if (!state.hasMore) {
                                            item(key = "daily_no_more") {
                                                DailyLoadStatusCard(message = "没有更多数据了")
                                            }
                                        }
                                    }
                                    if (state.loading && state.dailyList.isNotEmpty()) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxSize(),
                                            contentAlignment = Alignment.TopCenter
                                        ) {
                                            Spacer(
                                                modifier = Modifier
                                                    .padding(top = dailyDateInfo.appBarExtraHeight + 40.dp)
                                                    .fillMaxWidth()
                                                    .height(6.dp)
                                                    .background(
                                                        brush = Brush.horizontalGradient(
                                                            listOf(
                                                                Color.Transparent,
                                                                colorResource(R.color.color_5A8BFF),
                                                                Color(0xFF16C2FF),
                                                                colorResource(R.color.color_5A8BFF),
                                                                Color.Transparent
                                                            )
                                                        )
                                                    )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 语音同步浮层挂在列表容器下，列表为空时同样生效。
            UnifiedVoiceSyncOverlay(
                modifier = Modifier.fillMaxSize()
            )

            // 页面栏与看板等附加层叠加在列表之上。
            PageBarContent(modifier = Modifier.fillMaxWidth())
            PosQuestionBillHintLayer(modifier = Modifier.fillMaxSize())
            DailyBoardLayer(modifier = Modifier.fillMaxSize())

            // 悬浮按钮在列表离开顶部且未滚动时显示。
            val dailyFabListScrolling = listState.isScrollInProgress
            // The FAB needs the first item scrolled past and the list away from the top. It is
            // also hidden while a scroll is in progress.
            val fabVisible by remember(listState) {
                derivedStateOf {
                    val firstVisibleItem = listState.firstVisibleItemIndex
                    firstVisibleItem > 0 && !isListAtTop.value
                }
            }
            DailyFab(
                visible = fabVisible && !dailyFabListScrolling,
                onClick = {
                    val dailyReferenceDate = dailyDateInfo.date
                    onShowDatePickerBoth(
                        DatePickerBothConfig(
                            title = "选择日期",
                            mode = DatePickerMode.START,
                            initialDate = dailyReferenceDate,
                            thisMonth = false,
                            startYmd = dailyReferenceDate,
                            endYmd = dailyReferenceDate,
                            onConfirmStart = { date ->
                                onNavigate(
                                    "DailyCalendar",
                                    mapOf("dailyDate" to date.toYmdeNumber())
                                )
                                onHideDatePickerBoth()
                            }
                        )
                    )
                }
            )
        }
    }
}
