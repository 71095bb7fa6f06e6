/*
 * Renders a book's daily bill page in three composables that read one DailyPageState.
 * DailyPageListOtherVersion chooses between placeholder cards, shown while a load has no rows yet,
 * and the loaded list, in which each bill is followed by its sticky notes. It routes label and
 * bill-list clicks to navigation through composition locals, then stacks the voice overlay, page
 * bar, hint and board layers, and a date FAB above the list. dailyPageContent builds a
 * SmoothPagedList that loads pages through loadDailyPage, with header rows (optional PC status,
 * board, four summaries, statistics, filter) and a fading back-to-top button. DailyPage renders
 * the same kind of headers over state.dailyBillList and wraps each bill in a shake item. Its click
 * and return logic shares pendingShakeKey, itemReturnShakeTick, consumedReturnShakeTick and
 * returnShakeRunning, so the item opened last shakes once when the page is shown again.
 */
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.book.services.DailyBillMutationType
import cn.valrorio.book.services.getBookDailyBillService
import cn.valrorio.book.services.getDailyBillRefreshService
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.DailyItemData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import cn.valrorio.book.services.DailySectionData
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.MoneyInfo
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService
import java.util.Calendar
import cn.valrorio.book.services.DailyBillListResult
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Another version of the daily page, moved out of DailyPage.kt unchanged (left out of the build, see build/sources/book-manage.txt):
// the list body of the DailyPage that BookPage calls (placeholder cards, sticky notes, composition locals, voice overlay,
// date FAB: composables no file holds), its content function dailyPageContent and the DailyPage(state, bookId, navigateTo) form.
@Composable
private fun BoxWithConstraintsScope.DailyPageListOtherVersion() {
            // The first branch needs both conditions; a finished load with no rows falls to the
            // second branch and shows an empty list, plus the "没有更多数据了" card when hasMore is
            // false.
            when {
                // Placeholders appear only for a load with no rows yet. A load with rows keeps the
                // list and shows the gradient bar below.
                state.loading && state.dailyList.isEmpty() -> {
                    // The Box draws later children on top, so the placeholder top part covers the
                    // upper placeholder cards.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(0.dp),
                        contentAlignment = Alignment.TopCenter
                    ) {
                        // The placeholder list cannot scroll to real data; it is replaced as soon
                        // as rows exist or loading ends.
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

                        // The date info is passed in so the placeholder header matches the real
                        // header's dates.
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
                            // The flash object is provided to the list through
                            // LocalDailyPageFlash, so every card reads the same flashItemKey.
                            DailyPageFlash().apply {
                                flashItemKey = state.flashItemKey
                            }
                        }
                        // The outer provider fixes the flip clock to the year period, the label
                        // view to BillFace, the PC online status and the sticky-note flag for all
                        // content inside it.
                        CompositionLocalProvider(
                            LocalFlipClockPeriod provides FlipClockPeriod.YEAR,
                            LocalHideLabel provides LabeView.BillFace,
                            LocalDailyPageFlash provides dailyPageFlash,
                            LocalOnClickLabel provides { type, param ->
                                if (type == "billList") {
                                    // This outer "billList" handler opens the cash book with reset
                                    // "close" and no bill key; it applies only where the inner
                                    // provider below does not reach.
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
                                        // The picker options come from the sticky event stored
                                        // under EVENT_KEY_LABEL_PICKER; they go to
                                        // onShowLabelPicker before navigating, and their readOnly
                                        // flag is passed on to the route.
                                        val labelPicker = EventUtil.getSticky<LabelPickerOptions>(
                                            EventKeys.EVENT_KEY_LABEL_PICKER
                                        )
                                        // Showing the picker options before navigating means the
                                        // LabelPicker route can use them as soon as it opens.
                                        onShowLabelPicker(labelPicker)
                                        onNavigate(
                                            "LabelPicker",
                                            mapOf(
                                                "select" to label,
                                                "readonly" to labelPicker.readOnly
                                            )
                                        )
                                    } else if (type == "billList") {
                                        // The jId is the first parameter; with null params the map
                                        // still carries the "jId" key, with a null value.
                                        val billListParams = mapOf("jId" to params?.get(0))
                                        onNavigate("CashbookNavigation", billListParams)
                                    }
                                }
                            ) {
                                Box(Modifier.fillMaxSize()) {
                                    // The bottom padding is the safe area plus 82dp while more
                                    // pages exist, otherwise 12dp: with a safe area of 34, that is
                                    // 116dp or 46dp.
                                    LazyColumn(
                                        state = listState,
                                        modifier = Modifier.fillMaxSize(),
                                        contentPadding = PaddingValues(
                                            bottom = safeAreaBottom.dp + if (state.hasMore) 82.dp else 12.dp
                                        ),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // The key falls back to the row index when jId is null, so
                                        // rows without a bill key are keyed by position.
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
                                                // Every card receives the shared navigationBusy and
                                                // navigationPressedKey and can change both, so one
                                                // press can mark a single item for the whole list;
                                                // the return-shake callbacks only toggle
                                                // returnShakeRunning.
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
                                                // Each card gets its own notes and the next item's
                                                // notes, so a card can look at the notes that follow
                                                // it.
                                                StickyNoteCard(
                                                    notes = item.stickyNotes,
                                                    nextNotes = nextItem?.stickyNotes
                                                )
                                            }
                                        }

                                        // This extra item is why the scroll collector accepts an
                                        // index equal to the list size.
                                        if (!state.hasMore) {
                                            // A fixed key keeps this trailing card stable when
                                            // more pages are appended before it.
                                            item(key = "daily_no_more") {
                                                DailyLoadStatusCard(message = "没有更多数据了")
                                            }
                                        }
                                    }
                                    // A reload over existing rows keeps them visible and adds only
                                    // this bar, which sits 40dp below the app bar's extra height.
                                    if (state.loading && state.dailyList.isNotEmpty()) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxSize(),
                                            contentAlignment = Alignment.TopCenter
                                        ) {
                                            // The 6dp bar fades from transparent through blue
                                            // shades back to transparent, so its ends blend into
                                            // the page.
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
            // The layers are drawn in call order, so the board layer is above the hint layer,
            // which is above the page bar.
            PosQuestionBillHintLayer(modifier = Modifier.fillMaxSize())
            DailyBoardLayer(modifier = Modifier.fillMaxSize())

            // 悬浮按钮在列表离开顶部且未滚动时显示。
            val dailyFabListScrolling = listState.isScrollInProgress
            // The FAB needs the first item scrolled past and the list away from the top. It is
            // also hidden while a scroll is in progress.
            val fabVisible by remember(listState) {
                // derivedStateOf recomposes only when the boolean flips, not on every change of
                // the first visible index while scrolling.
                derivedStateOf {
                    val firstVisibleItem = listState.firstVisibleItemIndex
                    // isListAtTop is read as a State, so a change to it also updates the derived
                    // value.
                    firstVisibleItem > 0 && !isListAtTop.value
                }
            }
            // The picker opens in start mode with the initial, start and end dates all set to the
            // page's reference date; confirming opens DailyCalendar with the date as a ymde number
            // and then hides the picker.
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

// 每日账单页内容区域。
@Composable
private fun BoxScope.dailyPageContent(
    state: DailyPageState,
    logger: Logger,
    listState: LazyListState,
    hasPcPage: Boolean,
    scope: CoroutineScope,
    onNavigate: (String, Any?) -> Unit,
    bookId: Long,
    setLogOpen: (Boolean) -> Unit,
    setBudgetOpen: () -> Unit,
    setCalendarOpen: (Boolean) -> Unit,
    bottomVisualInset: Dp,
    dateInfo: DailyDateInfo,
    itemOption: Boolean?,
    showBackToTopState: State<Boolean>,
) {
    // Pages load through loadDailyPage and each result goes to state.onPageLoaded; the two end
    // texts are the loading message and the message shown after the last page.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Item keys come from the bill id, so ids must be unique within the loaded pages;
        // duplicate keys make the lazy list throw.
        SmoothPagedList(
            dataSource = state.smoothList,
            loadPage = { page -> loadDailyPage(state, logger, page) },
            modifier = Modifier.fillMaxSize(),
            listState = listState,
            skeletonType = SmoothPagedListSkeletonType.DAILY,
            distanceDp = 300.dp,
            bottomContentPaddingDp = 72.dp,
            enablePullRefresh = true,
            enableAutoLoadMore = true,
            endTexts = listOf(
                "正在拼命拉取...",
                "-- 没有更多了 以上是日期范围内的所有账单 --",
            ),
            onPageLoaded = state::onPageLoaded,
            headerItems = {
                if (hasPcPage) {
                    // Header keys must stay unique across all header items. The four summary rows
                    // share one content type so the list can reuse their compositions.
                    item(key = "daily_pc_status", contentType = "daily_pc_status") {
                        // The PC status row exists only when hasPcPage is true, so the header has
                        // seven rows with it and six without.
                        PCOnLineStatus(hasPcPage, state.pcOnlineStatusState)
                    }
                }
                item(key = "daily_book_board", contentType = "daily_book_board") {
                    // The board receives the list state, so it can react to or drive the list's
                    // scrolling.
                    DailyBookBoardItem(state, scope, listState, onNavigate)
                }
                item(key = "daily_summary_year", contentType = "daily_summary") {
                    // The summary rows run year, last month, month and today, each built from the
                    // same dateInfo and state.
                    DailySummaryYearItem(dateInfo, state, onNavigate, scope)
                }
                item(key = "daily_summary_last_month", contentType = "daily_summary") {
                    DailySummaryLastMonthItem(dateInfo, state, onNavigate, scope)
                }
                item(key = "daily_summary_month", contentType = "daily_summary") {
                    DailySummaryMonthItem(dateInfo, state, onNavigate, scope)
                }
                item(key = "daily_summary_today", contentType = "daily_summary") {
                    DailySummaryTodayItem(dateInfo, state, onNavigate, scope)
                }
                item(key = "daily_statistics", contentType = "daily_statistics") {
                    // The statistics row is scoped to the bookId passed to this function.
                    DailyStatisticsItem(bookId, state, onNavigate)
                }
                item(key = "daily_filter", contentType = "daily_filter") {
                    // The filter row also opens the log, budget and calendar panels through the
                    // callbacks passed in.
                    DailyFilterItem(state, onNavigate, setLogOpen, setBudgetOpen, setCalendarOpen)
                }
            },
            listHeader = {
                DailyListHeader(state, onNavigate)
            },
            itemKey = { item -> item.id },
        ) { index, item ->
            DailyBillItem(index, item, bookId, itemOption, state, onNavigate, scope, logger)
        }
        // The bottom offset adds 80dp to the visual inset, so an inset of 24dp puts the button
        // 104dp above the bottom edge.
        AnimatedVisibility(
            visible = showBackToTopState.value,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = bottomVisualInset + 80.dp),
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(180)),
        ) {
            // The button scrolls the same listState in the page scope; it shows only while
            // showBackToTopState is true.
            BackToTopButton(scope, listState)
        }
    }
}

