package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.Composable
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.common.components.SmoothPagedListPage
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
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
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import kotlin.collections.emptyMap
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import cn.valrorio.book.pages.book.statistics.investment.details.formatAmount
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardPan
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentRecordRow
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatCard
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager

// Constants, the date formatter, helpers and page entry points for the investment
// statistics screens. All entry points render the shared InvestmentPageContent.

private val DateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
private const val PAGE_SIZE = 10

private const val ITEMS_PICKER_ROUTE = "pages/book/common/filter_items/filter_items"
private const val CHECKED_PICKER_ROUTE = "pages/book/common/search_selector/search_selector"
private const val PERSON_PICKER_ROUTE = "pages/book/common/muti_contact/muti_contact"
private const val INVEST_CREATE_ROUTE = "pages/book/statistics/investment/create/create"
private const val CAR_CREATE_ROUTE = "pages/book/car/create/create"
private const val DAILY_CREATE_ROUTE = "pages/book/daily/create/create"

private const val SUMMARY_API = "accountBook/get/investment/data/v2"
private const val PAY_PERSONS_API = "accountBook/get/investment/records/persons"
private const val RECORDS_API = "accountBook/get/investment/records/v2"
private const val CHECK_ALL_API = "accountBook/investment/checkAll"
private const val CHECK_ITEM_API = "accountBook/investment/checkItem"
private const val DELETE_API = "accountBook/investment/delete"
private const val DETAILS_ROUTE = "pages/book/statistics/investment/details/details"

private const val INVEST_DETAIL_API = "v3/stat/account/invest/detail"
private const val DAILY_DETAIL_API = "daily/get/details"



/**
 * Entry point that only forwards to InvestmentPageContent. The wrapper drops null values from the
 * argument map before calling onNavigate, whose map type holds non-null values; the unchecked cast
 * then matches what filterValues left.
 */
@Composable
fun BookStatisticsInvestmentInvestmentInvestmentPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    InvestmentPageContent(
        params = params,
        onBack = onBack,
        onNavigate = { route, args -> onNavigate(route, args.filterValues { it != null } as Map<String, Any>) }
    )
}

/**
 * Same forwarding as the other entry points, under another page name; the rendered content and its
 * behaviour do not differ.
 */
@Composable
fun CashbookStatisticsInvestmentInvestmentInvestmentPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    InvestmentPageContent(
        params = params,
        onBack = onBack,
        onNavigate = { route, args -> onNavigate(route, args.filterValues { it != null } as Map<String, Any>) }
    )
}

/**
 * A third entry point that also renders InvestmentPageContent with the same null-dropping
 * navigation wrapper.
 */
@Composable
fun CashbookStatisticsInvestmentPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    InvestmentPageContent(
        params = params,
        onBack = onBack,
        onNavigate = { route, args -> onNavigate(route, args.filterValues { it != null } as Map<String, Any>) }
    )
}

/**
 * Keeps the whole InvestmentRecordsResult as the page payload, so
 * InvestmentPageContent_onInvestmentPageLoaded can get back the summary and pay types of any page
 * the list loads by itself.
 */
private fun InvestmentRecordsResult.toSmoothPagedListPage(): SmoothPagedListPage<InvestmentListItem> {
    return SmoothPagedListPage(
        items = list,
        total = total,
        totalPage = totalPage,
        pageSize = pageSize,
        lastPage = isLastPage,
        payload = this,
    )
}

/**
 * Key of the stored filter set. Book 5 with account 0 gives "investment_filter_state_5_0"; every
 * account with id 0 in a book, whether the all-accounts entry or a named pseudo-account, shares
 * that one key.
 */
private fun investmentFilterScopeKey(bookId: Long, accountId: Long): String {
    return "investment_filter_state_${bookId}_${accountId}"
}

/**
 * Key of one selector's result event. In this file kind is "persons", "pay_persons", "items" or
 * "checked"; book 5, account 12 and "items" give "investment_filter_items_5_12".
 */
private fun investmentFilterCallbackKey(kind: String, bookId: Long, accountId: Long): String {
    return "investment_filter_${kind}_${bookId}_${accountId}"
}

