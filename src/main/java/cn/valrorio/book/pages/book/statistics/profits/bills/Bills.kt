/*
 * Shows one member's sold bills in a paged list, with a filter header and a statistics block above
 * them, for the book and member named in the route parameters. The page keeps its state in many
 * MutableState holders. The launched init fills them from the route, and loadBills and the
 * paged-list callbacks update them. On disposal the states are gathered into a
 * ProfitsBillsPageStateCache and stored under the book#userId scene key. The next visit for the
 * same book and member reads that entry back as its starting state. Each network call posts the
 * same member-scoped request body, built by memberSoldRequest, to one of two sold endpoints.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.book.services.toSoldBillListResult
import cn.valrorio.book.services.toSoldData
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldData
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Rows per request; it also decides when a short page counts as the last one and sets the floor
 * for the reported total.
 */
private const val PAGE_SIZE = 20

private val logger = Logger("ProfitsBillsPage")

/**
 * 成员已售页面：a member's 已售 list as the member's phone shows it (the sold bills and their statistics read as that
 * member), opened from the statistics' 利润 panel with the panel's book, date type and range.
 */
@Composable
fun BookStatisticsProfitsBillsBillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Only passes its arguments through, so the public entry keeps default values while the
    // content takes every argument explicitly.
    ProfitsBillsPageContent(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Holds all page state as remembered holders that are handed by reference to top-level functions,
 * so those functions write straight into what the UI reads.
 */
@Composable
private fun ProfitsBillsPageContent(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The back and navigate callbacks are read through updated state, so effects and lambdas
    // created once still call the newest callbacks after a recomposition.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // Drops null-valued entries so the rest of the page can treat the map as Map<String, Any>;
    // valid is always true here.
    val initialRouteResult = remember(params) {
        RouteParamResult(valid = true, params = params.entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap())
    }
    val initialPayload = remember(initialRouteResult) { initialRouteResult.params.toRoutePayload() }
    val initialBookId = remember(initialRouteResult) { initialRouteResult.params["bookId"].asLong() }
    // A return to this page restores what it showed (ProfitsBillsPageInit reuses it when the filter is the same).
    val snapshot = remember(initialRouteResult) {
        // The cache key uses only bookId and userId (for example bookId 7 and userId 42 give
        // "7#42"), so a changed display name still finds the same snapshot.
        profitsBillsPageStateCache[buildProfitsBillsFilterSceneKey(initialBookId, MemberTarget(initialPayload.userId, initialPayload.displayName))]
    }
    // These holders are remembered without keys, so the snapshot or the defaults seed them only on
    // first composition; later route changes reach them only through the init effect.
    val currentBookId = remember { mutableStateOf(snapshot?.bookId ?: 0L) }
    val memberRole = remember { mutableStateOf(snapshot?.memberRole ?: "成员") }
    val memberTarget = remember { mutableStateOf(snapshot?.memberTarget ?: MemberTarget()) }
    // Starts blank, and the snapshot persist step skips a blank key, so nothing is cached until a
    // key has been set.
    val filterSceneKey = remember { mutableStateOf("") }
    val pageTitle = remember { mutableStateOf(snapshot?.pageTitle ?: "成员已售页面") }
    val filterParams = remember { mutableStateOf(snapshot?.filterParams ?: createDefaultSoldParams()) }
    // While false, the filter header is hidden and every paged request returns an empty last page.
    val routeReady = remember { mutableStateOf(false) }
    val initialLoaded = remember { mutableStateOf(snapshot?.initialLoaded ?: false) }
    val lastPage = remember { mutableStateOf(snapshot?.lastPage ?: false) }
    // The three busy flags never come from the snapshot, so a restored page starts idle.
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val condition = remember { mutableStateOf(snapshot?.condition ?: defaultSoldFilterCondition()) }
    val pageNum = remember { mutableIntStateOf(snapshot?.pageNum ?: 1) }
    val billList = remember { mutableStateOf(snapshot?.billList ?: emptyList()) }
    val billData = remember { mutableStateOf(snapshot?.billData ?: SoldData()) }
    // A restored page reuses the cached data source itself, so its already loaded pages come back;
    // items are keyed by billId.
    val smoothList = remember { snapshot?.smoothList ?: SmoothPagedListDataSource<Bill>(PAGE_SIZE, false, true) { it.billId } }
    // The scroll position is not in the snapshot, so a restored list starts at its own initial
    // position.
    val listState = rememberLazyListState()
    // A non-null config shows the two-date picker overlay further down, and setting it back to
    // null hides it.
    var datePickerConfig by remember { mutableStateOf<DatePickerBothConfig?>(null) }
    val labelController = remember { LabelPickerController() }

    // Keyed on the route result, so new params rerun resource preloading and init with the same
    // state holders.
    LaunchedEffect(initialRouteResult) {
        preloadProfitsBillsResources(context)
        profitsBillsPageInit(
            initialRouteResult, initialPayload, initialBookId, latestOnBack, currentBookId, memberRole, memberTarget,
            filterSceneKey, pageTitle, filterParams, routeReady, initialLoaded, lastPage, smoothList, loading, refreshing,
            loadingMore, condition, pageNum, billList, billData
        )
    }

    // Rebuilt on every recomposition; the updated-state wrapper lets the disposal code read the
    // values as they were at the last composition instead of at the first one.
    val latestPageState = rememberUpdatedState(
        ProfitsBillsPageStateCache(
            pageTitle = pageTitle.value,
            bookId = currentBookId.value,
            memberRole = memberRole.value,
            memberTarget = memberTarget.value,
            filterParams = filterParams.value,
            condition = condition.value,
            billData = billData.value,
            billList = billList.value,
            pageNum = pageNum.intValue,
            lastPage = lastPage.value,
            initialLoaded = initialLoaded.value,
            smoothList = smoothList
        )
    )
    // Keyed on Unit, so the shake subscription lives exactly as long as the page; the disposable
    // gets the subscription and the states the snapshot step needs.
    DisposableEffect(Unit) {
        // A shake on return (the app's 回到顶部) scrolls the list up.
        val returnShakeSubscription = EventUtil.on("minishop-returnShake") { scope.launch { scrollListToTop(listState) } }
        PersistPageSnapshotDisposable(returnShakeSubscription, listState, routeReady, filterSceneKey, latestPageState)
    }
    // System back takes the same path as the nav bar's back button.
    BackHandler { exitPage(filterSceneKey, latestOnBack) }

    // Launched in the composition's scope, so a reload still in flight is cancelled when the page
    // leaves; pull-to-refresh and the filter header both call it.
    fun reload() {
        scope.launch {
            reloadProfitsBills(
                filterParams, smoothList, memberTarget, currentBookId, loading, refreshing, loadingMore, condition, pageNum,
                lastPage, billList, billData, initialLoaded
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(title = pageTitle.value, onBackClick = { exitPage(filterSceneKey, latestOnBack) })
            // The refresh indicator follows the refreshing state, which loadBills clears in every
            // outcome.
            Refresher(refreshing = refreshing.value, onRefresh = ::reload, modifier = Modifier.fillMaxSize()) {
                SmoothPagedList(
                    dataSource = smoothList,
                    requestPage = RequestSmoothPageFunction(routeReady, currentBookId, filterParams, memberTarget),
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    onPageLoaded = SmoothPageLoadedHandler(smoothList, condition, pageNum, lastPage, billList),
                    headerContent = {
                        item {
                            // The filter is only built once the route has been read, so it never
                            // shows the default parameters for an unknown book.
                            if (routeReady.value) {
                                // A filter edit updates the page's parameters and a separate copy
                                // in the per-scene filter cache; reloading is left to
                                // onReloadNeeded.
                                SoldFilter(
                                    bookId = currentBookId.value,
                                    soldParams = filterParams.value,
                                    condition = condition.value,
                                    onParamsChange = { changed ->
                                        filterParams.value = changed
                                        profitsBillsFilterParamsCache[filterSceneKey.value] = changed.deepCopyForProfitsBills()
                                    },
                                    onReloadNeeded = ::reload,
                                    onNavigate = { route, routeParams -> latestOnNavigate.value(route, routeParams) },
                                    onShowDatePickerBoth = { datePickerConfig = it },
                                    onShowLabelPicker = { labelController.open(it) }
                                )
                            }
                            // The statistics block is always shown, even before the route is
                            // ready, using whatever billData holds at that moment.
                            SoldStat(
                                bookId = currentBookId.value,
                                status = "成员",
                                memberRole = memberRole.value,
                                loading = loading.value,
                                billData = billData.value
                            )
                        }
                    },
                    footerContent = { item { Spacer(modifier = Modifier.height(100.dp)) } }
                ) { _, bill ->
                    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
                        // Each row is drawn with the 已售 status and the member's role; tapping it
                        // opens the vehicle details through the latest navigate callback.
                        CashbookStatisticsBillItem(
                            item = bill,
                            status = "已售",
                            memberRole = memberRole.value,
                            modifier = Modifier.fillMaxWidth(),
                            onTap = { openStatisticsVehicleDetails(bill) { route, data -> latestOnNavigate.value(route, data) } }
                        )
                        // A hairline divider under each white row separates bills on the grey page
                        // background.
                        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
                    }
                }
            }
        }

        // The picker is cleared before the config's own callback runs, so a callback that sets a
        // new config is not overwritten.
        datePickerConfig?.let { config ->
            DatePickerBoth(
                tip = "",
                dateTypeOptions = config.dateTypeOptions,
                dateTypeConfigList = config.dateTypeConfigList,
                dateType = config.dateType,
                startYear = config.startYear,
                endYear = config.endYear,
                initialStartDate = config.initialStartDate,
                initialEndDate = config.initialEndDate,
                initialActiveDateField = config.initialActiveDateField,
                supportAvoidance = config.supportAvoidance,
                onConfirm = { result ->
                    datePickerConfig = null
                    config.onConfirm(result)
                },
                onHide = {
                    datePickerConfig = null
                    config.onHide()
                }
            )
        }
        // The label picker is always composed and shows only when the controller is opened by the
        // filter.
        LabelPicker(labelController)
    }
}

/**
 * ISO form from LocalDate, for example 2024-03-05.
 */
internal fun todayString(): String = LocalDate.now().toString()

/**
 * Role, date type and the two dates fall back to the payload's own defaults when absent; userId,
 * title and name use the converters' plain forms.
 */
private fun Map<String, Any>.toRoutePayload(): ProfitsBillsRoutePayload {
    val default = ProfitsBillsRoutePayload()
    return ProfitsBillsRoutePayload(
        userId = this["userId"].asLong(),
        title = this["title"].asString(),
        name = this["name"].asString(),
        role = this["role"].asString(default.role),
        dateType = this["dateType"].asString(default.dateType),
        startDate = this["startDate"].asString(default.startDate),
        endDate = this["endDate"].asString(default.endDate)
    )
}

/** One scene per book and member: each member's sold page keeps its own filter and results. */
internal fun buildProfitsBillsFilterSceneKey(bookId: Long, target: MemberTarget): String = "$bookId#${target.userId}"

/** A copy whose lists are its own, so a later edit of the page's filter leaves the kept one as it was. */
internal fun SoldFilterParams.deepCopyForProfitsBills(): SoldFilterParams = copy(
    carports = carports.toList(),
    getcarChannels = getcarChannels.toList(),
    customerSources = customerSources.toList(),
    payAccounts = payAccounts.toList(),
    items = items.toList(),
    brandInfo = brandInfo.copy(),
    getcarPerson = getcarPerson.copy(),
    getcarPersons = getcarPersons.map { it.copy() },
    salePerson = salePerson.copy(),
    salePersons = salePersons.map { it.copy() },
    churus = churus.toList(),
    reports = reports.toList(),
    carLabels = carLabels.toList(),
    filters = filters.toList(),
    loan = loan.toList(),
    links = links.map { it.copy() },
    kaipiaos = kaipiaos.toList(),
    hechePersons = hechePersons.map { it.copy() }
)

/** Leaves the page; the member's filter (kept under its scene key) stays for the next visit while the statistics page is open. */
internal fun exitPage(filterSceneKey: MutableState<String>, latestOnBack: State<() -> Unit>) {
    // Only the latest back callback is invoked, so the cached filter and snapshot are left as they
    // are.
    latestOnBack.value.invoke()
}

/**
 * A page of the member's sold bills (bill/get/sold, sent as the member: userId) with the statistics of all of them
 * (bill/get/sold/data). The first page replaces the list; a refresh keeps its indicator until it ends.
 */
internal suspend fun loadBills(
    smoothList: SmoothPagedListDataSource<Bill>,
    filterParams: MutableState<SoldFilterParams>,
    memberTarget: MutableState<MemberTarget>,
    currentBookId: MutableState<Long>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<SoldCondition>,
    pageNum: MutableIntState,
    lastPage: MutableState<Boolean>,
    billList: MutableState<List<Bill>>,
    billData: MutableState<SoldData>,
    initialLoaded: MutableState<Boolean>,
    pageNumValue: Int,
    isRefresh: Boolean,
    targetFilterParams: SoldFilterParams,
    targetMemberValue: MemberTarget = memberTarget.value,
    targetBookIdValue: Long = currentBookId.value
) {
    // Only one load runs at a time; a refresh that is turned away still clears its indicator so
    // the spinner does not hang.
    if (loading.value || loadingMore.value) {
        if (isRefresh) refreshing.value = false
        return
    }
    loading.value = true
    // The refresh spinner is shown only for pull-to-refresh; filter reloads just set loading.
    refreshing.value = isRefresh
    try {
        // The data source is prepared for a new first page before any request goes out.
        smoothList.beginFirstPage()
        // The target filter is applied before the requests, so the header shows it even if loading
        // then fails.
        filterParams.value = targetFilterParams
        // The page is requested first and the statistics after it, one IO switch each; if either
        // throws, the catch clears both list and statistics.
        val page = withContext(Dispatchers.IO) { requestMemberSoldPage(targetBookIdValue, targetMemberValue, targetFilterParams, pageNumValue) }
        billData.value = withContext(Dispatchers.IO) { requestMemberSoldData(targetBookIdValue, targetMemberValue, targetFilterParams) }
        // These states change only after both requests have returned, so the UI never mixes a new
        // list with old statistics.
        condition.value = page.second
        billList.value = page.first.items
        pageNum.intValue = pageNumValue
        lastPage.value = page.first.lastPage
        smoothList.initialize(page.first)
    } catch (e: Exception) {
        // On failure the list, data source and statistics are emptied and lastPage is set to
        // false, so no stale results from another filter remain.
        logger.error("[ProfitsBillsPage] loadBills error", e.message)
        billList.value = emptyList()
        smoothList.restoreCached(emptyList())
        billData.value = SoldData()
        lastPage.value = false
    } finally {
        // The finally block clears every busy flag and marks the page as loaded, even after an
        // error.
        loading.value = false
        refreshing.value = false
        loadingMore.value = false
        initialLoaded.value = true
    }
}

/**
 * Reads the states' values when called, so the next page always uses the current book, member and
 * filter.
 */
internal suspend fun ProfitsBillsPageContent_requestSmoothPage(
    routeReady: MutableState<Boolean>,
    currentBookId: MutableState<Long>,
    filterParams: MutableState<SoldFilterParams>,
    memberTarget: MutableState<MemberTarget>,
    pageNum: Int
): SmoothPagedListPage<Bill> {
    // Before the route is read, an empty last page stops further requests without reaching the
    // network.
    if (!routeReady.value) return SmoothPagedListPage(emptyList(), lastPage = true)
    // Only the page is returned; the condition travels in the page's payload and is picked up by
    // the loaded handler.
    return withContext(Dispatchers.IO) { requestMemberSoldPage(currentBookId.value, memberTarget.value, filterParams.value, pageNum) }.first
}

internal fun ProfitsBillsPageContent_onSmoothPageLoaded(
    smoothList: SmoothPagedListDataSource<Bill>,
    condition: MutableState<SoldCondition>,
    pageNum: MutableIntState,
    lastPage: MutableState<Boolean>,
    billList: MutableState<List<Bill>>,
    index: Int,
    page: SmoothPagedListPage<Bill>
) {
    // The bill list mirrors everything the data source has loaded so far, not just the newest
    // page.
    billList.value = smoothList.loadedItems()
    // Never lowers the page number: with pageNum 3, a reloaded index 2 leaves it at 3.
    pageNum.intValue = maxOf(pageNum.intValue, index)
    // The condition is replaced only when the payload is a SoldCondition; otherwise the previous
    // one stays.
    lastPage.value = page.lastPage
    (page.payload as? SoldCondition)?.let { condition.value = it }
}

/** Keeps the page's state for the return trip once its route was read (the list's place is not kept). */
@Suppress("UNCHECKED_CAST")
internal fun ProfitsBillsPageContent_persistPageSnapshot(
    listState: LazyListState,
    routeReadyDelegate: MutableState<*>,
    filterSceneKeyDelegate: MutableState<*>,
    latestPageStateDelegate: State<*>
) {
    // Quits if the key holder does not hold a String.
    val sceneKey = filterSceneKeyDelegate.value as? String ?: return
    // Skips saving before the route is read or while the key is blank, so an unready page never
    // overwrites a good snapshot.
    if (routeReadyDelegate.value != true || sceneKey.isBlank()) return
    // The state holder is untyped here, so it is cast back and the step quits on a mismatch.
    val state = latestPageStateDelegate.value as? ProfitsBillsPageStateCache ?: return
    profitsBillsPageStateCache[sceneKey] = state
    // The filter is stored as its own deep copy, separate from the snapshot's reference.
    profitsBillsFilterParamsCache[sceneKey] = state.filterParams.deepCopyForProfitsBills()
}

private suspend fun requestMemberSoldPage(
    bookId: Long,
    member: MemberTarget,
    params: SoldFilterParams,
    pageIndex: Int
): Pair<SmoothPagedListPage<Bill>, SoldCondition> {
    // The same request body serves both endpoints; only the page index differs.
    val response = httpManager.post<Map<String, Any?>>("bill/get/sold", memberSoldRequest(bookId, member, params, pageIndex))
    // A non-200 code gives an empty last page and the default condition instead of throwing, so
    // loadBills takes its normal path with an empty list.
    if (response.responseCode() != 200) return SmoothPagedListPage<Bill>(emptyList(), lastPage = true) to defaultSoldFilterCondition()
    // A missing data map is treated as empty before parsing.
    val result = toSoldBillListResult(response["data"].asMap().orEmpty(), pageIndex, PAGE_SIZE)
    val page = SmoothPagedListPage(
        items = result.list,
        total = result.total.coerceAtLeast((pageIndex - 1) * PAGE_SIZE + result.list.size),
        totalPage = result.totalPage,
        pageSize = PAGE_SIZE,
        lastPage = result.lastPage || result.list.size < PAGE_SIZE,
        payload = result.condition
    )
    return page to result.condition
}

private suspend fun requestMemberSoldData(bookId: Long, member: MemberTarget, params: SoldFilterParams): SoldData {
    // The statistics are always asked for page 1. The response code is not checked, and a missing
    // data map gives an empty SoldData.
    val response = httpManager.post<Map<String, Any?>>("bill/get/sold/data?", memberSoldRequest(bookId, member, params, 1))
    return response["data"].asMap()?.let { toSoldData(it) } ?: SoldData()
}

/** The 已售 list's request (BookSoldBillService's) as the member sends it: their userId, the page's book and filter. */
private fun memberSoldRequest(bookId: Long, member: MemberTarget, params: SoldFilterParams, pageIndex: Int): Map<String, Any?> = mapOf(
    "userId" to member.userId,
    "userName" to member.name,
    "bookId" to bookId,
    "brand" to params.brand,
    "brandInfo" to mapOf(
        "brand" to params.brandInfo.brand, "carBrandId" to params.brandInfo.carBrandId,
        "series" to params.brandInfo.series, "carSeriesId" to params.brandInfo.carSeriesId
    ),
    "location" to params.location,
    "carports" to params.carports,
    "getcarChannels" to params.getcarChannels,
    "customerSources" to params.customerSources,
    "getcarPersons" to params.getcarPersons.map { it.toMapValue() },
    "salePersons" to params.salePersons.map { it.toMapValue() },
    "dateType" to params.dateType,
    "startDate" to params.startDate,
    "endDate" to params.endDate,
    "startInuseDate" to params.startInuseDate,
    "endInuseDate" to params.endInuseDate,
    "positive" to params.positive,
    "filters" to params.filters,
    "carLabels" to params.carLabels,
    "links" to params.links.map { mapOf("bookId" to it.bookId, "name" to it.name) },
    "kaipiaos" to params.kaipiaos,
    "hechePersons" to params.hechePersons.map { it.toMapValue() },
    "churus" to params.churus,
    "reports" to params.reports,
    "items" to params.items,
    "payAccounts" to params.payAccounts,
    "saletype" to params.saletype,
    "loan" to params.loan,
    "search" to params.search,
    "profit" to params.profit,
    "currentPage" to pageIndex,
    "pageSize" to PAGE_SIZE
)

/**
 * Only name and userId of a person filter are sent.
 */
private fun PersonFilterRef.toMapValue(): Map<String, Any?> = mapOf("name" to name, "userId" to userId)
