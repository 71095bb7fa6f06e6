/*
 * Drives a paged list of investment records in Compose and the handlers that keep it in sync with
 * filters and app events. The caller owns many MutableState holders and passes them into every
 * helper here, so each handler writes the shared state first and then launches a reload or refresh
 * on the given coroutine scope. That reload reads the new values. Pages after the first are
 * fetched through InvestmentPageContent_requestInvestmentPage and rendered by InvestmentContent
 * above and below the stat card, filter panel and bottom placeholder. Event subscriptions are made
 * inside a DisposableEffect: the "investment-reload" and "investment-account" listeners pass
 * through a duplicate-event check before doing any work, and their unsubscribe handles go into the
 * effect's dispose result.
 */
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
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterPanel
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

/**
 * Formats dates as a four-digit year, two-digit month and two-digit day joined by hyphens.
 * DateTimeFormatter is immutable, so this single top-level instance can be shared across calls and
 * threads.
 */
private val DateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/**
 * Page loader for the paged list. It turns one fetch into a SmoothPagedListPage or returns null,
 * and null is the only signal the caller gets for "nothing usable". That covers page numbers of 1
 * or less, a response for the wrong page, an empty page that is not the last one, and any
 * exception thrown while fetching. The filter values come in as live MutableState holders rather
 * than plain values, so the fetch sees whatever they hold when it runs.
 */
private suspend fun InvestmentPageContent_requestInvestmentPage(
    logger: Logger,
    loading: MutableState<Boolean>,
    book: MutableState<InvestmentBook?>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    keyword: MutableState<String>,
    billType: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    payType: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    selectedPersons: MutableState<List<InvestmentPerson>>,
    tags: MutableState<List<String>>,
    pageNum: Int
): SmoothPagedListPage<InvestmentListItem>? {
    // Page 1 (and zero or negative numbers) is never fetched here and always yields null. The
    // first page has to come from another path, and only pages 2 and up go through this loader.
    if (pageNum <= 1) return null
    return try {
        // All filter states are forwarded unchanged together with the requested number. The result
        // exposes its own pageNum, its list and an isLastPage flag, which the checks below
        // inspect.
        val result = InvestmentPageContent_fetchRecords(
            loading = loading,
            book = book,
            startDate = startDate,
            endDate = endDate,
            keyword = keyword,
            billType = billType,
            account = account,
            accountId = accountId,
            payType = payType,
            persons = persons,
            selectedPersons = selectedPersons,
            tags = tags,
            pageNum = pageNum,
        )
        // A response whose page number differs from the requested one is logged and dropped. For
        // example, asking for page 3 and getting page 2 back returns null instead of inserting
        // page 2's rows at page 3's position.
        if (result.pageNum != pageNum) {
            logger.warn("[InvestmentFlow] discard mismatched page requested=$pageNum response=${result.pageNum}")
            null
        } else if (result.list.isEmpty() && !result.isLastPage) {
            // An empty list while more pages are still reported becomes null rather than an empty
            // page. An empty list is converted into a real page only when isLastPage is true.
            null
        } else {
            // Only a response that matches the requested page and is either non-empty or marked
            // last reaches this conversion.
            result.toSmoothPagedListPage()
        }
    } catch (error: Exception) {
        // The log takes the exception message, or the exception object itself when the message is
        // null. Every Exception ends in a null page, including kotlinx CancellationException
        // because it extends Exception, so a cancelled fetch is also logged as a failure here.
        logger.error("[InvestmentFlow] page $pageNum failed", error.message ?: error)
        null
    }
}

/**
 * Stateless layout for the whole record screen: everything it shows comes in as parameters and
 * every interaction goes back out through the callbacks. It builds a single SmoothPagedList whose
 * top items are the stat card and the filter panel, whose bottom item is a fixed placeholder, and
 * whose rows are the paged InvestmentListItem entries. When the list has no rows,
 * InvestmentEmptyBlock is given showEmpty.
 */
