package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val payload = rawPayload.asMap()
    // Without a map there is no id to compare and no fields to merge. The page is still reloaded
    // with the current filters.
    if (payload == null) {
        scope.launch {
            InvestmentPageContentReload(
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
    val payloadId = payload["id"].asLong()
    val currentId = account.value.id
    // A payload id of 0 or a current account id of 0 or less counts as a match, so the update
    // applies. An event is dropped only when both ids are set and they differ.
    if (payloadId != 0L && currentId > 0 && payloadId != currentId) {
        return // 非当前资金账户，不处理
    }
    val itemNameRaw = payload["itemName"].asString()
    val balance = payload["balance"].asDouble()
    // When the payload has no balanceStr, the formatted numeric balance is used instead.
    val formatted = payload["balanceStr"].asString(balance.formatAmount())
    val current = account.value
    // The copy is built from the account read just above. A blank itemName keeps both name and
    // itemName as they were.
    account.value =
        current.copy(
            name = if (itemNameRaw.isNullOrBlank()) current.name else itemNameRaw,
            itemName = if (itemNameRaw.isNullOrBlank()) current.itemName else itemNameRaw,
            balance = if (balance == 0.0 && formatted.isNullOrBlank()) current.balance else balance,
            balanceStr = if (balance == 0.0 && formatted.isNullOrBlank()) current.balanceStr else formatted
        )
    // Normalising happens after the merge so the selector sees the merged fields. The pay-type
    // sync and the nav title then read the normalised account. These steps must come before the
    // reload is launched, because the reload reads account and accountId.
    account.value = InvestmentPageContentNormalizeAccountForSelector(accountId, account.value)
    InvestmentPageContentSyncSelectedPayTypeAccountId(account, accountId, payTypeInfoList)
    InvestmentPageContentUpdateNavTitle(account, accountName, itemName)
    // The reload runs in a coroutine, so this function returns before loading has finished.
    scope.launch {
        InvestmentPageContentReload(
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
 * Inside one disposable effect, this subscribes to both "investment-reload" and
 * "investment-account". Each listener gets the same set of page states plus the raw event payload.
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
    // Both handles returned by EventUtil.on go to the dispose result, along with the ref states
    // and the scope. They must be captured here, or the listeners cannot be reached when the
    // effect leaves.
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
    // A reload event that counts as a duplicate under the "reload" key returns before any state is
    // touched or any reload is launched.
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