/**
 * A worked shake cycle: a click sets pendingShakeKey to the item's key and navigates. On return
 * with itemReturnShakeTick 3 and consumedReturnShakeTick 2, the item whose key matches gets
 * consumeInitialReturnShake true. onReturnShakeStart then records 3 as consumed and sets
 * returnShakeRunning, and onReturnShakeEnd clears running and the key.
 */
@Composable
fun DailyPage(state: DailyPageState, bookId: Long, navigateTo: (String, Map<String, Any>) -> Unit) {
    // Every bill row shares the content type "daily_bill_item", so the list can reuse row
    // compositions; date display switches to creation dates when the service's dateType is "创建日期".
    SmoothPagedList(
        items = state.dailyBillList,
        listState = listState,
        header = {
            item {
                // Scrolling to top from the board passes forceApply false to scrollToTop.
                BookBoard(
                    state = state.boardState,
                    onScrollToTop = { scrollToTop(scope, listState, forceApply = false) },
                    onClick = navigateTo
                )
            }
            item {
                // Each summary's click calls onSummaryClick with its own title ("今年", "上月", "本月"
                // or "今日"), so one handler serves all four rows.
                DailySummaryItem(
                    title = "今年",
                    date = dateInfo.year,
                    data = state.statisticsData.year,
                    onClick = { onSummaryClick(state, navigateTo, scope, "今年") }
                )
                // Dividers go after the first three summaries only, so none follows "今日".
                DailySummaryDivider()
            }
            item {
                DailySummaryItem(
                    title = "上月",
                    date = dateInfo.lastMonth,
                    data = state.statisticsData.lastMonth,
                    onClick = { onSummaryClick(state, navigateTo, scope, "上月") }
                )
                DailySummaryDivider()
            }
            item {
                DailySummaryItem(
                    title = "本月",
                    date = dateInfo.month,
                    data = state.statisticsData.month,
                    onClick = { onSummaryClick(state, navigateTo, scope, "本月") }
                )
                DailySummaryDivider()
            }
            item {
                DailySummaryItem(
                    title = "今日",
                    date = dateInfo.today,
                    data = state.statisticsData.today,
                    onClick = { onSummaryClick(state, navigateTo, scope, "今日") }
                )
            }
            item {
                // The date range comes from the service's current daily params, not from the page
                // state.
                DailyStat(
                    bookId = bookId,
                    loading = state.loading,
                    startDate = bookDailyBillService.dailyParams.startDate,
                    endDate = bookDailyBillService.dailyParams.endDate,
                    statisticsData = state.statisticsData,
                    onClick = navigateTo
                )
            }
            item {
                // The filter receives the refresh signal from the state; the filter change, reset
                // and keyword callbacks are passed straight through.
                DailyFilter(
                    refreshSignal = state.filterRefreshSignal,
                    onClick = navigateTo,
                    onFilterChange = onFilterChange,
                    onFilterReset = onFilterReset,
                    onKeywordChange = onKeywordChange
                )
            }
        },
        emptyContent = {
            DailyEmptyState(
                show = state.loading,
                searching = state.searching,
                onCreate = ::onEmptyCreate
            )
        },
        contentType = { "daily_bill_item" }
    ) { _, item ->
        val itemShakeKey = dailyShakeKey(item, bookId)
        // Recording the tick at shake start makes the return-shake condition false on the next
        // recomposition, so the item cannot restart its shake for the same tick. A tick of 0 never
        // triggers a shake.
        DailyShakeItem(
            data = item,
            showAmount = showAmount,
            shakeKey = itemShakeKey,
            createDateMode = bookDailyBillService.dailyParams.dateType == "创建日期",
            shouldShake = state.navigationPressedKey == itemShakeKey,
            itemReturnShakeTick = state.itemReturnShakeTick,
            // 返回页面时，只让待抖动且尚未消费本次 tick 的条目抖动一次。
            consumeInitialReturnShake = state.pendingShakeKey == itemShakeKey && state.itemReturnShakeTick > 0L &&
                state.consumedReturnShakeTick != state.itemReturnShakeTick &&
                !state.returnShakeRunning,
            onReturnShakeStart = {
                state.returnShakeRunning = true
                state.consumedReturnShakeTick = state.itemReturnShakeTick
            },
            onReturnShakeEnd = {
                state.returnShakeRunning = false
                if (state.pendingShakeKey == itemShakeKey) {
                    // Clear the pending key only if it still names this item, so a key set by a
                    // newer click during the shake is kept.
                    state.pendingShakeKey = ""
                }
            },
            onClick = {
                state.pendingShakeKey = dailyShakeKey(item, bookId)
                scope.launch {
                    // The pending key is set before navigating, so this item can be matched when
                    // the page is shown again.
                    navigateTo(navPages.DailyDetail, mapOf("id" to item.id, "bookId" to bookId))
                }
            }
        )
    }
}