@Composable
private fun InvestmentContent(
    dataSource: SmoothPagedListDataSource<InvestmentListItem>,
    onLoad: (Int, Int) -> Unit,
    recordListState: LazyListState,
    pagedListFlingBehavior: FlingBehavior,
    getKey: (Int, InvestmentListItem) -> Any,
    account: InvestmentAccount,
    statData: InvestmentStatSummaryData,
    statDataIndex: Int,
    dateType: String,
    dateTitle: String,
    isStatExpanded: Boolean,
    onToggleStatExpanded: () -> Unit,
    onToggleStatIndex: () -> Unit,
    filterUnitName: String,
    filterDateRange: String,
    filterDropdownValues: List<String>,
    onFilterAssetClick: () -> Unit,
    onFilterUnitClick: () -> Unit,
    onFilterDateTypeClick: () -> Unit,
    onFilterDateRangeClick: () -> Unit,
    onBackClick: () -> Unit,
    onAddAsset: () -> Unit,
    onImportClick: () -> Unit,
    onAccountRecordsClick: () -> Unit,
    onFilterDropdownReset: () -> Unit,
    onFilterDropdownChange: (list: List<String>) -> Unit,
    onFilterDropdownConfirm: () -> Unit,
    showEmpty: Boolean,
    filterDateType: String,
    onRecordClick: (InvestmentListItem) -> Unit,
    onRecordActionClick: (InvestmentListItem) -> Unit,
) {
    // The first five arguments are positional in the order data source, load callback, modifier,
    // list state and fling behavior. topContentHeight and bottomContentHeight (300dp and 96dp) are
    // passed beside the top and bottom items. Each row's date label is "记账日期" only when
    // filterDateType equals that exact string; any other value, including an empty one, gives
    // "收付款日期". Row clicks and action clicks are wrapped so the callbacks receive the tapped item.
    SmoothPagedList(
        dataSource,
        onLoad,
        Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        recordListState,
        pagedListFlingBehavior,
        topContentHeight = 300.dp,
        bottomContentHeight = 96.dp,
        loadingSkeletonType = SmoothPagedListSkeletonType.INVESTMENT,
        getKey = getKey,
        // The stat card and the filter panel scroll together with the records
        topItems = {
            item(key = "stat", contentType = "investment_stat") {
                // The card gets the account converted through toStatAccount together with the
                // summary data and index, and the expand and index toggles pass straight through.
                InvestmentStatCard(
                    account.toStatAccount(),
                    statData,
                    statDataIndex,
                    dateType,
                    dateTitle,
                    isStatExpanded,
                    onToggleStatExpanded,
                    onToggleStatIndex,
                )
            }
            item(key = "filter", contentType = "investment_filter") {
                // The first argument is true when the current account id is 0L. The account-event
                // handler below treats 0L as an id that names no particular account. All the
                // panel's click, reset, change and confirm callbacks are handed over unchanged.
                InvestmentFilterPanel(
                    account.id == 0L,
                    account.name,
                    filterUnitName,
                    dateType,
                    dateTitle,
                    filterDateRange,
                    filterDropdownValues,
                    onFilterAssetClick,
                    onFilterUnitClick,
                    onFilterDateTypeClick,
                    onFilterDateRangeClick,
                    onBackClick,
                    onAddAsset,
                    onImportClick,
                    onAccountRecordsClick,
                    onFilterDropdownReset,
                    onFilterDropdownChange,
                    onFilterDropdownConfirm,
                )
            }
        },
        bottomItems = {
            item(
                key = "bottom",
                contentType = "investment_bottom",
                content = InvestmentBottomPlaceholder,
            )
        },
        emptyContent = { InvestmentEmptyBlock(showEmpty) },
        contentType = { "investment_record" },
        itemContent = { _, item ->
            val dateFilterLabel =
                if (filterDateType == "记账日期") "记账日期" else "收付款日期"
            InvestmentRecordRow(
                item,
                dateFilterLabel,
                account.id,
                { onRecordClick(item) },
                { onRecordActionClick(item) },
            )
        },
    )
}