/**
 * Owns the page's state. On a first visit it builds the filters from the route params, the stored
 * book and the filter store, then loads page 1. When a snapshot is restored it takes everything
 * from the snapshot and reloads only if a selector result changed a filter, the snapshot asks for
 * it or a reload event is pending. UI actions are lambdas that hand the state holders to the
 * top-level helpers.
 */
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
    // The platform fling behaviour is read on every composition; the capped wrapper below is
    // rebuilt only when it or the velocity limit changes.
    val platformFlingBehavior = ScrollableDefaults.flingBehavior()
    // 3500 dp per second in pixels for the current density; a density of 3 gives 10500 px/s.
    val maxFlingVelocityPx = with(density) { 3500.dp.toPx() }
    // Caps the fling velocity, then lets the platform fling behaviour do the scrolling.
    val cappedFlingBehavior = remember(platformFlingBehavior, maxFlingVelocityPx) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
                // coerceIn keeps the sign, so an upward fling of -12000 px/s at density 3 becomes
                // -10500 before the platform behaviour runs.
                val cappedVelocity = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
                return with(platformFlingBehavior) { performFling(cappedVelocity) }
            }
        }
    }
    // The key depends only on the params' hash. A new instance opened with the same params finds
    // the snapshot that the previous instance saved in navigateChild; other params produce another
    // key.
    val returnStateKey = remember(params) { "investment-flow|${params.hashCode()}" }
    // Read once per key. A non-null snapshot marks a return from a child page, and the state
    // defaults, the data source and the params effect below all branch on it.
    val restoredSnapshot = remember(returnStateKey) {
        PageReturnStateStore.take<InvestmentReturnSnapshot>(returnStateKey)
    }
    // Items within half a viewport ahead and behind are kept composed, which smooths quick scrolls
    // over the record rows.
    val cacheWindow = remember { LazyLayoutCacheWindow(0.5f, 0.5f) }
    // Starts at the saved first visible index and offset, so a restored list reappears where the
    // user left it; a first visit starts at the top.
    val listState = rememberLazyListState(
        cacheWindow,
        restoredSnapshot?.listIndex ?: 0,
        restoredSnapshot?.listOffset ?: 0,
    )
    // Rebuilds the paged source from the restored list, 10 rows per page.
    val smoothList = remember(returnStateKey) {
        SmoothPagedListDataSource<InvestmentListItem>(10, true, true) { item -> item.id }.apply {
            if (restoredSnapshot != null) {
                // The total is at least the number of saved rows: a saved total of 0 with 23 rows
                // gives 23, so the paging math below never reports fewer pages than there are
                // rows.
                val total = maxOf(restoredSnapshot.total, restoredSnapshot.list.size)
                // Restored rows are cut into pages of 10; 23 rows give chunks of 10, 10 and 3.
                val pages = restoredSnapshot.list.chunked(10)
                // With no saved rows the source still starts with an empty first page that carries
                // the total and the saved last-page flag.
                if (pages.isEmpty()) {
                    initialize(
                        SmoothPagedListPage(
                            emptyList(),
                            total,
                            pageSize = 10,
                            lastPage = restoredSnapshot.isLastPage,
                        ),
                    )
                } else {
                    // totalPage is the total divided by 10, rounded up: a total of 23 gives (23 +
                    // 9) / 10 = 3. The first page counts as last only when the snapshot said so
                    // and it is the only chunk.
                    initialize(
                        SmoothPagedListPage(
                            pages.first(),
                            total,
                            if (total > 0) (total + 9) / 10 else 0,
                            10,
                            restoredSnapshot.isLastPage && pages.size == 1,
                        ),
                    )
                    // The remaining chunks are fed as pages 2, 3 and so on, in order, so the
                    // source's contiguous page count matches the snapshot. Only the final chunk
                    // (page == pages.size) may be marked last, and only if the snapshot was on its
                    // last page.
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
    // Both controllers are rendered by LabelDatePicker and LabelPicker inside InvestmentContent;
    // the helpers only call open on them with options and a confirm callback.
    val datePickerController = remember { DatePickerController() }
    val labelPickerController = remember { LabelPickerController() }
    // rememberUpdatedState keeps the newest onNavigate in one State, so callbacks created earlier
    // still navigate through the current callback when they fire.
    val latestOnNavigateState = rememberUpdatedState(onNavigate)
    val latestOnNavigate by latestOnNavigateState
    // Set from systemService.visitPage on a first visit; the holder goes to
    // InvestmentPageDisposableEffect.
    val pageVisitIdState = remember { mutableIntStateOf(0) }
    var pageVisitId by pageVisitIdState
    // This and the holders below start from the restored snapshot when there is one, otherwise
    // from a default. The string defaults are the same values the pickers and the request body
    // compare against, such as "全部" for checked and "记账日期" for dateType.
    val navTitleState = remember { mutableStateOf(restoredSnapshot?.navTitle ?: "总流水") }
    var navTitle by navTitleState
    val rightButtonTextState = remember { mutableStateOf(restoredSnapshot?.rightButtonText ?: "总账户设置") }
    var rightButtonText by rightButtonTextState
    val accountState = remember { mutableStateOf(restoredSnapshot?.account ?: InvestmentAccount()) }
    var account by accountState
    val bookState = remember { mutableStateOf(restoredSnapshot?.book ?: InvestmentBook()) }
    var book by bookState
    // Read from the route params on a first visit; it only travels onward, into the snapshot and
    // to onBillTypePick.
    val statDailyState = remember { mutableStateOf(restoredSnapshot?.statDaily ?: true) }
    var statDaily by statDailyState
    // Toggles between "记账日期" and "创建日期" and is sent as the request's dateType.
    val dateTypeState = remember { mutableStateOf(restoredSnapshot?.dateType ?: "记账日期") }
    var dateType by dateTypeState
    val billTypeState = remember { mutableStateOf(restoredSnapshot?.billType ?: "全部记账") }
    var billType by billTypeState
    // Both dates stay empty until the first-visit branch sets the default range or the filter
    // store supplies one.
    val startDateState = remember { mutableStateOf(restoredSnapshot?.startDate ?: "") }
    var startDate by startDateState
    val endDateState = remember { mutableStateOf(restoredSnapshot?.endDate ?: "") }
    var endDate by endDateState
    val personsState = remember { mutableStateOf(restoredSnapshot?.persons ?: emptyList()) }
    var persons by personsState
    val payPersonsState = remember { mutableStateOf(restoredSnapshot?.payPersons ?: emptyList()) }
    var payPersons by payPersonsState
    val itemsState = remember { mutableStateOf(restoredSnapshot?.items ?: emptyList()) }
    var items by itemsState
    val checkedState = remember { mutableStateOf(restoredSnapshot?.checked ?: "全部") }
    var checked by checkedState
    val payTypesState = remember { mutableStateOf(restoredSnapshot?.payTypes ?: emptyList()) }
    var payTypes by payTypesState
    val payTypeOptionsState = remember { mutableStateOf(restoredSnapshot?.payTypeOptions ?: emptyList()) }
    var payTypeOptions by payTypeOptionsState
    // Id of a pay-type option matched by the account's name when the account itself has no
    // positive id; 0 means no match. currentRequestAccountId sends it as accountId in that case.
    val selectedPayTypeAccountIdState = remember { mutableStateOf(restoredSnapshot?.selectedPayTypeAccountId ?: 0L) }
    var selectedPayTypeAccountId by selectedPayTypeAccountIdState
    val selectedListState = remember { mutableStateOf(restoredSnapshot?.selectedList ?: emptyList()) }
    var selectedList by selectedListState
    // Mirror of the rows held by smoothList; it feeds the snapshot when the source is not ready,
    // and the go-top button shows only when it is non-empty.
    val listItemsState = remember {
        val cachedList = restoredSnapshot?.list
        mutableStateOf(cachedList ?: emptyList())
    }
    var list by listItemsState
    val summaryState = remember { mutableStateOf(restoredSnapshot?.summary ?: InvestmentStatSummaryData()) }
    var summary by summaryState
    // Bumped by setSummary on every summary write and passed to InvestmentStatCard next to the
    // summary.
    val summaryVersionState = remember { mutableIntStateOf(restoredSnapshot?.summaryVersion ?: 0) }
    var summaryVersion by summaryVersionState
    // When true, the request's getItems flag is set and onToggleShowMore limits the date range to
    // 366 days before turning it on.
    val showMoreState = remember { mutableStateOf(restoredSnapshot?.showMore ?: false) }
    var showMore by showMoreState
    // Last-page flag from the latest result; saveReturnState only saves it as true when the loaded
    // pages cover the total.
    val isLastPageState = remember { mutableStateOf(restoredSnapshot?.isLastPage ?: false) }
    var isLastPage by isLastPageState
    val totalState = remember { mutableIntStateOf(restoredSnapshot?.total ?: 0) }
    var total by totalState
    // The busy flags are never restored, so a returning page starts idle even if it left during a
    // load.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    // Highest contiguous loaded page, at least 1 after any page has loaded; reload resets it to 1.
    val pageIndexState = remember { mutableIntStateOf(restoredSnapshot?.pageIndex ?: 1) }
    var pageIndex by pageIndexState
    // These four hold the event keys of the selector callbacks; registering a new one turns the
    // stored key off first, so only one listener per kind is active.
    val personCallbackIdState = remember { mutableStateOf("") }
    var personCallbackId by personCallbackIdState
    val payPersonCallbackIdState = remember { mutableStateOf("") }
    var payPersonCallbackId by payPersonCallbackIdState
    val itemsCallbackIdState = remember { mutableStateOf("") }
    var itemsCallbackId by itemsCallbackIdState
    val checkedCallbackIdState = remember { mutableStateOf("") }
    var checkedCallbackId by checkedCallbackIdState
    // Balance row waiting between the two delete confirmations; it is reset to
    // PendingDeleteRecord() after a cancel or once the delete request has ended.
    val pendingDeleteState = remember { mutableStateOf(PendingDeleteRecord()) }
    var pendingDelete by pendingDeleteState
    // Last handled time of each event action, read by
    // investmentPageContentShouldSkipDuplicatedEvent.
    val eventTimeState = remember { mutableStateOf(InvestmentEventTimeState()) }
    var eventTime by eventTimeState
    // True at once when restored. On a first visit it becomes true only after the first reload, so
    // the filter store is not written with the defaults before stored filters have been read back.
    val pageInitializedState = remember { mutableStateOf(restoredSnapshot != null) }
    var pageInitialized by pageInitializedState
    val latestPageVisitId by rememberUpdatedState(pageVisitId)
    // derivedStateOf turns the scroll position into a flag that changes only when the first
    // visible index crosses 0, so scroll frames do not recompose the page.
    val showBackToTop by remember(listState) {
        derivedStateOf { listState.firstVisibleItemIndex > 0 }
    }

    // Local shorthand that binds every page state holder to the top-level reload, in its parameter
    // order; only the mode varies between callers.
    suspend fun reload(mode: String) = reload(smoothList, logger, loadingState, refreshingState, pageIndexState, totalState, showMoreState, bookState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, listItemsState, summaryState, summaryVersionState, payTypesState, payTypeOptionsState, isLastPageState, selectedListState, mode)

    // Runs once per params value, after the state holders exist.
    LaunchedEffect(params) {
        // Consumed before branching, so an "investment-reload" event fired while the page was away
        // still causes a reload on return, even if the live listener missed it.
        val reloadRequest = EventUtil.consumeSticky("investment-reload")
        if (restoredSnapshot == null) {
            pageInitialized = false
            // The arguments may be nested under "param"; otherwise the params map itself is read.
            val param = params["param"].asMap() ?: params
            val accountMap = param["account"].asMap()
            val bookMap = param["book"].asMap()
            // Normalizing here sets the pay-type id holder to 0 for a real account and for the
            // all-accounts aliases.
            account = normalizeAccountForSelector(selectedPayTypeAccountIdState, accountMap.toInvestmentAccount())
            // Missing or unreadable statDaily defaults to true.
            statDaily = param["statDaily"].asBoolean(true)

            val bookId = bookService.getBookId()
            // The stored book is read on the IO dispatcher and only fills values the route left
            // blank.
            val storedBook: BookEntity? = withContext(Dispatchers.IO) { investmentPageContentStoredBook(bookId) }
            val storedJson = storedBook?.jsonData.asMap()
            val parsedBook = bookMap.toInvestmentBook()
            // Route values win; blank ones fall back to the stored book, then to an empty string.
            val bookName = parsedBook.bookName.ifBlank { storedBook?.bookName ?: "" }
            val bookRole = parsedBook.bookRole.ifBlank { storedBook?.bookRole ?: "" }
            // Positional arguments follow InvestmentBook's parameter order: bookId, bookRole,
            // managerRole, bookDetails, bookName. managerRole comes from the route, else the
            // stored managerRole == 1; bookDetails comes from the route, else the stored JSON
            // flag, else true.
            book = parsedBook.copy(
                bookId,
                bookRole,
                bookMap?.get("managerRole").asBoolean((storedBook?.managerRole ?: 0) == 1),
                bookMap?.get("bookDetails").asBoolean(storedJson?.get("bookDetails").asBoolean(true)),
                bookName,
            )
            // Default range: on any day of March the end is 31 March, and previousMonthStart then
            // gives 1 February, so the range covers the previous and the current month.
            endDate = currentMonthEnd()
            startDate = previousMonthStart(endDate)
            // Stored filters for this book and account overwrite the defaults just set, so the
            // default range only applies when nothing was stored.
            restoreFilterSnapshot(bookState, accountState, selectedPayTypeAccountIdState, dateTypeState, billTypeState, startDateState, endDateState, personsState, payPersonsState, itemsState, checkedState, showMoreState)

            // Selector results fired as sticky events while the page was not shown are applied
            // now. Their keys include the book and account ids, so they must be read after book
            // and account are set above.
            EventUtil.consumeSticky(currentFilterCallbackKey(bookState, accountState, "persons"))?.let { value ->
                persons = value.toPersonList()
            }
            EventUtil.consumeSticky(currentFilterCallbackKey(bookState, accountState, "pay_persons"))?.let { value ->
                payPersons = value.toPersonList()
            }
            EventUtil.consumeSticky(currentFilterCallbackKey(bookState, accountState, "items"))?.let { value ->
                items = value.asStringList()
            }
            // The check-all option is never stored as a filter value; it is kept aside and starts
            // the confirm flow after the first reload.
            val checkedCallbackText = EventUtil.consumeSticky(currentFilterCallbackKey(bookState, accountState, "checked")).asString()
            val hasAppliedChecked = checkedCallbackText == "所有流水全部改成已核对"
            if (checkedCallbackText.isNotBlank() && !hasAppliedChecked) {
                checked = checkedCallbackText
            }
            // The title depends on the final account, and the tags on the final filters, so both
            // are rebuilt after every source of filters has been applied.
            updateNavTitle(accountState, navTitleState, rightButtonTextState)
            rebuildSelectedList(personsState, payPersonsState, itemsState, checkedState, selectedListState)

            // A failed behaviour log is ignored, and a failed visitPage leaves pageVisitId at 0;
            // neither stops the page from loading.
            runCatching { systemService.reportBehaviorLog("查看", "账本流水") }
            pageVisitId = runCatching { systemService.visitPage(22) }.getOrDefault(0)

            // The first reload finishes before pageInitialized turns true, so the filter store
            // effect first writes the filters the loaded page used.
            reload("normal")
            pageInitialized = true
            // Check-all asks for confirmation only once the first page is on screen.
            if (hasAppliedChecked) {
                investmentPageContentApplyCheckedResult(scope, logger, showMoreState, bookState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, summaryState, summaryVersionState, listItemsState, smoothList, totalState, pageIndexState, isLastPageState, selectedListState, loadingState, refreshingState, payTypesState, payTypeOptionsState, checkedCallbackText)
            }
        } else {
            // Only selector results that differ from the restored values count as changes; an
            // equal result leaves the restored list untouched.
            var callbackAppliedReload = false
            EventUtil.consumeSticky(currentFilterCallbackKey(bookState, accountState, "persons"))?.let { value ->
                val restored = value.toPersonList()
                if (restored != persons) {
                    persons = restored
                    callbackAppliedReload = true
                }
            }
            EventUtil.consumeSticky(currentFilterCallbackKey(bookState, accountState, "pay_persons"))?.let { value ->
                val restored = value.toPersonList()
                if (restored != payPersons) {
                    payPersons = restored
                    callbackAppliedReload = true
                }
            }
            EventUtil.consumeSticky(currentFilterCallbackKey(bookState, accountState, "items"))?.let { value ->
                val restored = value.asStringList()
                if (restored != items) {
                    items = restored
                    callbackAppliedReload = true
                }
            }
            val checkedCallbackText = EventUtil.consumeSticky(currentFilterCallbackKey(bookState, accountState, "checked")).asString()
            // A checked result is applied only when non-blank, different from the current filter
            // and not the check-all option, which is handled after the reload below.
            if (checkedCallbackText.isNotBlank() &&
                checkedCallbackText != checked &&
                checkedCallbackText != "所有流水全部改成已核对"
            ) {
                checked = checkedCallbackText
                callbackAppliedReload = true
            }
            updateNavTitle(accountState, navTitleState, rightButtonTextState)
            rebuildSelectedList(personsState, payPersonsState, itemsState, checkedState, selectedListState)
            // A restored page reloads when a selector result changed a filter, when the snapshot's
            // reloadOnRestore flag is set, or when a sticky reload event was found; otherwise it
            // keeps the restored rows.
            if (callbackAppliedReload || restoredSnapshot.reloadOnRestore || reloadRequest != null) {
                reload("normal")
            }
            if (checkedCallbackText == "所有流水全部改成已核对") {
                investmentPageContentApplyCheckedResult(scope, logger, showMoreState, bookState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, summaryState, summaryVersionState, listItemsState, smoothList, totalState, pageIndexState, isLastPageState, selectedListState, loadingState, refreshingState, payTypesState, payTypeOptionsState, checkedCallbackText)
            }
        }
    }

    // Rebuilt on every recomposition; the effect below restarts only when this key compares
    // unequal to the previous one.
    val filterSnapshot = currentFilterSnapshot(accountState, selectedPayTypeAccountIdState, dateTypeState, billTypeState, startDateState, endDateState, personsState, payPersonsState, itemsState, checkedState, showMoreState)
    // Also keyed on the book and account ids, so after an account switch the filters are written
    // under the new scope key.
    LaunchedEffect(pageInitialized, filterSnapshot, book.bookId, account.id) {
        if (pageInitialized) {
            // Writes nothing until the page is initialized, so a first visit cannot store the
            // defaults over saved filters.
            InvestmentFilterStateStore.put(currentFilterScopeKey(bookState, accountState), filterSnapshot)
        }
    }

    // Subscribes once for the composable's lifetime; the handler reads the state holders, so it
    // sees current values without resubscribing.
    DisposableEffect(Unit) {
        // Both events reload the page; each keeps its own 120 ms duplicate window.
        val onEvent = { action: String, data: Any? ->
            if (!investmentPageContentShouldSkipDuplicatedEvent(eventTimeState, action)) {
                investmentPageContentHandleReloadEvent(scope, smoothList, logger, loadingState, refreshingState, pageIndexState, totalState, showMoreState, bookState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, listItemsState, summaryState, summaryVersionState, payTypesState, payTypeOptionsState, isLastPageState, selectedListState, navTitleState, rightButtonTextState, data)
            }
        }
        // Both event names share one handler; the action string only selects which timestamp the
        // duplicate filter uses.
        val reloadSubscription = EventUtil.on("investment-reload") { onEvent("reload", it) }
        val accountSubscription = EventUtil.on("investment-account") { onEvent("account", it) }
        // The value returned here is this effect's disposal result; it receives both
        // subscriptions, the scope and the callback id holders.
        InvestmentPageDisposableEffect(reloadSubscription, accountSubscription, scope, personCallbackIdState, payPersonCallbackIdState, itemsCallbackIdState, checkedCallbackIdState, pageVisitIdState)
    }

    // Arguments are positional in InvestmentContent's parameter order. The lambdas below connect
    // each UI action to a helper that receives the page's state holders.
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
        InvestmentPageContent_dateTypeText(dateTypeState),
        billType,
        selectedList,
        list,
        loading,
        refreshing,
        smoothList,
        { page -> fetchRecords(showMoreState, bookState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, page).toSmoothPagedListPage() },
        { page, loaded -> InvestmentPageContent_onInvestmentPageLoaded(smoothList, listItemsState, summaryState, summaryVersionState, payTypesState, payTypeOptionsState, accountState, selectedPayTypeAccountIdState, totalState, isLastPageState, pageIndexState, page, loaded) },
        showBackToTop,
        listState,
        cappedFlingBehavior,
        datePickerController,
        labelPickerController,
        {
            // The store is read under the page's own key before leaving, with the same call used
            // to restore a snapshot; the result is not used.
            PageReturnStateStore.take<InvestmentReturnSnapshot>(returnStateKey)
            onBack()
        },
        { investmentPageContentOpenRightPage(accountState, bookState, smoothList, returnStateKey, listState, listItemsState, pageIndexState, isLastPageState, totalState, navTitleState, rightButtonTextState, statDailyState, dateTypeState, billTypeState, startDateState, endDateState, personsState, payPersonsState, itemsState, checkedState, payTypesState, payTypeOptionsState, selectedPayTypeAccountIdState, selectedListState, summaryState, summaryVersionState, showMoreState, latestOnNavigateState) },
        {
            scope.launch {
                // Pull-to-refresh is ignored while a load runs; reload also returns early in that
                // case and clears the refreshing flag.
                if (loading || refreshing) return@launch
                reload("refresh")
            }
        },
        ::investmentPageContentOnShowTip,
        { onToggleShowMore(scope, showMoreState, smoothList, logger, loadingState, refreshingState, pageIndexState, totalState, bookState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, listItemsState, summaryState, summaryVersionState, payTypesState, payTypeOptionsState, isLastPageState, selectedListState) },
        { onAccountPick(payTypesState, accountState, labelPickerController, scope, selectedPayTypeAccountIdState, payTypeOptionsState, navTitleState, rightButtonTextState, smoothList, logger, loadingState, refreshingState, pageIndexState, totalState, showMoreState, bookState, billTypeState, dateTypeState, startDateState, endDateState, checkedState, personsState, payPersonsState, itemsState, listItemsState, summaryState, summaryVersionState, isLastPageState, selectedListState) },
        {
            scope.launch {
                // Any value other than "记账日期" switches to it, so an unexpected stored value resets
                // to "记账日期" on the first tap.
                dateType = if (dateType == "记账日期") "创建日期" else "记账日期"
                reload("normal")
            }
        },
        { InvestmentPageContent_openDatePicker(datePickerController, startDateState, endDateState, scope, showMoreState, smoothList, logger, loadingState, refreshingState, pageIndexState, totalState, bookState, billTypeState, dateTypeState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, listItemsState, summaryState, summaryVersionState, payTypesState, payTypeOptionsState, isLastPageState, selectedListState, true) },
        { InvestmentPageContent_openDatePicker(datePickerController, startDateState, endDateState, scope, showMoreState, smoothList, logger, loadingState, refreshingState, pageIndexState, totalState, bookState, billTypeState, dateTypeState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, listItemsState, summaryState, summaryVersionState, payTypesState, payTypeOptionsState, isLastPageState, selectedListState, false) },
        { onBillTypePick(statDailyState, billTypeState, labelPickerController, scope, accountState, selectedPayTypeAccountIdState, payTypeOptionsState, navTitleState, rightButtonTextState, smoothList, logger, loadingState, refreshingState, pageIndexState, totalState, showMoreState, bookState, dateTypeState, startDateState, endDateState, checkedState, personsState, payPersonsState, itemsState, listItemsState, summaryState, summaryVersionState, payTypesState, isLastPageState, selectedListState) },
        { onPersonPick(personCallbackIdState, scope, personsState, payPersonsState, itemsState, checkedState, selectedListState, smoothList, logger, loadingState, refreshingState, pageIndexState, totalState, showMoreState, bookState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, listItemsState, summaryState, summaryVersionState, payTypesState, payTypeOptionsState, isLastPageState, returnStateKey, listState, navTitleState, rightButtonTextState, statDailyState, latestOnNavigateState) },
        { onPayPersonPick(scope, showMoreState, bookState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, payPersonCallbackIdState, selectedListState, smoothList, logger, loadingState, refreshingState, pageIndexState, totalState, listItemsState, summaryState, summaryVersionState, payTypesState, payTypeOptionsState, isLastPageState, returnStateKey, listState, navTitleState, rightButtonTextState, statDailyState, latestOnNavigateState) },
        { onItemsPick(itemsCallbackIdState, scope, itemsState, personsState, payPersonsState, checkedState, selectedListState, smoothList, logger, loadingState, refreshingState, pageIndexState, totalState, showMoreState, bookState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, listItemsState, summaryState, summaryVersionState, payTypesState, payTypeOptionsState, isLastPageState, returnStateKey, listState, navTitleState, rightButtonTextState, statDailyState, latestOnNavigateState) },
        { investmentPageContentOnCheckedPick(checkedCallbackIdState, scope, logger, showMoreState, bookState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, summaryState, summaryVersionState, listItemsState, smoothList, totalState, pageIndexState, isLastPageState, selectedListState, loadingState, refreshingState, payTypesState, payTypeOptionsState, returnStateKey, listState, navTitleState, rightButtonTextState, statDailyState, latestOnNavigateState) },
        { index ->
            // A tag names one filter; removing it clears that filter and reloads.
            when (selectedList.getOrNull(index)?.type) {
                "记账人" -> persons = emptyList()
                "收/付款人" -> payPersons = emptyList()
                "收支项目" -> items = emptyList()
                "核对" -> checked = "全部"
            }
            // The index comes from the tag row, which shows tags in rebuildSelectedList's order;
            // an index past the end matches no branch and the list is only rebuilt and reloaded.
            rebuildSelectedList(personsState, payPersonsState, itemsState, checkedState, selectedListState)
            scope.launch { reload("normal") }
        },
        {
            // Clears the four tag filters but keeps account, dates, bill type and date type.
            persons = emptyList()
            payPersons = emptyList()
            items = emptyList()
            checked = "全部"
            rebuildSelectedList(personsState, payPersonsState, itemsState, checkedState, selectedListState)
            scope.launch { reload("normal") }
        },
        { item -> investmentPageContentOnItemClick(scope, pendingDeleteState, logger, bookState, smoothList, loadingState, refreshingState, pageIndexState, totalState, showMoreState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, listItemsState, summaryState, summaryVersionState, payTypesState, payTypeOptionsState, isLastPageState, selectedListState, returnStateKey, listState, navTitleState, rightButtonTextState, statDailyState, latestOnNavigateState, item) },
        { item -> investmentPageContentOnCheckItem(scope, logger, showMoreState, bookState, billTypeState, dateTypeState, startDateState, endDateState, accountState, selectedPayTypeAccountIdState, checkedState, personsState, payPersonsState, itemsState, listItemsState, smoothList, totalState, pageIndexState, isLastPageState, summaryState, summaryVersionState, item) },
        {
            // Animated scroll to the first item, which is the stat card header.
            scope.launch { listState.animateScrollToItem(0) }
        },
    )
}

private fun listItemPagingKey(item: InvestmentListItem): Any = item.investmentPagingKey()

/**
 * The read and write functions below are one-line accessors over the state holders; helpers use
 * them instead of .value, and they add no logic.
 */
private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readTitle(state: MutableState<String>): String = state.value

private fun readSubtitle(state: MutableState<String>): String = state.value

private fun readAccount(state: MutableState<InvestmentAccount>): InvestmentAccount = state.value

private fun readBook(state: MutableState<InvestmentBook>): InvestmentBook = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDateType(state: MutableState<String>): String = state.value

private fun readBillType(state: MutableState<String>): String = state.value

private fun readStartDate(state: MutableState<String>): String = state.value

private fun readEndDate(state: MutableState<String>): String = state.value

private fun readPersons(state: MutableState<List<InvestmentPerson>>): List<InvestmentPerson> = state.value

private fun readPayPersons(state: MutableState<List<InvestmentPerson>>): List<InvestmentPerson> = state.value

private fun readItems(state: MutableState<List<String>>): List<String> = state.value

private fun readChecked(state: MutableState<String>): String = state.value

private fun readStrings(state: MutableState<List<String>>): List<String> = state.value

private fun readPayTypes(state: MutableState<List<InvestmentPayTypeOption>>): List<InvestmentPayTypeOption> = state.value

private fun readSelectedPayTypeAccountId(state: MutableState<Long>): Long = state.value

private fun writeSelectedPayTypeAccountId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readTags(state: MutableState<List<InvestmentFilterSelectedTagItem>>): List<InvestmentFilterSelectedTagItem> = state.value

private fun readListItems(state: MutableState<List<InvestmentListItem>>): List<InvestmentListItem> = state.value

private fun readSummary(state: MutableState<InvestmentStatSummaryData>): InvestmentStatSummaryData = state.value

private fun readExtraCount(state: MutableIntState): Int = state.intValue

private fun readShowMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHasMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeHasMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTotalCount(state: MutableIntState): Int = state.intValue

private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPageIndex(state: MutableIntState): Int = state.intValue

private fun readText1(state: MutableState<String>): String = state.value

private fun readText2(state: MutableState<String>): String = state.value

private fun readText3(state: MutableState<String>): String = state.value

private fun readText4(state: MutableState<String>): String = state.value

private fun readPendingDelete(state: MutableState<PendingDeleteRecord?>): PendingDeleteRecord? = state.value

private fun readEventTime(state: MutableState<InvestmentEventTimeState?>): InvestmentEventTimeState? = state.value

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRefreshVersion(state: MutableIntState): Int = state.intValue

private fun writeRefreshVersion(state: MutableIntState, value: Int) { state.intValue = value }

private fun writeSummary(state: MutableState<InvestmentStatSummaryData>, data: InvestmentStatSummaryData) { state.value = data }

private fun writeSelectedTags(state: MutableState<List<InvestmentFilterSelectedTagItem>>, value: List<InvestmentFilterSelectedTagItem>) { state.value = value }

private fun writeTitle(state: MutableState<String>, value: String) { state.value = value }

private fun writeSubtitle(state: MutableState<String>, value: String) { state.value = value }

private fun writeAccount(state: MutableState<InvestmentAccount>, value: InvestmentAccount) { state.value = value }

private fun writeDateType(state: MutableState<String>, value: String) { state.value = value }

private fun writeBillType(state: MutableState<String>, value: String) { state.value = value }

private fun writeStartDate(state: MutableState<String>, value: String) { state.value = value }

private fun writeEndDate(state: MutableState<String>, value: String) { state.value = value }

private fun writePersons(state: MutableState<List<InvestmentPerson>>, value: List<InvestmentPerson>) { state.value = value }

private fun writePayPersons(state: MutableState<List<InvestmentPerson>>, value: List<InvestmentPerson>) { state.value = value }

private fun writeItems(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun writeChecked(state: MutableState<String>, value: String) { state.value = value }

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setPage(state: MutableIntState, value: Int) { state.intValue = value }

private fun setTotal(state: MutableIntState, value: Int) { state.intValue = value }

private fun setList(state: MutableState<List<InvestmentListItem>>, value: List<InvestmentListItem>) { state.value = value }

private fun setLastPage(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setPayTypes(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setPayTypeOptions(state: MutableState<List<InvestmentPayTypeOption>>, value: List<InvestmentPayTypeOption>) { state.value = value }

private fun pendingDeleteRecord(state: MutableState<PendingDeleteRecord>): PendingDeleteRecord = state.value

private fun setPendingDeleteRecord(state: MutableState<PendingDeleteRecord>, value: PendingDeleteRecord) { state.value = value }

private fun LazyListState.isListScrolledPastThreshold(): Boolean {
    return firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset >= 100
}

/**
 * Writes one InvestmentReturnSnapshot under snapshotKey. Once the data source has its first page,
 * rows and page count come from the source's contiguous pages; before that they come from the
 * mirrored list and page index.
 */
private fun saveReturnState(
    listSource: SmoothPagedListDataSource<InvestmentListItem>,
    snapshotKey: String,
    listState: LazyListState,
    listItems: MutableState<List<InvestmentListItem>>,
    pageIndex: MutableIntState,
    hasMore: MutableState<Boolean>,
    totalCount: MutableIntState,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    book: MutableState<InvestmentBook>,
    canEdit: MutableState<Boolean>,
    dateType: MutableState<String>,
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    selectedPayPersons: MutableState<List<InvestmentPerson>>,
    selectedItems: MutableState<List<String>>,
    selectedConfirmed: MutableState<String>,
    selectedTradeFilterState: MutableState<List<String>>,
    listPayTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    selectedPayTypeAccountId: MutableState<Long>,
    selectedTags: MutableState<List<InvestmentFilterSelectedTagItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    extraCount: MutableIntState,
    showMore: MutableState<Boolean>,
    restored: Boolean = false
) {
    // Only contiguous pages are saved, so the restored data source can be rebuilt page by page
    // from the start without gaps.
    val itemsSnapshot = if (listSource.firstPageReady) listSource.contiguousLoadedItems() else readListItems(listItems)
    // At least 1, so a saved page count never reads as no pages at all.
    val pageSnapshot = if (listSource.firstPageReady) listSource.highestContiguousLoadedPage().coerceAtLeast(1) else readPageIndex(pageIndex)
    // The saved last-page flag stays true only if the total is unknown or the saved pages cover
    // it. With a total of 35 and 3 pages, 30 < 35 gives false, so the restored list keeps paging
    // even if the flag was true.
    val hasMoreSnapshot = readHasMore(hasMore) && (readTotalCount(totalCount) <= 0 || pageSnapshot * 10 >= readTotalCount(totalCount))
    // Values are positional in InvestmentReturnSnapshot's parameter order, and the page reads them
    // back by name when restoring; both sides must stay aligned.
    PageReturnStateStore.put(
        key = snapshotKey,
        InvestmentReturnSnapshot(
            readTitle(title),
            readSubtitle(subtitle),
            readAccount(account),
            readBook(book),
            readFlag(canEdit),
            readDateType(dateType),
            readBillType(billType),
            readStartDate(startDate),
            readEndDate(endDate),
            readPersons(selectedPersons),
            readPayPersons(selectedPayPersons),
            readItems(selectedItems),
            readChecked(selectedConfirmed),
            readStrings(selectedTradeFilterState),
            readPayTypes(listPayTypeOptions),
            readSelectedPayTypeAccountId(selectedPayTypeAccountId),
            readTags(selectedTags),
            itemsSnapshot,
            readSummary(summary),
            readExtraCount(extraCount),
            readShowMore(showMore),
            hasMoreSnapshot,
            readTotalCount(totalCount),
            pageSnapshot,
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset,
            restored,
        )
    )
}

/**
 * Saves the return snapshot and then navigates through the latest navigation callback. Saving
 * comes first so the snapshot is in the store before the child page opens; restored is stored with
 * it.
 */
internal fun navigateChild(
    listSource: SmoothPagedListDataSource<InvestmentListItem>,
    snapshotKey: String,
    listState: LazyListState,
    listItems: MutableState<List<InvestmentListItem>>,
    pageIndex: MutableIntState,
    hasMore: MutableState<Boolean>,
    totalCount: MutableIntState,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    book: MutableState<InvestmentBook>,
    canEdit: MutableState<Boolean>,
    dateType: MutableState<String>,
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    selectedPayPersons: MutableState<List<InvestmentPerson>>,
    selectedItems: MutableState<List<String>>,
    selectedConfirmed: MutableState<String>,
    selectedTradeFilterState: MutableState<List<String>>,
    listPayTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    selectedPayTypeAccountId: MutableState<Long>,
    selectedTags: MutableState<List<InvestmentFilterSelectedTagItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    extraCount: MutableIntState,
    showMore: MutableState<Boolean>,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
    route: String,
    query: Map<String, Any?> = emptyMap(),
    restored: Boolean = false,
) {
    saveReturnState(
        listSource = listSource,
        snapshotKey = snapshotKey,
        listState = listState,
        listItems = listItems,
        pageIndex = pageIndex,
        hasMore = hasMore,
        totalCount = totalCount,
        title = title,
        subtitle = subtitle,
        account = account,
        book = book,
        canEdit = canEdit,
        dateType = dateType,
        billType = billType,
        startDate = startDate,
        endDate = endDate,
        selectedPersons = selectedPersons,
        selectedPayPersons = selectedPayPersons,
        selectedItems = selectedItems,
        selectedConfirmed = selectedConfirmed,
        selectedTradeFilterState = selectedTradeFilterState,
        listPayTypeOptions = listPayTypeOptions,
        selectedPayTypeAccountId = selectedPayTypeAccountId,
        selectedTags = selectedTags,
        summary = summary,
        extraCount = extraCount,
        showMore = showMore,
        restored = restored,
    )
    navigate.value(route, query)
}

private fun updateNavTitle(
    account: MutableState<InvestmentAccount>,
    title: MutableState<String>,
    subtitle: MutableState<String>,
) {
    // A real account shows its name: id 7 named "A" gives "A流水" and "账户设置", and a blank name gives
    // "账户流水". An account with id 0 gives "账户流水" and "总账户设置".
    if (readAccount(account).id > 0) {
        val name = readAccount(account).name.trim().ifBlank { "账户" }
        writeTitle(title, "${name}流水")
        writeSubtitle(subtitle, "账户设置")
    } else {
        writeTitle(title, "账户流水")
        writeSubtitle(subtitle, "总账户设置")
    }
}

private fun resolvePayTypeAccountIdByName(
    options: MutableState<List<InvestmentPayTypeOption>>,
    name: String,
): Long {
    // The name is trimmed before matching; a blank name matches nothing and gives 0.
    val target = name.trim()
    if (target.isBlank()) return 0L
    // First option with the exact name and a positive id wins, so among duplicate names the
    // earlier one is used; no match gives 0.
    return readPayTypes(options).firstOrNull { it.name == target && it.id > 0 }?.id ?: 0L
}

// Named pseudo-accounts keep their name; blank names and the "total" aliases collapse to the "__ALL__" entry.
private fun normalizeAccountForSelector(
    selectedPayTypeAccountId: MutableState<Long>,
    account: InvestmentAccount,
): InvestmentAccount {
    // A real account clears the pay-type id and fills a blank name from itemName, then a blank
    // itemName from the resolved name.
    if (account.id > 0) {
        writeSelectedPayTypeAccountId(selectedPayTypeAccountId, 0L)
        val resolvedName = account.name.ifBlank { account.itemName }
        return account.copy(name = resolvedName, itemName = account.itemName.ifBlank { resolvedName })
    }
    val normalizedName = account.name.trim().ifBlank { account.itemName.trim() }
    // A blank name and the listed aliases all collapse to the all-accounts entry: an empty name
    // with itemName "__ALL__".
    if (normalizedName.isBlank() || normalizedName == "__ALL__" || normalizedName == "总流水" || normalizedName == "账本总流水" || normalizedName == "全部") {
        writeSelectedPayTypeAccountId(selectedPayTypeAccountId, 0L)
        return account.copy(name = "", itemName = "__ALL__")
    }
    // Any other name is a named pseudo-account; it keeps the trimmed name and fills a blank
    // itemName with it.
    return account.copy(name = normalizedName, itemName = account.itemName.trim().ifBlank { normalizedName })
}

private fun syncSelectedPayTypeAccountId(
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    options: MutableState<List<InvestmentPayTypeOption>>,
) {
    // Only a named account without a positive id looks up a pay-type id. A lookup that finds
    // nothing keeps the previous id rather than writing 0.
    if (readAccount(account).id <= 0 && readAccount(account).name.isNotBlank()) {
        val resolvedPayTypeId = resolvePayTypeAccountIdByName(options, readAccount(account).name)
        if (resolvedPayTypeId > 0) {
            writeSelectedPayTypeAccountId(selectedPayTypeAccountId, resolvedPayTypeId)
        }
    } else {
        // A real account, or an id-0 account with a blank name, always clears the pay-type id.
        writeSelectedPayTypeAccountId(selectedPayTypeAccountId, 0L)
    }
}

private fun currentRequestAccountName(account: MutableState<InvestmentAccount>): String {
    return readAccount(account).name.trim()
}

private fun currentRequestAccountId(
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
): Long {
    // A real account id wins; otherwise the matched pay-type id; otherwise 0, which the request
    // body sends as the all-accounts value.
    return when {
        readAccount(account).id > 0 -> readAccount(account).id
        readSelectedPayTypeAccountId(selectedPayTypeAccountId) > 0 -> readSelectedPayTypeAccountId(selectedPayTypeAccountId)
        else -> 0L
    }
}

private fun currentFilterScopeKey(
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
): String {
    // A missing or non-positive book id falls back to the current book from bookService, so the
    // key is built even before the book state is filled.
    val resolvedBookId = readBook(book).bookId?.takeIf { it > 0L } ?: bookService.getBookId()
    return investmentFilterScopeKey(resolvedBookId, readAccount(account).id)
}

private fun currentFilterCallbackKey(
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    kind: String,
): String {
    // Uses the same book fallback as the scope key, so the page and its selectors build identical
    // keys while the book state is empty.
    val resolvedBookId = readBook(book).bookId?.takeIf { it > 0L } ?: bookService.getBookId()
    return investmentFilterCallbackKey(kind, resolvedBookId, readAccount(account).id)
}

private fun currentFilterSnapshot(
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    dateType: MutableState<String>,
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    selectedPayPersons: MutableState<List<InvestmentPerson>>,
    selectedItems: MutableState<List<String>>,
    selectedConfirmed: MutableState<String>,
    showMore: MutableState<Boolean>,
): InvestmentFilterSnapshot {
    // Captures only filter values, not rows or paging, which is what is stored per book and
    // account.
    return InvestmentFilterSnapshot(
        accountName = readAccount(account).name,
        accountItemName = readAccount(account).itemName,
        selectedPayTypeAccountId = readSelectedPayTypeAccountId(selectedPayTypeAccountId),
        dateType = readDateType(dateType),
        billType = readBillType(billType),
        startDate = readStartDate(startDate),
        endDate = readEndDate(endDate),
        persons = readPersons(selectedPersons),
        payPersons = readPayPersons(selectedPayPersons),
        items = readItems(selectedItems),
        checked = readChecked(selectedConfirmed),
        showMore = readShowMore(showMore),
    )
}

private fun restoreFilterSnapshot(
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    dateType: MutableState<String>,
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    selectedPayPersons: MutableState<List<InvestmentPerson>>,
    selectedItems: MutableState<List<String>>,
    selectedConfirmed: MutableState<String>,
    showMore: MutableState<Boolean>,
) {
    // Nothing stored for this book and account leaves every current value in place.
    val snapshot = InvestmentFilterStateStore.get(currentFilterScopeKey(book, account)) ?: return
    // Only an id-0 account takes its name from the store; a real account comes from the route and
    // keeps it.
    if (readAccount(account).id == 0L) {
        writeAccount(account, normalizeAccountForSelector(selectedPayTypeAccountId, readAccount(account).copy(name = snapshot.accountName, itemName = snapshot.accountItemName)))
    }
    // Written after normalizing, so the stored pay-type id replaces the 0 that normalizing may
    // have written.
    writeSelectedPayTypeAccountId(selectedPayTypeAccountId, snapshot.selectedPayTypeAccountId)
    writeDateType(dateType, snapshot.dateType)
    writeBillType(billType, snapshot.billType)
    writeStartDate(startDate, snapshot.startDate)
    writeEndDate(endDate, snapshot.endDate)
    writePersons(selectedPersons, snapshot.persons)
    writePayPersons(selectedPayPersons, snapshot.payPersons)
    writeItems(selectedItems, snapshot.items)
    writeChecked(selectedConfirmed, snapshot.checked)
    writeShowMore(showMore, snapshot.showMore)
}

// Helpers of the investment page that rebuild the filter tags, store the summary,
// build the request body and fetch one page of investment records. Members declared
// elsewhere that these helpers use:
//   fun readBook(state: MutableState<InvestmentBook>): InvestmentBook
//   fun readDateType(state: MutableState<String>): String
//   fun readBillType(state: MutableState<String>): String
//   fun readStartDate(state: MutableState<String>): String
//   fun readEndDate(state: MutableState<String>): String
//   fun readPersons(state: MutableState<List<InvestmentPerson>>): List<InvestmentPerson>
//   fun readPayPersons(state: MutableState<List<InvestmentPerson>>): List<InvestmentPerson>
//   fun readItems(state: MutableState<List<String>>): List<String>
//   fun readChecked(state: MutableState<String>): String
//   fun readShowMore(state: MutableState<Boolean>): Boolean
//   fun readRefreshVersion(state: MutableIntState): Int
//   fun writeRefreshVersion(state: MutableIntState, value: Int)
//   fun writeSelectedTags(state: MutableState<List<InvestmentFilterSelectedTagItem>>, value: List<InvestmentFilterSelectedTagItem>)
//   fun writeSummary(state: MutableState<InvestmentStatSummaryData>, data: InvestmentStatSummaryData)
//   fun currentRequestAccountName(state: MutableState<InvestmentAccount>): String
//   fun currentRequestAccountId(state: MutableState<InvestmentAccount>, state: MutableState<Long>): Long
//   fun resolveUserId(): Long
//   fun Map<String, Any?>.toInvestmentListItem(): InvestmentListItem
//   fun Any?.unwrapRecordsData(): Map<String, Any?>?
//   fun Any?.unwrapSummaryData(): Map<String, Any?>?
//   fun Map<String, Any?>?.toInvestmentSummaryData(): InvestmentStatSummaryData?
//   fun Any?.toPayTypeOptions(): List<InvestmentPayTypeOption>
//   fun Map<String, Any?>.responseCode(): Int
//   fun Map<String, Any?>.responseMsg(defaultValue: String): String
//   fun Any?.asMap(): Map<String, Any?>?
//   fun Any?.asRecordList(): List<Map<String, Any?>>
//   fun Any?.asLong(defaultValue: Long = 0): Long
//   fun Any?.asBoolean(defaultValue: Boolean = false): Boolean
private fun selectedItemDisplayName(raw: String): String =
    if (raw.length > 2 && raw[1] == '-') raw.substring(2) else raw

/**
 * Rebuilds the filter tags in a fixed order: persons, pay persons, items, then checked. The tag
 * row in InvestmentListContent passes indexes into this list back to the tag-removal action.
 */
internal fun rebuildSelectedList(
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    checked: MutableState<String>,
    selectedTags: MutableState<List<InvestmentFilterSelectedTagItem>>
) {
    val tags = mutableListOf<InvestmentFilterSelectedTagItem>()
    if (readPersons(persons).isNotEmpty()) tags += InvestmentFilterSelectedTagItem("记账人", readPersons(persons).map { it.name })
    if (readPayPersons(payPersons).isNotEmpty()) tags += InvestmentFilterSelectedTagItem("收/付款人", readPayPersons(payPersons).map { it.name })
    // Items are shown without a one-character prefix and its dash: "a-Fuel" shows as "Fuel", while
    // "ab" and "-x" stay as they are.
    if (readItems(items).isNotEmpty()) tags += InvestmentFilterSelectedTagItem("收支项目", readItems(items).map(::selectedItemDisplayName))
    // Checked makes a tag only when it differs from "全部".
    if (readChecked(checked) != "全部") tags += InvestmentFilterSelectedTagItem("核对", listOf(readChecked(checked)))
    writeSelectedTags(selectedTags, tags)
}

/**
 * Writes the summary and bumps the version, so InvestmentStatCard gets a new version number even
 * when the new summary equals the old one.
 */
internal fun setSummary(
    summary: MutableState<InvestmentStatSummaryData>,
    refreshVersion: MutableIntState,
    data: InvestmentStatSummaryData
) {
    writeSummary(summary, data)
    writeRefreshVersion(refreshVersion, readRefreshVersion(refreshVersion) + 1)
}

/**
 * Builds the shared request body from the current state. getItems defaults to the current
 * show-more flag. Persons are sent as route maps, items as raw strings with their prefixes.
 */
internal fun requestBody(
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    page: Int? = null,
    getItems: Boolean = readShowMore(showMore)
): Map<String, Any?> = mutableMapOf<String, Any?>(
    "userId" to resolveUserId(),
    "bookId" to readBook(book).bookId,
    "billType" to readBillType(billType),
    "dateType" to readDateType(dateType),
    "startDate" to readStartDate(startDate),
    "endDate" to readEndDate(endDate),
    "account" to currentRequestAccountName(account),
    "accountId" to currentRequestAccountId(account, selectedPayTypeAccountId),
    "checked" to readChecked(checked),
    "persons" to readPersons(persons).map { it.toRouteMap() },
    "payPersons" to readPayPersons(payPersons).map { it.toRouteMap() },
    "items" to readItems(items),
    "getItems" to getItems
).apply {
    // Paging fields are added only when a page is given, so a call without a page leaves
    // currentPage and pageSize out of the body.
    if (page != null) {
        put("currentPage", page)
        put("pageSize", 10)
    }
}

/**
 * Fetches one page with the current filters and turns the loosely shaped response into an
 * InvestmentRecordsResult. A non-200 code throws through error(), so callers see a failed page as
 * an exception.
 */
private suspend fun fetchRecords(
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    page: Int
): InvestmentRecordsResult {
    // The post runs on the IO dispatcher.
    val res = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>("accountBook/get/investment/records/v2", requestBody(showMore, book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items, page))
    }
    // The thrown message is the server's message, or "加载失败" when it has none.
    if (res.responseCode() != 200) error(res.responseMsg("加载失败"))
    // Rows, pay types and paging can all be missing; each then falls back to empty values, not an
    // error.
    val raw = res["data"].unwrapRecordsData()
    val list = raw?.get("list").asRecordList().map { it.toInvestmentListItem() }
    val payTypes = raw?.get("payTypes").toPayTypeOptions()
    val pageInfo = raw?.get("pageInfo").asMap()
    val condition = raw?.get("condition").asMap()
    // Paging fields may sit in pageInfo, in the data map itself or in condition; the first present key wins.
    val total = when {
        pageInfo?.containsKey("total") == true -> pageInfo["total"].asLong()
        raw?.containsKey("total") == true -> raw["total"].asLong()
        condition?.containsKey("total") == true -> condition["total"].asLong()
        else -> 0L
    }.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    val pageSize = when {
        pageInfo?.containsKey("pageSize") == true -> pageInfo["pageSize"].asLong(10L)
        raw?.containsKey("pageSize") == true -> raw["pageSize"].asLong(10L)
        else -> 10L
    }.coerceAtLeast(1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    val totalPage = when {
        pageInfo?.containsKey("totalPage") == true -> pageInfo["totalPage"].asLong()
        pageInfo?.containsKey("totalPages") == true -> pageInfo["totalPages"].asLong()
        raw?.containsKey("totalPage") == true -> raw["totalPage"].asLong()
        raw?.containsKey("totalPages") == true -> raw["totalPages"].asLong()
        condition?.containsKey("totalPage") == true -> condition["totalPage"].asLong()
        condition?.containsKey("totalPages") == true -> condition["totalPages"].asLong()
        // Without a server page count it is derived by rounding up: a total of 23 with pageSize 10
        // gives (23 + 9) / 10 = 3.
        total > 0 -> (total.toLong() + pageSize - 1L) / pageSize
        else -> 0L
    }.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    val currentPage = when {
        // A missing or unreadable current page falls back to the requested page, and the result is
        // at least 1.
        pageInfo?.containsKey("pageNum") == true -> pageInfo["pageNum"].asLong(page.toLong())
        pageInfo?.containsKey("currentPage") == true -> pageInfo["currentPage"].asLong(page.toLong())
        raw?.containsKey("pageNum") == true -> raw["pageNum"].asLong(page.toLong())
        raw?.containsKey("currentPage") == true -> raw["currentPage"].asLong(page.toLong())
        else -> page.toLong()
    }.coerceAtLeast(1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    val lastPage = when {
        pageInfo?.containsKey("lastPage") == true -> pageInfo["lastPage"].asBoolean()
        pageInfo?.containsKey("isLastPage") == true -> pageInfo["isLastPage"].asBoolean()
        raw?.containsKey("isLastPage") == true -> raw["isLastPage"].asBoolean()
        raw?.containsKey("lastPage") == true -> raw["lastPage"].asBoolean()
        condition?.containsKey("isLastPage") == true -> condition["isLastPage"].asBoolean()
        // Without an explicit flag: page 3 of 3 is last; with only a total, page 3 × 10 = 30 ≥ 23
        // is last; with neither, a short page, such as 4 rows of 10, is last.
        totalPage > 0 -> currentPage >= totalPage
        total > 0 -> currentPage.toLong() * pageSize >= total
        else -> list.size < pageSize
    }
    // The summary, if any, sits in a nested "data" map inside the data map; payTypes keeps just
    // the option names next to the full options.
    return InvestmentRecordsResult(
        list = list,
        summary = raw?.get("data")?.let { it.unwrapSummaryData()?.toInvestmentSummaryData() },
        payTypes = payTypes.map { it.name },
        payTypeOptions = payTypes,
        total = total,
        totalPage = totalPage,
        pageNum = currentPage,
        pageSize = pageSize,
        isLastPage = lastPage
    )
}

/**
 * Text of the blocking loading dialog that reload shows in "dialog" mode.
 */
private const val INVESTMENT_LOADING_TOAST = "加载中..."

// Reloads the first page of records and the summary; the summary is fetched in parallel
// and applied again once it arrives.
internal suspend fun reload(
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    page: MutableIntState,
    total: MutableIntState,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
    mode: String? = null
) {
    // A load already running, in the page flag or in the data source, makes this call a no-op; in
    // refresh mode the spinner is switched off so it is not left spinning.
    if (isLoading(loading) || source.loading) {
        if (mode == "refresh") {
            setRefreshing(refreshing, false)
        }
        return
    }

    // The source starts its new first page before any await, so the list shows the first-page
    // loading state at once.
    source.beginFirstPage()
    setLoading(loading, true)
    if (mode == "refresh") {
        setRefreshing(refreshing, true)
    }

    // Only "dialog" mode shows the blocking loading dialog; "refresh" drives the pull spinner and
    // "normal" shows neither.
    val shouldShowDialog = mode == "dialog"
    if (shouldShowDialog) {
        Uni.showLoading(INVESTMENT_LOADING_TOAST)
    }

    try {
        // Page and total are reset before the requests, so readers during the load see page 1 and
        // no total.
        setPage(page, 1)
        setTotal(total, 0)

        // coroutineScope waits for both requests. If fetchRecords throws, the summary request is
        // cancelled and the exception reaches the catch below.
        coroutineScope {
            val summaryDeferred = async {
                fetchSummaryOnly(
                    logger = logger,
                    showMore = showMore,
                    book = book,
                    billType = billType,
                    dateType = dateType,
                    startDate = startDate,
                    endDate = endDate,
                    account = account,
                    selectedPayTypeAccountId = selectedPayTypeAccountId,
                    checked = checked,
                    persons = persons,
                    payPersons = payPersons,
                    items = items
                )
            }

            val result = fetchRecords(
                showMore = showMore,
                book = book,
                billType = billType,
                dateType = dateType,
                startDate = startDate,
                endDate = endDate,
                account = account,
                selectedPayTypeAccountId = selectedPayTypeAccountId,
                checked = checked,
                persons = persons,
                payPersons = payPersons,
                items = items,
                page = 1
            )
            // Page 1 replaces the source's contents; later pages are requested by SmoothPagedList
            // itself through fetchRecords.
            source.initialize(result.toSmoothPagedListPage())

            setList(list, result.list)
            // A summary inside the records response is applied at once and may be replaced when
            // the separate summary request finishes.
            result.summary?.let { setSummary(summary, summaryVersion, it) }
            setPayTypes(payTypes, result.payTypes)
            setPayTypeOptions(payTypeOptions, result.payTypeOptions)
            // Runs after the new options are stored, so the pay-type id is matched against the
            // current list.
            syncSelectedPayTypeAccountId(account, selectedPayTypeAccountId, payTypeOptions)
            setLastPage(isLastPage, result.isLastPage)
            setTotal(total, result.total)
            rebuildSelectedList(persons, payPersons, items, checked, selectedList)

            // The separate summary wins when it returns a value; a null result keeps the one from
            // the records response.
            summaryDeferred.await()?.let { setSummary(summary, summaryVersion, it) }
        }
    } catch (error: Exception) {
        // Failures are only logged; the busy flags are still cleared in finally.
        logger.error("[InvestmentFlow] reload failed", error.message ?: error)
    } finally {
        // Every exit, including cancellation, hides the dialog it opened and clears both busy
        // flags.
        if (shouldShowDialog) {
            Uni.hideLoading()
        }
        setLoading(loading, false)
        setRefreshing(refreshing, false)
    }
}

/**
 * Called by SmoothPagedList after it loads a page. It copies the source's loaded rows into the
 * mirrored list and updates summary, pay types, total, last-page flag and page count from the
 * page's payload.
 */
private fun InvestmentPageContent_onInvestmentPageLoaded(
    source: SmoothPagedListDataSource<InvestmentListItem>,
    loadedItems: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    totalCount: MutableIntState,
    hasMore: MutableState<Boolean>,
    loadedPageCount: MutableIntState,
    pageNum: Int,
    loadedPage: SmoothPagedListPage<InvestmentListItem>
) {
    // Pages without an InvestmentRecordsResult payload are ignored.
    val result = loadedPage.payload as? InvestmentRecordsResult ?: return
    loadedItems.value = source.loadedItems()
    result.summary?.let { investmentSummary ->
        setSummary(summary, summaryVersion, investmentSummary)
    }
    payTypes.value = result.payTypes
    payTypeOptions.value = result.payTypeOptions
    syncSelectedPayTypeAccountId(account, accountId, payTypeOptions)
    // Only a positive total is stored, so a page without totals does not clear the known count.
    if (result.total > 0) {
        totalCount.value = result.total
    }
    // hasMore is the last-page holder passed by the page, so this stores whether the source
    // reached its last page.
    hasMore.value = source.lastPage
    loadedPageCount.value = source.highestContiguousLoadedPage().coerceAtLeast(1)
}

/**
 * Sets the rows shown and the source's rows to the same list, keyed by investmentPagingKey, then
 * takes total, page count and last-page flag back from the source. The reload paths call it with
 * an empty list to clear the rows first.
 */
internal fun InvestmentPageContent_replaceInvestmentItems(
    source: SmoothPagedListDataSource<InvestmentListItem>,
    loadedItems: MutableState<List<InvestmentListItem>>,
    totalCount: MutableIntState,
    loadedPageCount: MutableIntState,
    hasMore: MutableState<Boolean>,
    items: List<InvestmentListItem>
) {
    loadedItems.value = items
    source.synchronizeLoadedItems(items) { item -> item.investmentPagingKey() }
    totalCount.value = source.totalCount()
    loadedPageCount.value = source.highestContiguousLoadedPage().coerceAtLeast(1)
    hasMore.value = source.lastPage
}

/**
 * Subscribes callback to this kind's event key for the current book and account and returns the
 * key, which the caller stores so the next call can turn it off.
 */
internal fun InvestmentPageContent_registerCallback(
    book: MutableState<InvestmentBook>,
    account: MutableState<InvestmentAccount>,
    oldKey: String,
    type: String,
    callback: (Any?) -> Unit
): String {
    // Only one listener per kind: the previously returned key is turned off before the new one is
    // added.
    if (oldKey.isNotBlank()) {
        EventUtil.off(oldKey)
    }
    val key = currentFilterCallbackKey(book, account, type)
    // Drop any pending sticky event for this key before subscribing.
    EventUtil.consumeSticky(key)
    EventUtil.on(key) { value -> callback(value) }
    return key
}

/**
 * Turns off each non-blank key and blanks all four holders, so a second call finds nothing left to
 * turn off.
 */
internal fun InvestmentPageContent_clearCallbacks(
    startDateKey: MutableState<String>,
    endDateKey: MutableState<String>,
    accountKey: MutableState<String>,
    typeKey: MutableState<String>
) {
    listOf(startDateKey.value, endDateKey.value, accountKey.value, typeKey.value)
        .filter { it.isNotBlank() }
        .forEach { EventUtil.off(it) }

    startDateKey.value = ""
    endDateKey.value = ""
    accountKey.value = ""
    typeKey.value = ""
}

private fun InvestmentPageContent_dateTypeText(dateType: MutableState<String>): String {
    // The active kind is shown; any value other than "记账日期" is shown as "创建日期", as the toggle
    // and the rows read it.
    return if (dateType.value == "记账日期") "记账日期" else "创建日期"
}

/**
 * Absolute day count, so reversed dates give the same result. An unparseable date gives 0, which
 * checkDays accepts.
 */
private fun InvestmentPageContent_daysBetween(startDate: String, endDate: String): Long {
    val start = startDate.parseDateOrNull() ?: return 0L
    val end = endDate.parseDateOrNull() ?: return 0L
    return abs(ChronoUnit.DAYS.between(start, end))
}

/**
 * Returns true for ranges up to 366 days apart and for unparseable dates.
 */
private fun InvestmentPageContent_checkDays(
    startDate: MutableState<String>,
    endDate: MutableState<String>
): Boolean {
    // A range of up to 366 days is accepted.
    val days = InvestmentPageContent_daysBetween(startDate.value, endDate.value)
    // 366 days apart is accepted and 367 is not.
    return days <= 366L
}

/**
 * Opens the date picker for the start or end date and reloads after a pick. The page passes its
 * show-more holder as isDateOutOfRange and its date-type holder as keyword; all holders are
 * forwarded to reload in reload's order.
 */
private fun InvestmentPageContent_openDatePicker(
    controller: DatePickerController,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    coroutineScope: CoroutineScope,
    isDateOutOfRange: MutableState<Boolean>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadedPageCount: MutableIntState,
    totalCount: MutableIntState,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    keyword: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    payType: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    tags: MutableState<List<String>>,
    loadedItems: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    hasMore: MutableState<Boolean>,
    sorts: MutableState<List<InvestmentFilterSelectedTagItem>>,
    isStartDate: Boolean
) {
    // The keyboard is hidden first so it does not cover the picker.
    Uni.hideKeyboard()
    val selectedDate = if (isStartDate) startDate.value else endDate.value
    // Dates from 1999-01-01 to 31 December of next year can be picked, listed newest first.
    controller.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = selectedDate,
            start = "1999-01-01",
            end = "${LocalDate.now().year + 1}-12-31",
            sortOrder = DatePickerSortOrder.DESC,
            onConfirm = onResult@{ res ->
                val picked = res.label.trim()
                // A blank pick leaves both dates unchanged and does not reload.
                if (picked.isBlank()) return@onResult
                if (isStartDate) {
                    startDate.value = picked
                    // A start date after the end moves the end to the last day of the start's
                    // month: picking 10 June with an earlier end sets the end to 30 June.
                    if (!isDateNotAfter(startDate.value, endDate.value)) {
                        endDate.value = monthEndDate(startDate.value)
                    }
                } else {
                    endDate.value = picked
                    // An end date before the start moves the start to the first day of the end's
                    // month: picking 5 March with a later start sets the start to 1 March.
                    if (!isDateNotAfter(startDate.value, endDate.value)) {
                        startDate.value = monthStartDate(endDate.value)
                    }
                }
                // With show-more on and a range over 366 days, show-more is turned off, so the
                // request never asks for item rows over a range that onToggleShowMore would
                // refuse.
                if (isDateOutOfRange.value && !InvestmentPageContent_checkDays(startDate, endDate)) {
                    isDateOutOfRange.value = false
                }
                // Reload order: begin a new first page, clear the shown
                // items, then fetch page 1 with the updated filters.
                coroutineScope.launch {
                    source.beginFirstPage()
                    loadedPageCount.value = 1
                    InvestmentPageContent_replaceInvestmentItems(
                        source = source,
                        loadedItems = loadedItems,
                        totalCount = totalCount,
                        loadedPageCount = loadedPageCount,
                        hasMore = hasMore,
                        items = emptyList(),
                    )
                    reload(
                        source, logger, loading, refreshing, loadedPageCount, totalCount, isDateOutOfRange, book, billType, keyword, startDate, endDate, account, accountId, payType, persons, selectedPersons, tags, loadedItems, summary, summaryVersion, payTypes, payTypeOptions, hasMore, sorts,
                    )
                }
            },
        )
    )
}

/**
 * Opens a single-choice picker for the account or the bill type and reloads when the pick changes
 * the filter. The holders are forwarded to reload in reload's order, with the show-more holder as
 * isDateOutOfRange and the date-type holder as keyword.
 */
internal fun InvestmentPageContent_openSimplePicker(
    controller: LabelPickerController,
    coroutineScope: CoroutineScope,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    customTitle: MutableState<String>,
    footerText: MutableState<String>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadedPageCount: MutableIntState,
    totalCount: MutableIntState,
    isDateOutOfRange: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    keyword: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    payType: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    tags: MutableState<List<String>>,
    loadedItems: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    hasMore: MutableState<Boolean>,
    sorts: MutableState<List<InvestmentFilterSelectedTagItem>>,
    type: String,
    options: List<String>,
    current: String
) {
    // Without options the picker is not opened.
    if (options.isEmpty()) return
    // The current value preselects its row; a value not in the list preselects the first row.
    val item_index = options.indexOf(current).takeIf { it >= 0 } ?: 0
    controller.open(
        LabelPickerOptions(
            data = options.map { PickerItem(it, it) },
            value = listOf(item_index),
            onConfirm = onResult@{ res ->
                val value = res.label.trim()
                if (value.isBlank()) return@onResult
                // "全部" is stored as an empty name with itemName "__ALL__"; any other value is used as
                // both name and itemName.
                if (type == "account") {
                    // The old name and pay-type id are kept so an unchanged pick can skip the
                    // reload.
                    val oldName = account.value.name
                    val oldId = accountId.value
                    account.value = normalizeAccountForSelector(
                        selectedPayTypeAccountId = accountId,
                        account = account.value.copy(
                            name = if (value == "全部") "" else value,
                            itemName = if (value == "全部") "__ALL__" else value,
                        )
                    )
                    // The pay-type id is looked up by name after normalizing; "全部" leaves an empty
                    // name, which always resolves to 0.
                    accountId.value = resolvePayTypeAccountIdByName(
                        options = payTypeOptions,
                        name = account.value.name,
                    )
                    // Picking the account already shown, with the same pay-type id, does nothing
                    // more.
                    if (account.value.name == oldName && accountId.value == oldId) return@onResult
                    // The title is updated before the reload starts, so it changes right away.
                    updateNavTitle(account, customTitle, footerText)
                    coroutineScope.launch {
                        source.beginFirstPage()
                        loadedPageCount.value = 1
                        InvestmentPageContent_replaceInvestmentItems(
                            source = source,
                            loadedItems = loadedItems,
                            totalCount = totalCount,
                            loadedPageCount = loadedPageCount,
                            hasMore = hasMore,
                            items = emptyList(),
                        )
                        reload(
                            source, logger, loading, refreshing, loadedPageCount, totalCount, isDateOutOfRange, book, billType, keyword, startDate, endDate, account, accountId, payType, persons, selectedPersons, tags, loadedItems, summary, summaryVersion, payTypes, payTypeOptions, hasMore, sorts,
                        )
                    }
                } else if (type == "billType" && value != billType.value) {
                    billType.value = value
                    coroutineScope.launch {
                        source.beginFirstPage()
                        loadedPageCount.value = 1
                        InvestmentPageContent_replaceInvestmentItems(
                            source = source,
                            loadedItems = loadedItems,
                            totalCount = totalCount,
                            loadedPageCount = loadedPageCount,
                            hasMore = hasMore,
                            items = emptyList(),
                        )
                        reload(
                            source, logger, loading, refreshing, loadedPageCount, totalCount, isDateOutOfRange, book, billType, keyword, startDate, endDate, account, accountId, payType, persons, selectedPersons, tags, loadedItems, summary, summaryVersion, payTypes, payTypeOptions, hasMore, sorts,
                        )
                    }
                }
            },
        )
    )
}

// Result of the item selector: stores the picked items and reloads when they changed
internal fun investmentPageContentOnItemsPickResult(
    scope: CoroutineScope,
    items: MutableState<List<String>>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    checked: MutableState<String>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    list: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    isLastPage: MutableState<Boolean>,
    value: Any?
) {
    // The result is read as a list of strings; equal to the current items means no change and no
    // reload.
    val picked = value.asStringList()
    if (picked == items.value) {
        return
    }
    items.value = picked
    // Tags are rebuilt before the reload starts, so they change at once; the reload uses "dialog"
    // mode.
    rebuildSelectedList(persons, payPersons, items, checked, selectedList)
    scope.launch {
        reload(
            source, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType,
            startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items,
            list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, selectedList, "dialog"
        )
    }
}

// Applies the value chosen in the "checked" selector; the last option asks to mark every record as checked
private fun investmentPageContentApplyCheckedResult(
    scope: CoroutineScope,
    logger: Logger,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    list: MutableState<List<InvestmentListItem>>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    total: MutableIntState,
    pageIndex: MutableIntState,
    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    value: String
) {
    // Check-all first asks for confirmation; on confirm the check-all overload runs in a
    // coroutine, and the checked filter value stays unchanged.
    if (value == "所有流水全部改成已核对") {
        Uni.showModal(
            title = "提示",
            content = "确定全部改成已核对吗？",
            cancelText = "取消",
            confirmText = "确定"
        ) { result: UniShowModalResult ->
            if (result.confirm) {
                scope.launch {
                    investmentPageContentApplyCheckedResult(
                        logger, showMore, book, billType, dateType, startDate, endDate, account,
                        selectedPayTypeAccountId, checked, persons, payPersons, items, summary, summaryVersion,
                        list, source, total, pageIndex, isLastPage
                    )
                }
            }
        }
        return
    }
    // Any other non-blank value that differs from the current one becomes the filter, the tags are
    // rebuilt, and the list reloads in "dialog" mode.
    if (value.isNotBlank() && value != checked.value) {
        checked.value = value
        rebuildSelectedList(persons, payPersons, items, checked, selectedList)
        scope.launch {
            reload(
                source, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType,
                startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items,
                list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, selectedList, "dialog"
            )
        }
    }
}

// Opens the search selector for the "checked" filter and registers the callback for its result
internal fun investmentPageContentOnCheckedPick(
    checkedCallbackId: MutableState<String>,
    scope: CoroutineScope,
    logger: Logger,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    list: MutableState<List<InvestmentListItem>>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    total: MutableIntState,
    pageIndex: MutableIntState,
    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    restoreKey: String,
    listState: LazyListState,
    pendingRestoreKey: MutableState<String>,
    pendingRestoreReason: MutableState<String>,
    navigating: MutableState<Boolean>,
    navigateTo: State<(String, Map<String, Any?>) -> Unit>
) {
    // The selector's answer comes back through this event key; the stored key is passed so the
    // previous listener is turned off first.
    val eventId = InvestmentPageContent_registerCallback(book, account, checkedCallbackId.value, "checked") { value ->
        investmentPageContentApplyCheckedResult(
            scope, logger, showMore, book, billType, dateType, startDate, endDate, account,
            selectedPayTypeAccountId, checked, persons, payPersons, items, summary, summaryVersion, list,
            source, total, pageIndex, isLastPage, selectedList, loading, refreshing, payTypes, payTypeOptions,
            value.asString()
        )
    }
    // The key is stored before navigating so the next pick can unregister it.
    checkedCallbackId.value = eventId
    // The selector gets the four options, the current value and the event key to fire; the page's
    // snapshot is saved before it opens.
    navigateChild(
        source, restoreKey, listState, list, pageIndex, isLastPage, total, pendingRestoreKey,
        pendingRestoreReason, account, book, navigating, dateType, billType, startDate, endDate, persons,
        payPersons, items, checked, payTypes, payTypeOptions, selectedPayTypeAccountId, selectedList, summary,
        summaryVersion, showMore, navigateTo,
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "核对流水",
            "list" to listOf("全部", "只显示未核对流水", "只显示已核对流水", "所有流水全部改成已核对"),
            "value" to checked.value,
            "event" to eventId
        )
    )
}

// Show-more toggle for the investment page: reloads the list, or, when the date range is
// longer than allowed, opens a dialog that offers to shorten the end date before reloading.
private fun onToggleShowMore(
    scope: CoroutineScope,
    showMore: MutableState<Boolean>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>
) {
    // Turning show-more off needs no range check and reloads at once.
    if (showMore.value) {
        showMore.value = false
        scope.launch {
            reload(
                source, logger, loading, refreshing, pageIndex, total,
                showMore, book, billType, dateType, startDate, endDate,
                account, selectedPayTypeAccountId, checked, persons, payPersons,
                items, list, summary, summaryVersion,
                payTypes, payTypeOptions, isLastPage, selectedList, "dialog"
            )
        }
    } else {
        // Turning it on within 366 days also reloads at once.
        if (InvestmentPageContent_checkDays(startDate, endDate)) {
            showMore.value = true
            scope.launch {
                reload(
                    source, logger, loading, refreshing, pageIndex, total,
                    showMore, book, billType, dateType, startDate, endDate,
                    account, selectedPayTypeAccountId, checked, persons, payPersons,
                    items, list, summary, summaryVersion,
                    payTypes, payTypeOptions, isLastPage, selectedList, "dialog"
                )
            }
        } else {
            // The range exceeds one year: on confirm, the end date becomes 364 days after the start date.
            Uni.showModal(
                title = "提示",
                content = "细分项目的流水统计最大筛选一年日期范围",
                cancelText = "取消",
                confirmText = "确定",
            ) { res ->
                if (res.confirm) {
                    // Only the end date is changed: a start of 1 January gives an end 364 days
                    // later, a span of 365 days counting both ends, which checkDays accepts. An
                    // unparseable start counts from today.
                    val start = startDate.value.parseDateOrNull()
                    val adjustedEnd = (start ?: LocalDate.now()).plusDays(364).format(DateFormatter)
                    endDate.value = adjustedEnd
                    showMore.value = true
                    scope.launch {
                        reload(
                            source, logger, loading, refreshing, pageIndex, total,
                            showMore, book, billType, dateType, startDate, endDate,
                            account, selectedPayTypeAccountId, checked, persons, payPersons,
                            items, list, summary, summaryVersion,
                            payTypes, payTypeOptions, isLastPage, selectedList, "dialog"
                        )
                    }
                }
            }
        }
    }
}

// Deletes the pending balance record on the server and reloads the list on success;
// the pending record is cleared once the request has finished, whatever its outcome.
private fun deleteBalanceRecord(
    scope: CoroutineScope,
    pendingDeleteRecord: MutableState<PendingDeleteRecord>,
    logger: Logger,
    book: MutableState<InvestmentBook>,
    smoothList: SmoothPagedListDataSource<InvestmentListItem>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    hasMore: MutableState<Boolean>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    selectedInvestor: MutableState<String>,
    investors: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    topper: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    statSummary: MutableState<InvestmentStatSummaryData>,
    lastLoadedStatSummaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    lastPage: MutableState<Boolean>,
    filterSelectedList: MutableState<List<InvestmentFilterSelectedTagItem>>
) {
    // No pending record, or one without a positive id, means nothing is deleted.
    val current = pendingDeleteRecord(pendingDeleteRecord)
    if (current.id <= 0L) return
    scope.launch {
        Uni.showLoading("加载中...")
        try {
            // The request is sent on the IO dispatcher; the pending record supplies what is
            // deleted and the book holder the book.
            val response = withContext(Dispatchers.IO) {
                investmentPageContentDeleteBalanceRecordResponse(pendingDeleteRecord, book)
            }
            // On failure the server message is shown, or "删除失败" when it has none; the list is not
            // reloaded.
            if (response.responseCode() != 200) {
                Uni.hideLoading()
                Uni.showToast(response.responseMsg("删除失败"))
            } else {
                Uni.hideLoading()
                Uni.showToast("删除成功")
                // After a successful delete the list and summary reload in "normal" mode.
                reload(
                    smoothList, logger, loading, refreshing, pageIndex, total, hasMore, book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId, selectedInvestor, investors, payPersons, topper, list, statSummary, lastLoadedStatSummaryVersion, payTypes, payTypeOptions, lastPage, filterSelectedList, "normal",
                )
            }
        } catch (e: Exception) {
            // Exceptions are logged and shown as a generic network toast.
            logger.error("[InvestmentFlow] delete balance failed", e.message ?: e)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // The pending record is cleared on every outcome, so a later dialog cannot act on an
            // old row.
            setPendingDeleteRecord(pendingDeleteRecord, PendingDeleteRecord())
        }
    }
}

/**
 * Second confirmation for deleting a balance change. A "支出" row warns that the balance will rise
 * by the amount; any other status warns that it will fall.
 */
private fun showDeleteBalanceStep2(
    pendingDeleteRecord: MutableState<PendingDeleteRecord>,
    scope: CoroutineScope,
    logger: Logger,
    book: MutableState<InvestmentBook>,
    smoothList: SmoothPagedListDataSource<InvestmentListItem>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    hasMore: MutableState<Boolean>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    selectedInvestor: MutableState<String>,
    investors: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    topper: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    statSummary: MutableState<InvestmentStatSummaryData>,
    lastLoadedStatSummaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    lastPage: MutableState<Boolean>,
    filterSelectedList: MutableState<List<InvestmentFilterSelectedTagItem>>
) {
    val current = pendingDeleteRecord(pendingDeleteRecord)
    val content = if (current.saleStatus == "支出") {
        "确定删除吗？删除之后此账户余额将增加${current.moneyStr}元。"
    } else {
        "确定删除吗？删除之后此账户余额将减少${current.moneyStr}元。"
    }
    // Confirming runs the delete; cancelling clears the pending record.
    Uni.showModal(
        title = "提示",
        content = content,
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                deleteBalanceRecord(
                    scope = scope,
                    pendingDeleteRecord = pendingDeleteRecord,
                    logger = logger,
                    book = book,
                    smoothList = smoothList,
                    loading = loading,
                    refreshing = refreshing,
                    pageIndex = pageIndex,
                    total = total,
                    hasMore = hasMore,
                    billType = billType,
                    dateType = dateType,
                    startDate = startDate,
                    endDate = endDate,
                    account = account,
                    selectedPayTypeAccountId = selectedPayTypeAccountId,
                    selectedInvestor = selectedInvestor,
                    investors = investors,
                    payPersons = payPersons,
                    topper = topper,
                    list = list,
                    statSummary = statSummary,
                    lastLoadedStatSummaryVersion = lastLoadedStatSummaryVersion,
                    payTypes = payTypes,
                    payTypeOptions = payTypeOptions,
                    lastPage = lastPage,
                    filterSelectedList = filterSelectedList
                )
            } else {
                setPendingDeleteRecord(pendingDeleteRecord, PendingDeleteRecord())
            }
        }
    )
}

/**
 * Handles a tap on a record row. Balance changes go through two delete confirmations. "投资款" rows
 * fetch their detail before opening the investment editor, and "日常记账" rows open the daily bill
 * editor. Every other type opens the car editor with flags chosen by status. Each navigation saves
 * the page snapshot first and passes restored = true.
 */
private fun investmentPageContentOnItemClick(
    scope: kotlinx.coroutines.CoroutineScope,
    pendingDelete: MutableState<PendingDeleteRecord>,
    logger: Logger,
    book: MutableState<InvestmentBook>,
    itemData: SmoothPagedListDataSource<InvestmentListItem>,
    loadingLocked: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    page: MutableIntState,
    total: MutableIntState,
    showMore: MutableState<Boolean>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    refundAccountId: MutableState<Long>,
    types: MutableState<String>,
    partners: MutableState<List<InvestmentPerson>>,
    handlers: MutableState<List<InvestmentPerson>>,
    bookPicker: MutableState<List<String>>,
    billTimes: MutableState<List<InvestmentListItem>>,
    assetsStat: MutableState<InvestmentStatSummaryData>,
    assetsSeq: MutableIntState,
    pickPayType: MutableState<List<String>>,
    pickPayAccountOptions: MutableState<List<InvestmentPayTypeOption>>,
    noMoreLock: MutableState<Boolean>,
    optionsData: MutableState<List<InvestmentFilterSelectedTagItem>>,
    restoreStateKey: String,
    scrollState: LazyListState,
    navTitle: MutableState<String>,
    rightButtonText: MutableState<String>,
    statDaily: MutableState<Boolean>,
    navRef: State<(String, Map<String, Any?>) -> Unit>,
    item: InvestmentListItem
) {
    // Balance-change rows are not editable; clicking one offers to delete it instead.
    if (item.itemType == "余额变动") {
        // The row is stored before the dialog so the later steps can read its id, amount and
        // status.
        pendingDelete.value = PendingDeleteRecord(item.id, item.itemMoneyStr, item.saleStatus)
        Uni.showModal(
            title = "提示",
            content = "需要删除此余额变动吗？",
            cancelText = "取消",
            confirmText = "确定"
        ) { result: UniShowModalResult ->
            if (result.confirm) {
                showDeleteBalanceStep2(
                    pendingDelete,
                    scope,
                    logger,
                    book,
                    itemData,
                    loadingLocked,
                    loadingMore,
                    page,
                    total,
                    showMore,
                    billType,
                    dateType,
                    startDate,
                    endDate,
                    account,
                    refundAccountId,
                    types,
                    partners,
                    handlers,
                    bookPicker,
                    billTimes,
                    assetsStat,
                    assetsSeq,
                    pickPayType,
                    pickPayAccountOptions,
                    noMoreLock,
                    optionsData
                )
            } else {
                // Cancelling the first dialog clears the pending row.
                pendingDelete.value = PendingDeleteRecord()
            }
        }
    } else {
        scope.launch {
            if (item.itemType == "投资款") {
                // Book and account are read before the suspending detail request, so the editor
                // receives the values from the time of the tap.
                val currentBook = book.value
                val currentAccount = account.value
                openInvestEdit(
                    item,
                    currentBook,
                    currentAccount,
                    logger
                ) { route, params ->
                    navigateChild(
                        itemData,
                        restoreStateKey,
                        scrollState,
                        billTimes,
                        page,
                        noMoreLock,
                        total,
                        navTitle,
                        rightButtonText,
                        account,
                        book,
                        statDaily,
                        dateType,
                        billType,
                        startDate,
                        endDate,
                        partners,
                        handlers,
                        bookPicker,
                        types,
                        pickPayType,
                        pickPayAccountOptions,
                        refundAccountId,
                        optionsData,
                        assetsStat,
                        assetsSeq,
                        showMore,
                        navRef,
                        route,
                        params,
                        true
                    )
                }
            } else if (item.itemType == "日常记账") {
                // Fetches the bill detail, switching to the original bill for refunds, then
                // navigates through navigateChild.
                openDailyEdit(
                    item,
                    logger
                ) { route, params ->
                    navigateChild(
                        itemData,
                        restoreStateKey,
                        scrollState,
                        billTimes,
                        page,
                        noMoreLock,
                        total,
                        navTitle,
                        rightButtonText,
                        account,
                        book,
                        statDaily,
                        dateType,
                        billType,
                        startDate,
                        endDate,
                        partners,
                        handlers,
                        bookPicker,
                        types,
                        pickPayType,
                        pickPayAccountOptions,
                        refundAccountId,
                        optionsData,
                        assetsStat,
                        assetsSeq,
                        showMore,
                        navRef,
                        route,
                        params,
                        true
                    )
                }
            } else {
                // For the three merge types toHeche is true and toCost and toSale are false. For
                // other rows "支出" sets toCost and "收入" sets toSale; any other status sets none of
                // the flags.
                val isTempMerge = item.itemType == "临时合车设置" || item.itemType == "合车利润" || item.itemType == "合车退还金额"
                navigateChild(
                    itemData,
                    restoreStateKey,
                    scrollState,
                    billTimes,
                    page,
                    noMoreLock,
                    total,
                    navTitle,
                    rightButtonText,
                    account,
                    book,
                    statDaily,
                    dateType,
                    billType,
                    startDate,
                    endDate,
                    partners,
                    handlers,
                    bookPicker,
                    types,
                    pickPayType,
                    pickPayAccountOptions,
                    refundAccountId,
                    optionsData,
                    assetsStat,
                    assetsSeq,
                    showMore,
                    navRef,
                    "pages/book/car/create/create",
                    mapOf(
                        "title" to "修改车辆",
                        "bill" to item.toRouteMap(),
                        "goHome" to false,
                        "toCost" to (item.saleStatus == "支出" && !isTempMerge),
                        "toSale" to (item.saleStatus == "收入" && !isTempMerge),
                        "toHeche" to isTempMerge
                    ),
                    true
                )
            }
        }
    }
}

/**
 * Fires "statistics-showTip" with an empty map; whoever listens for that event shows the tip.
 */
private fun investmentPageContentOnShowTip() {
    EventUtil.fire("statistics-showTip", emptyMap<String, Any>())
}

/**
 * Opens the account details page with the current account and book as route maps. The snapshot is
 * saved first with restored = true.
 */
private fun investmentPageContentOpenRightPage(
    account: MutableState<InvestmentAccount>,
    book: MutableState<InvestmentBook>,
    itemData: SmoothPagedListDataSource<InvestmentListItem>,
    restoreStateKey: String,
    scrollState: LazyListState,
    billTimes: MutableState<List<InvestmentListItem>>,
    page: MutableIntState,
    noMoreLock: MutableState<Boolean>,
    total: MutableIntState,
    navTitle: MutableState<String>,
    rightButtonText: MutableState<String>,
    statDaily: MutableState<Boolean>,
    dateType: MutableState<String>,
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    partners: MutableState<List<InvestmentPerson>>,
    handlers: MutableState<List<InvestmentPerson>>,
    bookPicker: MutableState<List<String>>,
    types: MutableState<String>,
    pickPayType: MutableState<List<String>>,
    pickPayAccountOptions: MutableState<List<InvestmentPayTypeOption>>,
    refundAccountId: MutableState<Long>,
    optionsData: MutableState<List<InvestmentFilterSelectedTagItem>>,
    assetsStat: MutableState<InvestmentStatSummaryData>,
    assetsSeq: MutableIntState,
    showMore: MutableState<Boolean>,
    navRef: State<(String, Map<String, Any?>) -> Unit>
) {
    navigateChild(
        itemData,
        restoreStateKey,
        scrollState,
        billTimes,
        page,
        noMoreLock,
        total,
        navTitle,
        rightButtonText,
        account,
        book,
        statDaily,
        dateType,
        billType,
        startDate,
        endDate,
        partners,
        handlers,
        bookPicker,
        types,
        pickPayType,
        pickPayAccountOptions,
        refundAccountId,
        optionsData,
        assetsStat,
        assetsSeq,
        showMore,
        navRef,
        "pages/book/statistics/investment/details/details",
        mapOf(
            "account" to account.value.toRouteMap(),
            "book" to book.value.toRouteMap()
        ),
        true
    )
}

// 按事件类型分别记录上次触发时间，120ms 内的同类事件视为重复并跳过。
private fun investmentPageContentShouldSkipDuplicatedEvent(
    state: MutableState<InvestmentEventTimeState>,
    action: String,
): Boolean {
    val now = System.currentTimeMillis()
    // Any action other than "reload" uses the account slot.
    val last = if (action == "reload") state.value.reload else state.value.account
    // Events at 1000 ms and 1100 ms: 100 < 120, so the second is skipped and the stored time stays
    // 1000; a third event at 1125 passes.
    if (now - last < 120L) return true
    val next = if (action == "reload") state.value.copy(reload = now) else state.value.copy(account = now)
    state.value = next
    return false
}

// 重载事件：有载荷时先同步当前账户的名称和余额，再重新加载列表；无载荷时直接重新加载。
private fun investmentPageContentHandleReloadEvent(
    scope: CoroutineScope,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
    navTitle: MutableState<String>,
    navSubtitle: MutableState<String>,
    data: Any?,
) {
    // A payload that is not a map only reloads; the account stays as it is.
    val json = data.asMap() ?: run {
        scope.launch {
            reload(
                source, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType,
                startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items, list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, selectedList, "normal",
            )
        }
        return
    }
    val changedName = json["itemName"].asString()
    // A new name is applied here only to a real account, and never the "__ALL__" placeholder.
    if (changedName.isNotBlank() && changedName != "__ALL__" && readAccount(account).id > 0L) {
        writeAccount(account, readAccount(account).copy(name = changedName, itemName = changedName))
    }

    val changedId = json["id"].asLong()
    // The balance changes when the payload's id matches the real account, or when both the page
    // and the payload refer to the all-accounts view (page id 0, payload id 0 or less).
    if ((json.containsKey("balance") || json.containsKey("balanceStr")) &&
        ((readAccount(account).id > 0L && changedId == readAccount(account).id) || (readAccount(account).id == 0L && changedId <= 0L))
    ) {
        val balance = json["balance"].asDouble()
        // A missing balanceStr is formatted from balance.
        val balanceStr = json["balanceStr"].asString(balance.formatAmount())
        // A zero balance with a blank text does not overwrite the shown balance.
        if (balance != 0.0 || balanceStr.isNotBlank()) {
            writeAccount(account, readAccount(account).copy(balance = balance, balanceStr = balanceStr))
        }
    }

    // An id-0 account takes the new name after the balance step; normalizing next folds aliases
    // such as "全部" back to the all-accounts entry.
    if (readAccount(account).id == 0L && changedName.isNotBlank()) {
        writeAccount(account, readAccount(account).copy(name = changedName, itemName = changedName))
    }

    writeAccount(account, normalizeAccountForSelector(selectedPayTypeAccountId, readAccount(account)))
    // The pay-type id is matched again for the possibly renamed account, and the title follows
    // before the reload starts.
    syncSelectedPayTypeAccountId(account, selectedPayTypeAccountId, payTypeOptions)
    updateNavTitle(account, navTitle, navSubtitle)
    scope.launch {
        reload(
            source, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType,
            startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items, list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, selectedList, "normal",
        )
    }
}

internal fun scrollToTop(coroutineScope: CoroutineScope, listState: LazyListState) {
    coroutineScope.launch { listState.animateScrollToItem(0) }
}

// Lays out the navigation bar, the refreshable list, the go-to-top button and the date and label pickers.
@Composable
private fun InvestmentContent(
  navTitle: String,
  rightButtonText: String,
  account: InvestmentAccount,
  summary: InvestmentStatSummaryData,
  summaryVersion: Int,
  startDate: String,
  endDate: String,
  showMore: Boolean,
  dateType: String,
  dateTypeText: String,
  billType: String,
  selectedList: List<InvestmentFilterSelectedTagItem>,
  list: List<InvestmentListItem>,
  loading: Boolean,
  refreshing: Boolean,
  smoothList: SmoothPagedListDataSource<InvestmentListItem>,
  requestPage: suspend (Int) -> SmoothPagedListPage<InvestmentListItem>,
  onPageLoaded: (Int, SmoothPagedListPage<InvestmentListItem>) -> Unit,
  showGoTop: Boolean,
  listState: LazyListState,
  flingBehavior: FlingBehavior,
  datePickerController: DatePickerController,
  labelPickerController: LabelPickerController,
  onBack: () -> Unit,
  onRightClick: () -> Unit,
  onRefresh: () -> Unit,
  onShowTip: () -> Unit,
  onToggleShowMore: () -> Unit,
  onAccountPick: () -> Unit,
  onDateTypeTap: () -> Unit,
  onStartDateTap: () -> Unit,
  onEndDateTap: () -> Unit,
  onBillTypeTap: () -> Unit,
  onPersonTap: () -> Unit,
  onPayPersonTap: () -> Unit,
  onItemsTap: () -> Unit,
  onCheckedTap: () -> Unit,
  onSelectedTagTap: (Int) -> Unit,
  onClearTags: () -> Unit,
  onItemTap: (InvestmentListItem) -> Unit,
  onCheckTap: (InvestmentListItem) -> Unit,
  onGoTop: () -> Unit
) {
  // The outer Box lets the go-top button and the pickers sit above the list.
  Box(modifier = Modifier.customKeyboardPan().fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
    Column(modifier = Modifier.fillMaxSize()) {
      // The right button shows rightButtonText and opens the account settings.
      NavBar(
        navTitle,
        onBackClick = onBack,
        rightButton = { InvestmentTitleText(rightButtonText, onRightClick) },
      )
      // weight(1f) gives the refresher all height left under the NavBar.
      Refresher(
        refreshing = refreshing,
        onRefresh = onRefresh,
        modifier = Modifier.weight(1f),
      ) {
        InvestmentListContent(
          smoothList, requestPage, listState, flingBehavior, onPageLoaded, account, summary, summaryVersion, startDate, endDate,
          showMore, onShowTip, onToggleShowMore, dateTypeText, billType, selectedList, onAccountPick,
          onDateTypeTap, onStartDateTap, onEndDateTap, onBillTypeTap, onPersonTap, onPayPersonTap,
          onItemsTap, onCheckedTap, onSelectedTagTap, onClearTags, loading, dateType, onItemTap, onCheckTap
        )
      }
    }

    // The go-top button appears only past the first item and only when rows exist.
    if (showGoTop) {
      if (list.isNotEmpty()) {
        Image(
          painter = painterResource(R.drawable.totop),
          contentDescription = null,
          modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 80.dp).size(43.dp).clip(CircleShape).clickable(onClick = onGoTop)
        )
      }
    }

    // The pickers come last in the Box, so they draw above the list and the button.
    LabelDatePicker(controller = datePickerController)
    LabelPicker(controller = labelPickerController)
  }
}

