package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun InvestmentPageContent(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val logger = remember { Logger("InvestmentFlow") }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val platformFlingBehavior = ScrollableDefaults.flingBehavior()
    // 3500 dp per second in pixels; at density 3 this is 10500 px/s.
    val maxFlingVelocityPx = with(density) { 3500.dp.toPx() }
    // Caps the fling velocity, then lets the platform fling behaviour do the scrolling.
    val cappedFlingBehavior = remember(platformFlingBehavior, maxFlingVelocityPx) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
                // Both directions are capped, and the sign of the velocity is kept.
                val cappedVelocity = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
                return with(platformFlingBehavior) { performFling(cappedVelocity) }
            }
        }
    }
    // Equal params give the same key, which is how a returning page finds its saved snapshot.
    val returnStateKey = remember(params) { "investment-flow|${params.hashCode()}" }
    val restoredSnapshot = remember(returnStateKey) {
        PageReturnStateStore.take<InvestmentReturnSnapshot>(returnStateKey)
    }
    val cacheWindow = remember { LazyLayoutCacheWindow(0.5f, 0.5f) }
    val listState = rememberLazyListState(
        cacheWindow,
        restoredSnapshot?.listIndex ?: 0,
        restoredSnapshot?.listOffset ?: 0,
    )
    // Rebuilds the paged source from the restored list, 10 rows per page.
    val smoothList = remember(returnStateKey) {
        SmoothPagedListDataSource<InvestmentListItem>(10, true, true) { item -> item.id }.apply {
            if (restoredSnapshot != null) {
                // Total is never below the rows actually held, so a stale total of 0 with 23
                // restored rows still reports 23.
                val total = maxOf(restoredSnapshot.total, restoredSnapshot.list.size)
                // Chunk size must match the 10 passed to the data source, or restored page
                // boundaries would not line up with later fetches; 23 rows give chunks of 10, 10
                // and 3.
                val pages = restoredSnapshot.list.chunked(10)
                // An empty restored list still initializes one empty page, so the last-page state
                // survives.
                if (pages.isEmpty()) {
                    initialize(
                        SmoothPagedListPage(
                            emptyList(),
                            total,
                            pageSize = 10,
                            isLastPage = restoredSnapshot.isLastPage,
                        ),
                    )
                } else {
                    initialize(
                        SmoothPagedListPage(
                            pages.first(),
                            total,
                            if (total > 0) (total + 9) / 10 else 0,
                            10,
                            restoredSnapshot.isLastPage && pages.size == 1,
                        ),
                    )
                    pages.drop(1).forEachIndexed { tail, rows ->
                        val page = tail + 2
                        acceptPagingPage(
                            page,
                            SmoothPagedListPage(
                                rows,
                                total,
                                if (total > 0) (total + 9) / 10 else 0,
                                10,
                                restoredSnapshot.isLastPage && page == pages.size,
                            ),
                        )
                    }
                }
            }
        }
    }
    val datePickerController = remember { DatePickerController() }
    val labelPickerController = remember { LabelPickerController() }
    // Keeps long-lived callbacks pointed at the newest navigate lambda.
    val latestOnNavigate by rememberUpdatedState(onNavigate)
    var pageVisitId by remember { mutableIntStateOf(0) }
    var navTitle by remember { mutableStateOf(restoredSnapshot?.navTitle ?: "总流水") }
    var rightButtonText by remember { mutableStateOf(restoredSnapshot?.rightButtonText ?: "总账户设置") }
    var account by remember { mutableStateOf(restoredSnapshot?.account ?: InvestmentAccount()) }
    var book by remember { mutableStateOf(restoredSnapshot?.book ?: InvestmentBook()) }
    var statDaily by remember { mutableStateOf(restoredSnapshot?.statDaily ?: true) }
    var dateType by remember { mutableStateOf(restoredSnapshot?.dateType ?: "记账日期") }
    var billType by remember { mutableStateOf(restoredSnapshot?.billType ?: "全部记账") }
    var startDate by remember { mutableStateOf(restoredSnapshot?.startDate ?: "") }
    var endDate by remember { mutableStateOf(restoredSnapshot?.endDate ?: "") }
    var persons by remember { mutableStateOf(restoredSnapshot?.persons ?: emptyList()) }
    var payPersons by remember { mutableStateOf(restoredSnapshot?.payPersons ?: emptyList()) }
    var items by remember { mutableStateOf(restoredSnapshot?.items ?: emptyList()) }
    var checked by remember { mutableStateOf(restoredSnapshot?.checked ?: "全部") }
    var payTypes by remember { mutableStateOf(restoredSnapshot?.payTypes ?: emptyList()) }
    var payTypeOptions by remember { mutableStateOf(restoredSnapshot?.payTypeOptions ?: emptyList()) }
    var selectedPayTypeAccountId by remember { mutableStateOf(restoredSnapshot?.selectedPayTypeAccountId ?: 0L) }
    var selectedList by remember { mutableStateOf(restoredSnapshot?.selectedList ?: emptyList()) }
    var list by remember {
        val cachedList = restoredSnapshot?.list
        mutableStateOf(cachedList ?: emptyList())
    }
    var summary by remember { mutableStateOf(restoredSnapshot?.summary ?: InvestmentStatSummaryData()) }
    var summaryVersion by remember { mutableIntStateOf(restoredSnapshot?.summaryVersion ?: 0) }
    var showMore by remember { mutableStateOf(restoredSnapshot?.showMore ?: false) }
    var isLastPage by remember { mutableStateOf(restoredSnapshot?.isLastPage ?: false) }
    var total by remember { mutableIntStateOf(restoredSnapshot?.total ?: 0) }
    var loading by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var pageIndex by remember { mutableIntStateOf(restoredSnapshot?.pageIndex ?: 1) }
    var personCallbackId by remember { mutableStateOf("") }
    var payPersonCallbackId by remember { mutableStateOf("") }
    var itemsCallbackId by remember { mutableStateOf("") }
    var checkedCallbackId by remember { mutableStateOf("") }
    var pendingDelete by remember { mutableStateOf(PendingDeleteRecord()) }
    var eventTime by remember { mutableStateOf(InvestmentEventTimeState()) }
    var pageInitialized by remember { mutableStateOf(restoredSnapshot != null) }
    val latestPageVisitId by rememberUpdatedState(pageVisitId)
    // Recomposes only when the boolean flips, not on every scroll pixel.
    val showBackToTop by remember(listState) {
        derivedStateOf { listState.firstVisibleItemIndex > 0 }
    }

    LaunchedEffect(params) {
        // Consumed before branching so the sticky reload request is cleared on both paths, even
        // though only the restore path reads it.
        val reloadRequest = EventUtil.consumeSticky("investment-reload")
        if (restoredSnapshot == null) {
            // Keeps the filter-store effect from saving while defaults are still being filled in.
            pageInitialized = false
            // Params may carry everything under "param"; otherwise the map itself is used.
            val param = asMap(params["param"]) ?: params
            val accountMap = asMap(param["account"])
            val bookMap = asMap(param["book"])
            account = normalizeAccountForSelector(toInvestmentAccount(accountMap))
            statDaily = asBoolean(param["statDaily"], true)

            val bookId = bookService.getBookId()
            // The stored book is read off the main thread.
            val storedBook: BookEntity? = withContext(Dispatchers.IO) { loadStoredBook(bookId) }
            val storedJson = asMap(storedBook?.jsonData)
            val parsedBook = toInvestmentBook(bookMap)
            // Blank values from params fall back to the stored book.
            val bookName = parsedBook.bookName.ifBlank { storedBook?.bookName ?: "" }
            val bookRole = parsedBook.bookRole.ifBlank { storedBook?.bookRole ?: "" }
            book = parsedBook.copy(
                bookId,
                bookRole,
                asBoolean(bookMap?.get("managerRole"), (storedBook?.managerRole ?: 0) == 1),
                asBoolean(bookMap?.get("bookDetails"), asBoolean(storedJson?.get("bookDetails"), true)),
                bookName,
            )
            endDate = currentMonthEnd()
            startDate = previousMonthStart(endDate)
            // Defaults are set first so a stored filter snapshot can overwrite them; the sticky
            // callbacks below run after it and win over both.
            restoreFilterSnapshot()

            EventUtil.consumeSticky(currentFilterCallbackKey("persons"))?.let { value ->
                persons = toPersonList(value)
            }
            EventUtil.consumeSticky(currentFilterCallbackKey("pay_persons"))?.let { value ->
                payPersons = toPersonList(value)
            }
            EventUtil.consumeSticky(currentFilterCallbackKey("items"))?.let { value ->
                items = asStringList(value)
            }
            val checkedCallbackText = asString(EventUtil.consumeSticky(currentFilterCallbackKey("checked")))
            // This text names a bulk action, not a filter value, so it never becomes the checked
            // filter and is applied only after the reload.
            val hasAppliedChecked = checkedCallbackText == "所有流水全部改成已核对"
            if (checkedCallbackText.isNotBlank() && !hasAppliedChecked) {
                checked = checkedCallbackText
            }
            updateNavTitle()
            rebuildSelectedList()

            // Logging failures must not stop the first load; a failed visit call leaves the id at
            // 0.
            runCatching { systemService.reportBehaviorLog("查看", "账本流水") }
            pageVisitId = runCatching { systemService.visitPage(22) }.getOrDefault(0)

            reload("normal")
            pageInitialized = true
            // The bulk action runs only after the page is initialized and the first reload has
            // finished.
            if (hasAppliedChecked) {
                applyCheckedResult(checkedCallbackText)
            }
        } else {
            // On restore the list is reloaded only when a callback really changed a filter, the
            // snapshot asks for it, or a reload request was posted.
            var callbackAppliedReload = false
            EventUtil.consumeSticky(currentFilterCallbackKey("persons"))?.let { value ->
                val restored = toPersonList(value)
                if (restored != persons) {
                    persons = restored
                    callbackAppliedReload = true
                }
            }
            EventUtil.consumeSticky(currentFilterCallbackKey("pay_persons"))?.let { value ->
                val restored = toPersonList(value)
                if (restored != payPersons) {
                    payPersons = restored
                    callbackAppliedReload = true
                }
            }
            EventUtil.consumeSticky(currentFilterCallbackKey("items"))?.let { value ->
                val restored = asStringList(value)
                if (restored != items) {
                    items = restored
                    callbackAppliedReload = true
                }
            }
            val checkedCallbackText = asString(EventUtil.consumeSticky(currentFilterCallbackKey("checked")))
            // A callback equal to the current value does not count as a change and causes no
            // reload.
            if (checkedCallbackText.isNotBlank() &&
                checkedCallbackText != checked &&
                checkedCallbackText != "所有流水全部改成已核对"
            ) {
                checked = checkedCallbackText
                callbackAppliedReload = true
            }
            updateNavTitle()
            rebuildSelectedList()
            if (callbackAppliedReload || restoredSnapshot.reloadOnRestore || reloadRequest != null) {
                reload("normal")
            }
            if (checkedCallbackText == "所有流水全部改成已核对") {
                applyCheckedResult(checkedCallbackText)
            }
        }
    }

    val filterSnapshot = currentFilterSnapshot()
    LaunchedEffect(pageInitialized, filterSnapshot, book.bookId, account.id) {
        // Saving waits for initialization; the book and account ids are keys so the effect runs
        // again when they change even if the filters stay the same.
        if (pageInitialized) {
            InvestmentFilterStateStore.put(currentFilterScopeKey(), filterSnapshot)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    InvestmentContent(
        navTitle,
        rightButtonText,
        account,
        summary,
        summaryVersion,
        startDate,
        endDate,
        showMore,
        dateType,
        dateTypeText(),
        billType,
        selectedList,
        list,
        loading,
        refreshing,
        smoothList,
        ::requestInvestmentPage,
        ::onInvestmentPageLoaded,
        showBackToTop,
        listState,
        cappedFlingBehavior,
        datePickerController,
        labelPickerController,
        {
            // Leaving by back discards any snapshot still stored under this key.
            PageReturnStateStore.take<InvestmentReturnSnapshot>(returnStateKey)
            onBack()
        },
        ::openRightPage,
        {
            scope.launch {
                // A refresh is ignored while a load or refresh is in progress.
                if (loading || refreshing) return@launch
                reload("refresh")
            }
        },
        ::showGuide,
        ::onToggleShowMore,
        ::onAccountPick,
        {
            scope.launch {
                // Toggles between the two date kinds, then reloads with the new one.
                dateType = if (dateType == "记账日期") "创建日期" else "记账日期"
                reload("normal")
            }
        },
        { openDatePicker(true) },
        { openDatePicker(false) },
        ::onBillTypePick,
        ::onPersonPick,
        ::onPayPersonPick,
        ::onItemsPick,
        ::onCheckedPick,
        ::onRemoveSelected,
        ::onClearSelected,
        ::onItemClick,
        ::onCheckItem,
        {
            scope.launch { listState.animateScrollToItem(0) }
        },
    )
}