// Applies an account update carried by the event payload and reloads the page;
// a payload that is not a map only triggers the reload.
private fun InvestmentPageContentHandleAccountEvent(
    scope: CoroutineScope,
    loadSource: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    showMoreHint: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    type: MutableState<String>,
    tagIds: MutableState<List<InvestmentPerson>>,
    categories: MutableState<List<InvestmentPerson>>,
    customDate: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    statSummary: MutableState<InvestmentStatSummaryData>,
    statSummaryRefreshKey: MutableIntState,
    payTypeAccounts: MutableState<List<String>>,
    payTypeInfoList: MutableState<List<InvestmentPayTypeOption>>,
    shouldReload: MutableState<Boolean>,
    headTypes: MutableState<List<InvestmentFilterSelectedTagItem>>,
    accountName: MutableState<String>,
    itemName: MutableState<String>,
    rawPayload: Any?
) {
    // Both branches below launch the same reload with viewport "normal". The map branch first
    // merges the payload into the account state and updates the selector, the pay-type selection
    // and the nav title.
    val payload = rawPayload.asMap()
    if (payload == null) {
        // The reload is launched, not awaited, so this function returns before any data is
        // fetched. Callers cannot tell when the reload finishes.
        scope.launch {
            reload(
                loadSource = loadSource,
                logger = logger,
                loading = loading,
                refreshing = refreshing,
                pageIndex = pageIndex,
                total = total,
                showMoreHint = showMoreHint,
                book = book,
                billType = billType,
                dateType = dateType,
                startDate = startDate,
                endDate = endDate,
                account = account,
                accountId = accountId,
                type = type,
                tagIds = tagIds,
                categories = categories,
                customDate = customDate,
                list = list,
                statSummary = statSummary,
                statSummaryRefreshKey = statSummaryRefreshKey,
                payTypeAccounts = payTypeAccounts,
                payTypeInfoList = payTypeInfoList,
                shouldReload = shouldReload,
                headTypes = headTypes,
                viewport = "normal"
            )
        }
        return
    }
    // A payload id of 0L counts as not naming any account, so it never causes the event to be
    // ignored.
    val payloadId = payload["id"].asLong()
    val currentId = account.value.id
    // The event is ignored only when all three conditions hold: a nonzero payload id, a positive
    // current id, and a mismatch between them. For example, payload 5 with current 7 is ignored;
    // payload 0 with current 7, or payload 5 with current 0, is applied.
    if (payloadId != 0L && currentId > 0 && payloadId != currentId) {
        return // 非当前资金账户，不处理
    }
    // A null or blank itemName leaves both name and itemName as they were. A non-blank one
    // overwrites both fields with the same text.
    val itemNameRaw = payload["itemName"].asString()
    // The text balance prefers the payload's balanceStr and falls back to the numeric balance
    // formatted with formatAmount.
    val balance = payload["balance"].asDouble()
    val formatted = payload["balanceStr"].asString(balance.formatAmount())
    // The balance fields change only when the map holds a non-null value under "balance" or
    // "balanceStr". When both are absent or null, the existing balance and balanceStr are kept
    // even though balance and formatted were still computed.
    val hasBalance = payload["balance"] != null || payload["balanceStr"] != null
    // All four fields are merged from this one snapshot and written back in a single assignment,
    // so observers never see a half-updated account.
    val current = account.value
    account.value =
        current.copy(
            name = if (itemNameRaw.isNullOrBlank()) current.name else itemNameRaw,
            itemName = if (itemNameRaw.isNullOrBlank()) current.itemName else itemNameRaw,
            balance = if (!hasBalance) current.balance else balance,
            balanceStr = if (!hasBalance) current.balanceStr else formatted
        )
    // These three steps run in order and each one reads account.value as the step before left it.
    // The pay-type selection and the nav title are therefore derived from the merged, normalized
    // account.
    account.value = InvestmentPageContentNormalizeAccountForSelector(accountId, account.value)
    InvestmentPageContentSyncSelectedPayTypeAccountId(account, accountId, payTypeInfoList)
    InvestmentPageContentUpdateNavTitle(account, accountName, itemName)
    // The reload starts only after the account state and its dependents are updated, so the fetch
    // it launches reads the merged account.
    scope.launch {
        reload(
            loadSource = loadSource,
            logger = logger,
            loading = loading,
            refreshing = refreshing,
            pageIndex = pageIndex,
            total = total,
            showMoreHint = showMoreHint,
            book = book,
            billType = billType,
            dateType = dateType,
            startDate = startDate,
            endDate = endDate,
            account = account,
            accountId = accountId,
            type = type,
            tagIds = tagIds,
            categories = categories,
            customDate = customDate,
            list = list,
            statSummary = statSummary,
            statSummaryRefreshKey = statSummaryRefreshKey,
            payTypeAccounts = payTypeAccounts,
            payTypeInfoList = payTypeInfoList,
            shouldReload = shouldReload,
            headTypes = headTypes,
            viewport = "normal"
        )
    }
}

/**
 * Runs as the body of a DisposableEffect. It subscribes one listener to "investment-reload" and
 * one to "investment-account", both holding the same page state and the same reloadEventTimeState.
 * It returns the effect's dispose result, built from both unsubscribe handles and the ref* states,
 * so the listeners' lifetime follows the effect's.
 */