// The stat card, the filter rows and the selected tags scroll above the paged records.
@Composable
private fun InvestmentListContent(
  smoothList: SmoothPagedListDataSource<InvestmentListItem>,
  requestPage: suspend (Int) -> SmoothPagedListPage<InvestmentListItem>,
  listState: LazyListState,
  flingBehavior: FlingBehavior,
  onPageLoaded: (Int, SmoothPagedListPage<InvestmentListItem>) -> Unit,
  account: InvestmentAccount,
  summary: InvestmentStatSummaryData,
  summaryVersion: Int,
  startDate: String,
  endDate: String,
  showMore: Boolean,
  onShowTip: () -> Unit,
  onToggleShowMore: () -> Unit,
  dateTypeText: String,
  billType: String,
  selectedList: List<InvestmentFilterSelectedTagItem>,
  onAccountPick: () -> Unit,
  onDateTypeTap: () -> Unit,
  onStartDateTap: () -> Unit,
  onEndDateTap: () -> Unit,
  onBillTypeTap: () -> Unit,
  onPersonTap: () -> Unit,
  onPayPersonTap: () -> Unit,
  onItemsTap: () -> Unit,
  onCheckedTap: () -> Unit,
  onSelectedTagTap: (Int) -> Unit,
  onClearTags: () -> Unit,
  loading: Boolean,
  dateType: String,
  onItemTap: (InvestmentListItem) -> Unit,
  onCheckTap: (InvestmentListItem) -> Unit
) {
  // The stat card and filter rows are header items with fixed keys, so they keep their identity
  // across reloads and the restored scroll position lines up.
  SmoothPagedList(
    smoothList,
    requestPage,
    Modifier.fillMaxSize(),
    listState,
    flingBehavior,
    skeletonType = SmoothPagedListSkeletonType.INVESTMENT,
    onPageLoaded = onPageLoaded,
    headerContent = {
      item(key = "stat", contentType = "investment_stat") {
        InvestmentStatCard(account.toStatAccount(), summary, summaryVersion, startDate, endDate, showMore, onShowTip, onToggleShowMore)
      }
      item(key = "filter", contentType = "investment_filter") {
        Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 10.dp)) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty account name, as stored for the all-accounts entry, shows as "全部账户".
            InvestmentFilterCell(account.name.ifBlank { "全部账户" }, onAccountPick)
            InvestmentFilterCell(dateTypeText, onDateTypeTap)
            InvestmentFilterCell(startDate, onStartDateTap)
            Text("至", color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(13f).sp)
            InvestmentFilterCell(endDate, onEndDateTap)
          }
          // The second row and the tag row scroll sideways when their cells are wider than the
          // screen.
          Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            InvestmentFilterCell(billType, onBillTypeTap)
            InvestmentFilterCell("记账人", onPersonTap)
            InvestmentFilterCell("收/付款人", onPayPersonTap)
            InvestmentFilterCell("收支项目", onItemsTap)
            InvestmentFilterCell("核对", onCheckedTap)
          }
          if (selectedList.isNotEmpty()) {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
              // Each tag shows its type and its values joined by "、", such as "记账人:A、B ×"; its
              // index goes to onSelectedTagTap.
              selectedList.forEachIndexed { index, tag ->
                InvestmentFilterCell("${tag.type}:${tag.texts.joinToString("、")} ×", { onSelectedTagTap(index) })
              }
              // The clear cell appears only while at least one tag is shown.
              InvestmentFilterCell("清空", onClearTags)
            }
          }
        }
      }
    },
    footerContent = {
      item(content = `ComposableSingletons$InvestmentKt`.bottomSpacer)
    },
    emptyContent = { InvestmentEmptyBlock(loading) },
    itemContentType = { "investment_record" },
    itemContent = { _, item ->
      InvestmentRecordRow(item, dateType, account.id, { onItemTap(item) }, { onCheckTap(item) })
    },
  )
}