internal fun DisposableEffectScope.InvestmentPageContentLambda183Lambda182(
    reloadEventTimeState: MutableState<InvestmentEventTimeState>,
    scope: CoroutineScope,
    loadSource: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    showMoreHint: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    type: MutableState<String>,
    tagIds: MutableState<List<InvestmentPerson>>,
    categories: MutableState<List<InvestmentPerson>>,
    customDate: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    statSummary: MutableState<InvestmentStatSummaryData>,
    statSummaryRefreshKey: MutableIntState,
    payTypeAccounts: MutableState<List<String>>,
    payTypeInfoList: MutableState<List<InvestmentPayTypeOption>>,
    shouldReload: MutableState<Boolean>,
    headTypes: MutableState<List<InvestmentFilterSelectedTagItem>>,
    accountName: MutableState<String>,
    itemName: MutableState<String>,
    refBook: MutableState<InvestmentBook>,
    refDateType: MutableState<String>,
    refStartDate: MutableState<String>,
    refEndDate: MutableState<String>,
    refAccountId: State<Long>
): DisposableEffectResult {
    // The reload listener hands every payload to InvestmentPageContentLambda183Lambda182Lambda179,
    // where the duplicate check and the reload handling happen.
    val reloadOff =
        EventUtil.on("investment-reload") { rawPayload ->
            InvestmentPageContentLambda183Lambda182Lambda179(
                reloadEventTimeState = reloadEventTimeState,
                scope = scope,
                loadSource = loadSource,
                logger = logger,
                loading = loading,
                refreshing = refreshing,
                pageIndex = pageIndex,
                total = total,
                showMoreHint = showMoreHint,
                book = book,
                billType = billType,
                dateType = dateType,
                startDate = startDate,
                endDate = endDate,
                account = account,
                accountId = accountId,
                type = type,
                tagIds = tagIds,
                categories = categories,
                customDate = customDate,
                list = list,
                statSummary = statSummary,
                statSummaryRefreshKey = statSummaryRefreshKey,
                payTypeAccounts = payTypeAccounts,
                payTypeInfoList = payTypeInfoList,
                shouldReload = shouldReload,
                headTypes = headTypes,
                accountName = accountName,
                itemName = itemName,
                rawPayload = rawPayload
            )
        }
    // The account listener forwards its payload with the same set of states to
    // InvestmentPageContentLambda183Lambda182Lambda180.
    val accountOff =
        EventUtil.on("investment-account") { rawPayload ->
            InvestmentPageContentLambda183Lambda182Lambda180(
                reloadEventTimeState = reloadEventTimeState,
                scope = scope,
                loadSource = loadSource,
                logger = logger,
                loading = loading,
                refreshing = refreshing,
                pageIndex = pageIndex,
                total = total,
                showMoreHint = showMoreHint,
                book = book,
                billType = billType,
                dateType = dateType,
                startDate = startDate,
                endDate = endDate,
                account = account,
                accountId = accountId,
                type = type,
                tagIds = tagIds,
                categories = categories,
                customDate = customDate,
                list = list,
                statSummary = statSummary,
                statSummaryRefreshKey = statSummaryRefreshKey,
                payTypeAccounts = payTypeAccounts,
                payTypeInfoList = payTypeInfoList,
                shouldReload = shouldReload,
                headTypes = headTypes,
                accountName = accountName,
                itemName = itemName,
                rawPayload = rawPayload
            )
        }
    // Both unsubscribe handles go to the dispose result, along with the scope and the ref states
    // for book, date type, start and end date, and account id, which it uses when the effect
    // leaves composition.
    return InvestmentPageContentLambda183Lambda182OnDispose(
        reloadOff = reloadOff,
        accountOff = accountOff,
        scope = scope,
        refBook = refBook,
        refDateType = refDateType,
        refStartDate = refStartDate,
        refEndDate = refEndDate,
        refAccountId = refAccountId
    )
}

/**
 * Body of the "investment-reload" listener: a duplicate-event check followed by the reload
 * handler, with every state passed through unchanged.
 */