@Composable
private fun InvestmentFilterCell(text: String, onClick: () -> Unit) {
  // One line per cell; the font size is scaled by displayService.
  Text(
    text = text,
    color = colorResource(R.color.color_333333),
    fontSize = displayService.getFontSize(13f).sp,
    maxLines = 1,
    modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 10.dp),
  )
}

@Composable
private fun InvestmentTitleText(
    text: String,
    onClick: () -> Unit,
) {
    // Scaled by displayService like the filter cells.
    val titleFontSize = displayService.getFontSize(16f).sp
    Text(
        modifier = Modifier
            .padding(end = 10.dp)
            .clickable(onClick = onClick),
        text = text,
        color = colorResource(R.color.color_C40000),
        fontSize = titleFontSize,
        fontWeight = FontWeight.Bold,
    )
}

// Placeholder for an empty investment list: a loading animation while loading, otherwise a hint text.
@Composable
private fun InvestmentEmptyBlock(loading: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The same empty block shows the loading animation while loading and the hint text once
        // loading has ended.
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 100.dp, bottom = 60.dp)
                    .size(width = 90.dp, height = 60.dp)
            )
        } else {
            Text(
                text = "暂无资金变动记录",
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 70.dp)
            )
        }
    }
}

// Prefers the runtime user id when it is positive, otherwise falls back to the logged-in user's id.
internal fun resolveUserId(): Long {
    return getUserService().runtimeUserId.takeIf { it > 0L }
        ?: getUserService().user.userId
}

// Posts the check-all request, refreshes the list, then reloads and applies the summary.
internal suspend fun checkAll(
    requestBody: () -> Map<String, Any?>,
    setSummary: (InvestmentStatSummaryData) -> Unit,
    updateList: () -> Unit,
    logger: Logger
) {
    // A non-200 response hides the loading, shows the server message or "核对失败", and returns before
    // the list is updated.
    Uni.showLoading("正在核对")
    try {
        val response = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>("accountBook/investment/checkAll", requestBody())
        }
        if (response.responseCode() != 200) {
            Uni.hideLoading()
            Uni.showToast(response.responseMsg("核对失败"))
            return
        }
        // The list is updated before the success toast; the summary is fetched afterwards with the
        // same body.
        updateList()
        Uni.hideLoading()
        Uni.showToast("已全部核对")
        val summaryResponse = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>("accountBook/get/investment/data/v2", requestBody())
        }
        // A summary response with another code, or without summary data, leaves the current
        // summary unchanged.
        if (summaryResponse.responseCode() == 200) {
            summaryResponse["data"].unwrapSummaryData().toInvestmentSummaryData()?.let(setSummary)
        }
    } catch (e: Exception) {
        // An exception from either request is logged and shown as a network toast.
        logger.error("[InvestmentFlow] check all failed", e.message ?: e)
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

/** 拉取投资款流水详情并进入投资款编辑页。 */
private suspend fun openInvestEdit(
    item: InvestmentListItem,
    book: InvestmentBook,
    account: InvestmentAccount,
    logger: Logger,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    Uni.showLoading("加载中...")
    try {
        val map = withContext(Dispatchers.IO) {
            // The detail is requested by the row's billId.
            httpManager.post<Map<String, Any?>>(
                "v3/stat/account/invest/detail",
                mapOf("billId" to item.billId)
            )
        }
        // Loading is hidden before either navigating or showing the error toast.
        Uni.hideLoading()
        if (map.responseCode() == 200) {
            // The editor gets the raw response data as "bill", plus the book and account as route
            // maps.
            onNavigate(
                "pages/book/statistics/investment/create/create",
                mapOf(
                    "title" to "修改投资款",
                    "book" to book.toRouteMap(),
                    "bill" to map["data"],
                    "account" to account.toRouteMap()
                )
            )
        } else {
            Uni.showToast(map.responseMsg("获取详情失败"))
        }
    } catch (e: Exception) {
        logger.error("[InvestmentFlow] open invest detail failed", e.message ?: e)
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

/** 进入普通账单流水编辑页，退款流水改用 refundId 对应的账单详情。 */
private suspend fun openDailyEdit(
    item: InvestmentListItem,
    logger: Logger,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    Uni.showLoading("加载中...")
    try {
        var map = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "daily/get/details",
                mapOf("billId" to item.billId)
            )
        }
        // Only a successful first response is inspected for a refund.
        if (map.responseCode() == 200) {
            val data = map["data"].asMap()
            val refundId = data?.get("refundId").asLong()
            val refund = data?.get("refund").asLong()
            // A refund row with a positive refundId replaces the response with the detail of
            // refundId; the code check below then applies to that second response.
            if (refund == 1L && refundId > 0L) {
                map = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(
                        "daily/get/details",
                        mapOf("billId" to refundId)
                    )
                }
            }
        }
        Uni.hideLoading()
        // A failed final response shows the server message or "获取详情失败" and does not navigate.
        if (map.responseCode() == 200) {
            onNavigate(
                "pages/book/daily/create/create",
                mapOf(
                    "title" to "修改账单",
                    "bill" to map["data"],
                    "goHome" to false
                )
            )
        } else {
            Uni.showToast(map.responseMsg("获取详情失败"))
        }
    } catch (e: Exception) {
        logger.error("[InvestmentFlow] open daily detail failed", e.message ?: e)
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

/** 流水的分页 key：有 id 时用 id，否则拼接账单各字段。 */
private fun InvestmentListItem.investmentPagingKey(): String =
    if (id > 0L) "id:$id" else "bill:$billId|type:$itemType|time:$updateTime|name:$itemName|money:$itemMoneyStr"

/** 本地应用单条核对结果，并按当前筛选移除不再匹配的流水。 */
internal fun applySingleCheckedResult(
    source: List<InvestmentListItem>,
    itemId: Long,
    checkedValue: Boolean,
    checkedFilter: String
): List<InvestmentListItem> {
    // With id 5 checked under "只显示未核对流水", row 5 is dropped; under "全部" it stays with checked =
    // true. Rows with other ids are kept unchanged.
    return source.mapNotNull { item ->
        if (item.id != itemId) {
            item
        } else if (checkedFilter == "只显示未核对流水" && checkedValue) {
            null
        } else if (checkedFilter == "只显示已核对流水" && !checkedValue) {
            null
        } else {
            item.copy(checked = checkedValue)
        }
    }
}

/** 本地把所有流水标为已核对；只显示未核对流水时返回空列表。 */
fun applyCheckAllLocally(
    source: List<InvestmentListItem>,
    checkedFilter: String
): List<InvestmentListItem> {
    // The unchecked-only filter gives an empty list, since every row would now be checked; every
    // other filter keeps all rows, marked checked.
    if (checkedFilter == "只显示未核对流水") {
        return emptyList()
    }
    return source.map { it.copy(checked = true) }
}

/** 当前月份的月末日期。 */
private fun currentMonthEnd(): String =
    LocalDate.now().let { it.withDayOfMonth(it.lengthOfMonth()).format(DateFormatter) }

/** 截止日期上一个月的月初日期，无法解析时以今天为准。 */
private fun previousMonthStart(endDate: String): String {
    // With an end of 31 March, minusMonths gives the last day of February and withDayOfMonth(1)
    // gives 1 February.
    val end = endDate.parseDateOrNull() ?: LocalDate.now()
    return end.minusMonths(1).withDayOfMonth(1).format(DateFormatter)
}

/** 起始日期不晚于截止日期；任一日期无法解析时视为满足。 */
private fun isDateNotAfter(startDate: String, endDate: String): Boolean {
    // An unparseable date on either side counts as in order, so the date picker changes nothing
    // else.
    val start = startDate.parseDateOrNull() ?: return true
    val end = endDate.parseDateOrNull() ?: return true
    return !start.isAfter(end)
}

/** 把日期归一到所在月份的首日，无法解析时以今天为准。 */
private fun monthStartDate(date: String): String {
    val parsed = date.parseDateOrNull() ?: LocalDate.now()
    // The 17th of a month gives the 1st of that month, in yyyy-MM-dd form.
    return parsed.withDayOfMonth(1).format(DateFormatter)
}

/** 同 monthStartDate，但返回月末日期。 */
private fun monthEndDate(date: String): String {
    val parsed = date.parseDateOrNull() ?: LocalDate.now()
    // lengthOfMonth counts leap years: February gives the 29th in a leap year and the 28th
    // otherwise.
    return parsed.withDayOfMonth(parsed.lengthOfMonth()).format(DateFormatter)
}