internal fun InvestmentPageContentLambda183Lambda182Lambda179(
    reloadEventTimeState: MutableState<InvestmentEventTimeState>,
    scope: CoroutineScope,
    loadSource: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    showMoreHint: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    accountId: MutableState<Long>,
    type: MutableState<String>,
    tagIds: MutableState<List<InvestmentPerson>>,
    categories: MutableState<List<InvestmentPerson>>,
    customDate: MutableState<List<String>>,
    list: MutableState<List<InvestmentListItem>>,
    statSummary: MutableState<InvestmentStatSummaryData>,
    statSummaryRefreshKey: MutableIntState,
    payTypeAccounts: MutableState<List<String>>,
    payTypeInfoList: MutableState<List<InvestmentPayTypeOption>>,
    shouldReload: MutableState<Boolean>,
    headTypes: MutableState<List<InvestmentFilterSelectedTagItem>>,
    accountName: MutableState<String>,
    itemName: MutableState<String>,
    rawPayload: Any?
) {
    // The check runs with the shared reloadEventTimeState and the key "reload". When it reports a
    // duplicate, the payload is dropped before any state is read or changed.
    if (InvestmentPageContentShouldSkipDuplicatedEvent(reloadEventTimeState, "reload")) return
    InvestmentPageContentHandleReloadEvent(
        scope = scope,
        loadSource = loadSource,
        logger = logger,
        loading = loading,
        refreshing = refreshing,
        pageIndex = pageIndex,
        total = total,
        showMoreHint = showMoreHint,
        book = book,
        billType = billType,
        dateType = dateType,
        startDate = startDate,
        endDate = endDate,
        account = account,
        accountId = accountId,
        type = type,
        tagIds = tagIds,
        categories = categories,
        customDate = customDate,
        list = list,
        statSummary = statSummary,
        statSummaryRefreshKey = statSummaryRefreshKey,
        payTypeAccounts = payTypeAccounts,
        payTypeInfoList = payTypeInfoList,
        shouldReload = shouldReload,
        headTypes = headTypes,
        accountName = accountName,
        itemName = itemName,
        rawPayload = rawPayload
    )
}

// Callback for account events; an event already handled under the same key is skipped
internal fun InvestmentPageContentAccountEventCallback(
    lastEventState: MutableState<InvestmentEventTimeState>,
    coroutineScope: CoroutineScope,
    dataSource: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    currentPageState: MutableIntState,
    pageSizeState: MutableIntState,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<Boolean?>,
    multiSelectState: MutableState<Boolean>,
    selectedCountState: MutableState<Int>,
    totalCountState: MutableState<Int>,
    allSelectedState: MutableState<Boolean>,
    actionResultState: MutableState<ActionResult?>,
    selectedIdsState: MutableState<List<Int>>,
    rowMenuExpandedIdState: MutableState<Int?>,
    returnStateKeyState: MutableState<String?>,
    filterRestoredState: MutableState<Boolean>,
    searchToolbarVisibleState: MutableState<Boolean>,
    dateKeyState: MutableIntState,
    dateLabelState: MutableState<String>,
    customStartState: MutableState<String>,
    customEndState: MutableState<String>,
    paymentStartState: MutableState<String>,
    recordStartState: MutableState<String>,
    pickerDateState: MutableState<String>
) = { event: Any ->
    if (!shouldSkipDuplicatedEvent(lastEventState, "account")) {
        // The handler runs only when shouldSkipDuplicatedEvent returns false for the "account"
        // key, and it receives the raw event as its last argument. The lambda ends with an
        // explicit Unit, so both branches give the same return type no matter what
        // handleAccountEvent returns.
        handleAccountEvent(
            coroutineScope,
            dataSource,
            logger,
            bookState,
            accountState,
            currentPageState,
            pageSizeState,
            searchTextState,
            minAmountTextState,
            maxAmountTextState,
            sortAscendingState,
            multiSelectState,
            selectedCountState,
            totalCountState,
            allSelectedState,
            actionResultState,
            selectedIdsState,
            rowMenuExpandedIdState,
            returnStateKeyState,
            filterRestoredState,
            searchToolbarVisibleState,
            dateKeyState,
            dateLabelState,
            customStartState,
            customEndState,
            paymentStartState,
            recordStartState,
            pickerDateState,
            event
        )
    }
    Unit
}

/**
 * Clears everything saved for the current view and then asks for the list to be located again. It
 * removes the saved return state under returnStateKey and the saved filter entry for the current
 * book and account, then clears the search, amount and sort states. requestInitialLocate is called
 * last.
 */
internal fun resetAllFilters(
    returnStateKey: String,
    requestInitialLocate: () -> Unit,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<String>
) {
    // Removing the return state before requestInitialLocate runs means that entry no longer exists
    // during the locate.
    PageReturnStateStore.remove(returnStateKey)
    // The filter entry to remove is keyed by currentFilterScopeKey computed from the current book
    // and account states. Entries stored under other keys stay in place.
    InvestmentFilterStateStore.remove(currentFilterScopeKey(bookState, accountState))
    // The search text, both amount bounds and the sort state are cleared together here, before
    // requestInitialLocate runs.
    clearCallbacks(searchTextState, minAmountTextState, maxAmountTextState, sortAscendingState)
    requestInitialLocate()
}

/**
 * Refresh button handler. While a refresh is in progress it only sets refreshIcon to false and
 * returns, so a second refresh never starts on top of the first. Otherwise it sets the icon flag
 * and launches refreshInvestmentPage with the full filter and selection state.
 */
internal fun handleRefreshClick(
    coroutineScope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    refreshIcon: MutableState<Boolean>,
    dataSource: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    currentPageState: MutableIntState,
    pageSizeState: MutableIntState,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<Boolean?>,
    totalCountState: MutableState<Int>,
    multiSelectState: MutableState<Boolean>,
    selectedIdsState: MutableState<List<Int>>,
    selectedCountState: MutableState<Int>,
    allSelectedState: MutableState<Boolean>,
    actionResultState: MutableState<ActionResult?>,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    rowMenuExpandedIdState: MutableState<Int?>,
    returnStateKeyState: MutableState<String?>,
    dateKeyState: MutableIntState,
    filterRestoredState: MutableState<Boolean>,
    searchToolbarVisibleState: MutableState<Boolean>,
    customStartState: MutableState<String>,
    customEndState: MutableState<String>
) {
    // isRefreshing is only read here, never set. The launched refreshInvestmentPage receives the
    // same holder.
    if (isRefreshing.value) {
        refreshIcon.value = false
        return
    }
    // The icon flag is set before the coroutine is launched, so it changes before any refresh work
    // begins.
    refreshIcon.value = true
    coroutineScope.launch {
        refreshInvestmentPage(
            dataSource,
            logger,
            isRefreshing,
            refreshIcon,
            currentPageState,
            pageSizeState,
            searchTextState,
            minAmountTextState,
            maxAmountTextState,
            sortAscendingState,
            totalCountState,
            multiSelectState,
            selectedIdsState,
            selectedCountState,
            allSelectedState,
            actionResultState,
            bookState,
            accountState,
            rowMenuExpandedIdState,
            returnStateKeyState,
            dateKeyState,
            filterRestoredState,
            searchToolbarVisibleState,
            customStartState,
            customEndState
        )
    }
}

/**
 * Switches the date label between the two values and reloads with the new one. The label is
 * written before the launch, so reloadDateLabel reads the switched value through dateLabelState.
 */
internal fun onDateLabelClick(
    coroutineScope: CoroutineScope,
    dateLabelState: MutableState<String>,
    dataSource: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    currentPageState: MutableIntState,
    pageSizeState: MutableIntState,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<Boolean?>,
    totalCountState: MutableState<Int>,
    multiSelectState: MutableState<Boolean>,
    selectedIdsState: MutableState<List<Int>>,
    selectedCountState: MutableState<Int>,
    allSelectedState: MutableState<Boolean>,
    actionResultState: MutableState<ActionResult?>,
    rowMenuExpandedIdState: MutableState<Int?>,
    returnStateKeyState: MutableState<String?>,
    filterRestoredState: MutableState<Boolean>,
    dateKeyState: MutableIntState,
    searchToolbarVisibleState: MutableState<Boolean>,
    customStartState: MutableState<String>,
    customEndState: MutableState<String>,
    paymentStartState: MutableState<String>
) {
    // "记账日期" becomes "收付款日期". Every other value, including an empty string, becomes "记账日期", so
    // repeated taps alternate between the two.
    dateLabelState.value = if (dateLabelState.value == "记账日期") "收付款日期" else "记账日期"
    coroutineScope.launch {
        reloadDateLabel(
            dataSource,
            logger,
            bookState,
            accountState,
            currentPageState,
            pageSizeState,
            searchTextState,
            minAmountTextState,
            maxAmountTextState,
            dateLabelState,
            sortAscendingState,
            totalCountState,
            multiSelectState,
            selectedIdsState,
            selectedCountState,
            allSelectedState,
            actionResultState,
            rowMenuExpandedIdState,
            returnStateKeyState,
            filterRestoredState,
            dateKeyState,
            searchToolbarVisibleState,
            customStartState,
            customEndState,
            paymentStartState
        )
    }
}

/**
 * Opens the date picker for the "收付款" date: it forwards every state to openDatePicker with
 * paymentStartState as the start value and true as the last argument.
 */
internal fun handleOpenPaymentDatePicker(
    datePickerController: DatePickerController,
    pickerDateState: MutableState<String>,
    paymentStartState: MutableState<String>,
    coroutineScope: CoroutineScope,
    dateLabelState: MutableState<String>,
    dataSource: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    pickerDateKeyState: MutableState<String>,
    pickerDateLabelState: MutableState<String>,
    currentPageState: MutableIntState,
    pageSizeState: MutableIntState,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<Boolean?>,
    totalCountState: MutableState<Int>,
    multiSelectState: MutableState<Boolean>,
    selectedCountState: MutableState<Int>,
    allSelectedState: MutableState<Boolean>,
    actionResultState: MutableState<ActionResult?>,
    dateKeyState: MutableIntState,
    selectedIdsState: MutableState<List<Int>>,
    rowMenuExpandedIdState: MutableState<Int?>,
    returnStateKeyState: MutableState<String?>,
    filterRestoredState: MutableState<Boolean>
) {
    // This call and the one in handleOpenRecordDatePicker differ only in the start-date state
    // passed third (paymentStartState here) and in the final boolean, true here.
    openDatePicker(
        datePickerController,
        pickerDateState,
        paymentStartState,
        coroutineScope,
        dateLabelState,
        dataSource,
        logger,
        pickerDateKeyState,
        pickerDateLabelState,
        currentPageState,
        pageSizeState,
        bookState,
        accountState,
        searchTextState,
        minAmountTextState,
        maxAmountTextState,
        sortAscendingState,
        totalCountState,
        multiSelectState,
        selectedCountState,
        allSelectedState,
        actionResultState,
        dateKeyState,
        selectedIdsState,
        rowMenuExpandedIdState,
        returnStateKeyState,
        filterRestoredState,
        true
    )
}

/**
 * Opens the date picker for the "记账" date: it forwards every state to openDatePicker with
 * recordStartState as the start value and false as the last argument.
 */
internal fun handleOpenRecordDatePicker(
    datePickerController: DatePickerController,
    pickerDateState: MutableState<String>,
    recordStartState: MutableState<String>,
    coroutineScope: CoroutineScope,
    dateLabelState: MutableState<String>,
    dataSource: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    pickerDateKeyState: MutableState<String>,
    pickerDateLabelState: MutableState<String>,
    currentPageState: MutableIntState,
    pageSizeState: MutableIntState,
    bookState: MutableState<InvestmentBook>,
    accountState: MutableState<InvestmentAccount>,
    searchTextState: MutableState<String>,
    minAmountTextState: MutableState<String>,
    maxAmountTextState: MutableState<String>,
    sortAscendingState: MutableState<Boolean?>,
    totalCountState: MutableState<Int>,
    multiSelectState: MutableState<Boolean>,
    selectedCountState: MutableState<Int>,
    allSelectedState: MutableState<Boolean>,
    actionResultState: MutableState<ActionResult?>,
    dateKeyState: MutableIntState,
    selectedIdsState: MutableState<List<Int>>,
    rowMenuExpandedIdState: MutableState<Int?>,
    returnStateKeyState: MutableState<String?>,
    filterRestoredState: MutableState<Boolean>
) {
    // Same call as the payment variant except that recordStartState is passed third and the final
    // boolean is false.
    openDatePicker(
        datePickerController,
        pickerDateState,
        recordStartState,
        coroutineScope,
        dateLabelState,
        dataSource,
        logger,
        pickerDateKeyState,
        pickerDateLabelState,
        currentPageState,
        pageSizeState,
        bookState,
        accountState,
        searchTextState,
        minAmountTextState,
        maxAmountTextState,
        sortAscendingState,
        totalCountState,
        multiSelectState,
        selectedCountState,
        allSelectedState,
        actionResultState,
        dateKeyState,
        selectedIdsState,
        rowMenuExpandedIdState,
        returnStateKeyState,
        filterRestoredState,
        false
    )
}
