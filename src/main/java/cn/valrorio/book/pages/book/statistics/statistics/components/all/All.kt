/*
 * Renders a statistics panel that lists every bill of a book in a paged lazy list, with a filter
 * panel and a summary card in its header, and keeps its filter state in step with
 * bookAllBillService. Each filter action edits the service's query params through
 * cashbookStatisticsAllPanelEditParams, copies the result into the local allParams state, and then
 * reloads page 1 with loadFirstPage, which refetches the bills, summary and condition and reseeds
 * the SmoothPagedListDataSource. Later pages are fetched by requestSmoothPage and copied back into
 * billList by onSmoothPageLoaded. List position and panel state live in per-book top-level maps,
 * so a book's panel can pick them up again when it is recreated. The second half converts loose
 * map, JSONObject and JSON text payloads into typed summary, person, link-book and brand values.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.getBookAllBillService
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookService
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.book.services.bookAllBillService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.State
import cn.valrorio.common.models.PersonFilterRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllSelectedTagItem
import cn.valrorio.common.models.BrandFilterInfo
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.SmoothPagedList
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsAmountItem
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllStatisticsFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllStatisticsStatCard
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsLineItem
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The single date type the range picker offers; it is also passed as the selected dateType, so the
 * option list and the selection always agree.
 */
private const val DATE_TYPE_GET_CAR = "收车日期"
/**
 * Field indices of the range picker, 0 for the start date and 1 for the end date; the open-picker
 * helpers below pass the same literal values.
 */
private const val END_DATE_FIELD = 1
private const val MUTI_CONTACT_ROUTE = "pages/book/common/muti_contact/muti_contact"
/**
 * Page size given to the data source; requests use ALL_SMOOTH_PAGE_SIZE, which holds the same
 * value of 20.
 */
private const val PAGE_SIZE = 20
private const val SEARCH_FILTER_ROUTE = "pages/book/common/search_filter/search_filter"
private const val START_DATE_FIELD = 0

/**
 * Option list and format config for DatePickerBoth, both built from the one date type, with dates
 * written as yyyy-MM-dd.
 */
private val allDateTypeOptions = listOf(DATE_TYPE_GET_CAR)
private val allDateTypeConfigList = listOf(DatePickerBothDateTypeConfig(DATE_TYPE_GET_CAR, "yyyy-MM-dd"))
/**
 * Same pattern as the text that normalizeDateTextForPicker produces: four-digit year, two-digit
 * month, two-digit day.
 */
private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

// Per-book caches of list position, panel state and callback records.
internal val allListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()
/**
 * Maps a book id to its saved panel state; each remember below falls back to a field of this
 * entry, and a fired picker callback writes the service's current params into it.
 */
internal val allPanelStateCache = mutableMapOf<Long, AllPanelStateCache>()
/**
 * Maps a picker slot to the (event name, handler id) pair of its pending one-shot callback, so
 * that a newer registration for the same slot, or a cache reset, can turn the old handler off.
 */
private val allCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * Clears both caches, unregisters every pending picker callback and resets the shared service
 * params, so the next panel for any book starts from defaults. The handlers are turned off before
 * the record map is cleared, because afterwards their ids are no longer known.
 */
fun resetAllStatisticsPanelCache() {
    allListScrollCache.clear()
    allPanelStateCache.clear()
    allCallbackRecords.values.forEach { (callbackName, funcName) -> EventUtil.off(callbackName, funcName) }
    allCallbackRecords.clear()
    getBookAllBillService().resetAllParams()
}

/**
 * Builds the panel's state from the book's cached entry when one exists, and otherwise from
 * defaults and the service's current params; it then drives loading through effects and renders a
 * refreshable paged list. Most remembers are keyed on effectiveBookId, so a book switch rebuilds
 * them from that book's cache. The picker, date and busy flags have no key and survive a book
 * switch.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CashbookStatisticsAllPanel(
    modifier: Modifier = Modifier,
    bookId: Long = 0L,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    active: Boolean = true,
    keyboardController: KeyboardCustomController? = null
) {
    val scope = rememberCoroutineScope()

    // A non-positive id means no book was passed. All() passes none, so its default of 0 resolves
    // to the book id held by getBookService().
    val effectiveBookId = remember(bookId){
        if(bookId > 0) {
            bookId
        }else{
            getBookService().bookId
        }
    }


    // A book with no entry starts at item 0, offset 0. These values only seed
    // rememberLazyListState, so later changes to the cache do not move a list that already exists.
    val (initialIndex, initialOffset) = remember(effectiveBookId) {
        allListScrollCache[effectiveBookId] ?: (0 to 0)
    }

    // Snapshot of the cached state, taken each time the book id changes; it is null for a book not
    // yet cached, in which case every state below uses its own default.
    val existingCache = remember(effectiveBookId){
        allPanelStateCache[effectiveBookId]
    }

    val density = LocalDensity.current

    val baseFling = ScrollableDefaults.flingBehavior()

    // 3500 dp per second converted to pixels; at a density of 3 this is 10500 px/s.
    val maxFlingVelocity = with(density) { 3500.dp.toPx() }

    // Limits the fling velocity before handing it to the default fling behavior.
    val cappedFling = remember(baseFling, maxFlingVelocity) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
                // Clamping keeps the sign. At a density of 3, a fling of -20000 px/s becomes
                // -10500 px/s, and 4000 px/s passes unchanged. The unconsumed velocity returned by
                // the base behaviour is passed straight back.
                val cappedVelocity = initialVelocity.coerceIn(-maxFlingVelocity, maxFlingVelocity)
                return with(baseFling) { performFling(cappedVelocity) }
            }
        }
    }

    // Prefetches items within half a viewport ahead of and behind the visible range.
    val smartCacheWindow = remember{
        LazyLayoutCacheWindow(0.5f, 0.5f)
    }

    val listState = rememberLazyListState(
        cacheWindow = smartCacheWindow,
        initialFirstVisibleItemIndex = initialIndex,
        initialFirstVisibleItemScrollOffset = initialOffset
    )


    // Reuses the cached data source, so a revisited book keeps its loaded pages. A new source gets
    // PAGE_SIZE and keys items by billId; its two Boolean arguments are passed as they stand.
    val smoothList = remember(effectiveBookId) {
        existingCache?.smoothList ?: SmoothPagedListDataSource<Bill>(
            PAGE_SIZE,
            false,
            true,
            ::cashbookStatisticsAllPanelBillKey
        )
    }

    // The effects below are keyed on the book id or on active. Reading these values through
    // updated state gives them the latest callback and flag without restarting.
    val currentOnNavigate = rememberUpdatedState(onNavigate)

    val currentActive = rememberUpdatedState(active)

    // Mirrors the data source's loaded items. The selection handlers change the click flag on
    // these Bill objects in place.
    val billList = remember(effectiveBookId){ mutableStateOf( existingCache?.billList ?: emptyList()) }
    val summaryData = remember(effectiveBookId){
        mutableStateOf(
            existingCache?.summaryData ?: StatStatisticsSummaryData()
        )
    }
    val condition = remember(effectiveBookId){ mutableStateOf(existingCache?.condition ?: AllCondition()) }
    // Local mirror of the service's query params. Every edit goes to the service first and the
    // returned params are written back here, so the two are equal after each edit helper returns.
    val allParams = remember(effectiveBookId){
        mutableStateOf(
            existingCache?.param ?: getBookAllBillService().getAllParams()
        )
    }
    val showMore = remember(effectiveBookId){ mutableStateOf(existingCache?.showMore ?: false) }
    // Passed to the loaders as their appending flag. loadFirstPage waits for it or skips while it
    // is true, and clears it when it finishes.
    val filterPanelMenuPop = remember{ mutableStateOf(false) }
    // isRefreshing drives the Refresher spinner. isLoading guards against overlapping loads and
    // chooses between the loading image and the empty image.
    val isRefreshing = remember{ mutableStateOf(false) }
    val isLoading = remember{ mutableStateOf(false) }
    val lastPage = remember(effectiveBookId){ mutableStateOf(existingCache?.lastPage ?: false) }
    // Defaults to the member label "成员" when the book is not cached; it is passed unchanged to
    // each bill row.
    val memberRole = remember(effectiveBookId){ mutableStateOf(existingCache?.memberRole ?: "成员") }
    val initialLoaded = remember(effectiveBookId){ mutableStateOf(existingCache?.initialLoaded ?: false) }
    // Highest page number loaded so far, starting at 1; loadFirstPage resets it and
    // onSmoothPageLoaded only raises it.
    val pageNum = remember(effectiveBookId){ mutableIntStateOf(existingCache?.pageNum ?: 1) }
    // Date picker visibility, the start and end text it opens with, and which field (0 or 1) is
    // active; the open-picker helpers fill these before the picker is shown.
    val showDatePicker = remember { mutableStateOf(false) }
    val dateRangeStart = remember { mutableStateOf("") }
    val dateRangeEnd = remember { mutableStateOf("") }
    val datePickerField = remember { mutableIntStateOf(0) }

    val currentScreenHeight = LocalConfiguration.current.screenHeightDp
    // Height of the footer spacer, a fifth of the screen height; an 800 dp screen gives 160 dp of
    // blank space below the last bill.
    val maxListWH = (currentScreenHeight * 0.2f).dp

    // Reading allParams here ties this composition to it. The tag list and filter view are rebuilt
    // only when the params value differs from the one they were built from.
    val paramsForView = allParams.value
    val selectedListState = remember(paramsForView) { buildSelectedList(paramsForView) }

    val filterParamView = remember(paramsForView) {
        paramsForView.toFilterPanelParamView()
    }

    // derivedStateOf recomposes readers only when the Boolean result flips, not on every scroll
    // offset change.
    val showScrollToTop = remember {
        derivedStateOf { cashbookStatisticsAllPanelShowScrollToTop(listState) }
    }

    // Restarts whenever active changes and cancels a load still running for the previous value.
    // The effect passes active itself, so it also runs when the panel becomes inactive. The
    // function returned by InitialLoadLambda is invoked inside the effect's coroutine.
    LaunchedEffect(active){
        InitialLoadLambda(
            active = active, cacheBookId = effectiveBookId,
            initialLoaded = initialLoaded, param = allParams,
            memberRole = memberRole, smoothList = smoothList,
            loadingMore = filterPanelMenuPop,
            loading = isLoading,
            refreshing = isRefreshing,
            pageNum = pageNum,
            condition = condition, summaryData = summaryData,
            billList = billList, lastPage = lastPage
        )()
    }

    // Keyed on the book id, so it is set up when this panel enters composition or the book id
    // changes, and disposed when it leaves or the id changes. It reads active through currentActive.
    DisposableEffect(effectiveBookId) {
        // Reloads the list whenever the panel is shown while it is active.
        val showEventSubscriptionId = EventUtil.on("statistics-all-show") {
            // The check reads the latest active value, not the one at registration. The reload
            // runs on the composition scope, so it is cancelled if the panel leaves composition.
            if (currentActive.value) scope.launch {
                ReloadFirstPageLambda(allParams, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, condition, summaryData, billList, lastPage)()
            }
        }
        // The result of this call is the effect's dispose result. It receives the subscription id
        // and every state that the per-book cache keeps.
        StatisticsAllDisposer(
            effectiveBookId, listState, smoothList, showEventSubscriptionId, billList, summaryData,
            condition, allParams, showMore, lastPage, memberRole, initialLoaded, pageNum
        )
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        // The handler is remembered on the states it captures, so Refresher keeps a stable lambda.
        // The three busy flags it also captures are remembered without keys and never change
        // identity.
        Refresher(
            refreshing = isRefreshing.value,
            onRefresh = remember(scope, smoothList, pageNum, allParams, condition, summaryData, billList, lastPage) {{
                scope.launch {
                    RefreshFirstPageLambda(smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, allParams, condition, summaryData, billList, lastPage)()
                }
            } },
            modifier = Modifier.fillMaxSize()
        ) {
            // The filter panel and stat card sit in the list header, so they scroll with the
            // bills. The list pulls later pages through requestPage and reports each one through
            // onPageLoaded.
            SmoothPagedList(
                dataSource = smoothList,
                requestPage = { page -> requestSmoothPage(allParams, page) },
                modifier = Modifier.fillMaxSize(),
                state = listState,
                flingBehavior = cappedFling,
                onPageLoaded = { page, result -> onSmoothPageLoaded(smoothList, billList, pageNum, lastPage, page, result) },
                headerContent = {
                    item {
                        // Each person picker writes its pick into the service params and resets
                        // pageIndex to 1. Picking payers clears payees and picking payees clears
                        // payers, so after any pick at most one of those two lists is non-empty.
                        AllStatisticsFilterPanel(
                            param = filterParamView,
                            selectedList = selectedListState,
                            onStartDateChange = { openStartDatePicker(allParams, dateRangeStart, dateRangeEnd, datePickerField, showDatePicker) },
                            onEndDateChange = { openEndDatePicker(allParams, dateRangeStart, dateRangeEnd, datePickerField, showDatePicker) },
                            onSelectAllClick = { scope.cashbookStatisticsAllPanelOnSelectAllClick(allParams, billList, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, condition, summaryData, lastPage) },
                            onStartPricePicker = { openLowerPriceKeyboard(keyboardController, allParams, scope, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, condition, summaryData, billList, lastPage) },
                            onEndPricePicker = { openUpperPriceKeyboard(keyboardController, allParams, scope, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, condition, summaryData, billList, lastPage) },
                            onGetcarPersonPick = { openPersonPicker(scope, effectiveBookId, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, allParams, condition, summaryData, billList, lastPage, allCallbackRecords, currentOnNavigate, "选择收车人", "getcar", allParams.value.getcarPersons, ::loadGetcarPersons) { result -> cashbookStatisticsAllPanelEditParams(allParams) { it.getcarPersons = result; it.pageIndex = 1 } } },
                            onSalePersonPick = { openPersonPicker(scope, effectiveBookId, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, allParams, condition, summaryData, billList, lastPage, allCallbackRecords, currentOnNavigate, "选择销售人", "sale", allParams.value.salePersons, ::loadSalePersons) { result -> cashbookStatisticsAllPanelEditParams(allParams) { it.salePersons = result; it.pageIndex = 1 } } },
                            onPayPersonPick = { openPersonPicker(scope, effectiveBookId, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, allParams, condition, summaryData, billList, lastPage, allCallbackRecords, currentOnNavigate, "选择付款人", "pay", allParams.value.payPersons, ::loadPayPersons) { result -> cashbookStatisticsAllPanelEditParams(allParams) { it.payPersons = result; it.payeePersons = emptyList(); it.pageIndex = 1 } } },
                            onPayeePersonPick = { openPersonPicker(scope, effectiveBookId, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, allParams, condition, summaryData, billList, lastPage, allCallbackRecords, currentOnNavigate, "选择收款人", "payee", allParams.value.payeePersons, ::loadAllPayeePersons) { result -> cashbookStatisticsAllPanelEditParams(allParams) { it.payeePersons = result; it.payPersons = emptyList(); it.pageIndex = 1 } } },
                            onFilterClick = { CashbookStatisticsAllPanelOnFilterClick(scope, effectiveBookId, allParams, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, condition, summaryData, billList, lastPage, allCallbackRecords, currentOnNavigate) },
                            onRemoveSelectedClick = { index -> scope.cashbookStatisticsAllPanelOnRemoveSelectedClick(selectedListState, allParams, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, condition, summaryData, billList, lastPage, index) },
                            onClearSelectedClick = { scope.cashbookStatisticsAllPanelOnClearSelectedClick(allParams, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, condition, summaryData, billList, lastPage) }
                        )
                        // Heights and the no-data text are derived on each composition from the
                        // summary, showMore and params. The name resolvers read allParams when
                        // called, so they use the currently selected persons.
                        AllStatisticsStatCard(
                            summaryData = summaryData.value,
                            showMore = showMore.value,
                            payPersonsCount = allParams.value.payPersons.size,
                            payeePersonsCount = allParams.value.payeePersons.size,
                            leftHeight = summaryData.value.leftContentHeight(showMore.value),
                            rightHeight = summaryData.value.rightContentHeight(showMore.value),
                            rightNoDataText = allParams.value.rightNoDataText(),
                            resolvePayPersonName = { payAmountName(allParams, it) },
                            resolvePayeePersonName = { payeeAmountName(allParams, it) },
                            onShowTip = ::showTip,
                            onToggleShowMore = { toggleExpanded(showMore) }
                        )
                    }
                },
                footerContent = { spacerItem(maxListWH) },
                emptyContent = { emptyOrLoadingItem(isLoading) },
            ) { _, bill ->
                Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
                    // The selection toggle is drawn over the bill row in the same Box. Tapping the
                    // row opens the vehicle details; tapping the toggle flips that bill's
                    // selection.
                    Box(modifier = Modifier.fillMaxWidth()) {
                        CashbookStatisticsBillItem(
                            item = bill,
                            status = "全部",
                            memberRole = memberRole.value,
                            modifier = Modifier.fillMaxWidth(),
                            onTap = { openStatisticsVehicleDetails(bill, currentOnNavigate.value) }
                        )
                        // click is read from the Bill object itself, which the select handlers
                        // change in place.
                        CashbookStatisticsToggle(
                            click = bill.click,
                            onTap = { scope.cashbookStatisticsAllPanelOnBillSelectClick(billList, allParams, summaryData, bill) }
                        )
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
                }
            }
        }

        // Shown only once the list has scrolled and at least one bill is loaded.
        if (showScrollToTop.value && billList.value.isNotEmpty()) {
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 80.dp)
                    .size(45.dp)
                    .clip(CircleShape)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable(onClick = remember(scope, listState) { { listState.scrollToTop(scope) } }),
                contentScale = ContentScale.Fit
            )
        }

        if (showDatePicker.value) {
            val startText = dateRangeStart.value
            val endText = dateRangeEnd.value
            // The picker's years run from 1999 to the current calendar year plus one.
            val currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
            val supposeMaxYear = currentYear + 1
            // This local shadows the state of the same name and holds its Int value, which
            // DatePickerBoth takes as the initially active field.
            val datePickerField = datePickerField.value
            DatePickerBoth(
                dateTypeOptions = allDateTypeOptions,
                dateTypeConfigList = allDateTypeConfigList,
                dateType = DATE_TYPE_GET_CAR,
                startYear = 1999,
                endYear = supposeMaxYear,
                initialStartDate = startText,
                initialEndDate = endText,
                initialActiveDateField = datePickerField,
                onConfirm = remember(allParams, scope, smoothList, pageNum, condition, summaryData, billList, lastPage) {
                    // Called once per key set, and its result is used as onConfirm; it is given
                    // showDatePicker together with all the load states.
                    DatePickerBothConfirmHandler(scope, showDatePicker, allParams, smoothList, isLoading, filterPanelMenuPop, isRefreshing, pageNum, condition, summaryData, billList, lastPage)
                },
                onHide = remember { { showDatePicker.dismissPanel() } }
            )
        }

    }

}


private fun cashbookStatisticsAllPanelLambda1Lambda0(s: String, map: Map<*, *>): Unit {
}

/**
 * Uses billId as the item key, so a bill keeps the same key across pages and reloads.
 */
private fun cashbookStatisticsAllPanelBillKey(bill: Bill): Any {
    return bill.billId
}

private fun cashbookStatisticsAllPanelLambda14(state: MutableState<List<Bill>>): List<Bill> {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda17(state: MutableState<StatStatisticsSummaryData>): StatStatisticsSummaryData {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda20(state: MutableState<AllCondition>): AllCondition {
    return state.value
}

/**
 * Returns the current params; the edit and sync helpers use it to return the value they have just
 * written.
 */
private fun cashbookStatisticsAllPanelQueryParams(state: MutableState<AllQueryParams>): AllQueryParams {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda26(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda27(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda29(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda30(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda32(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda33(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda35(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda36(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda38(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda39(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda41(state: MutableState<String>): String {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda44(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda45(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda47(state: MutableIntState): Int {
    return state.intValue
}

private fun cashbookStatisticsAllPanelLambda50(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda51(state: MutableState<Boolean>, state_: Boolean): Unit {
    state.value = state_
}

private fun cashbookStatisticsAllPanelLambda53(state: MutableState<String>): String {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda56(state: MutableState<String>): String {
    return state.value
}

private fun cashbookStatisticsAllPanelLambda59(state: MutableIntState): Int {
    return state.intValue
}

// True once the list has scrolled past the first item or at least 100 px into it.
private fun cashbookStatisticsAllPanelShowScrollToTop(state: LazyListState): Boolean {
    return state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 100
}

/**
 * Copies the service's current params into the local state without changing them; loadFirstPage
 * calls it at the end of a successful load.
 */
internal fun cashbookStatisticsAllPanelSyncParam(state: MutableState<AllQueryParams>): AllQueryParams {
    writeQueryParams24(state, bookAllBillService.getAllParams())
    return cashbookStatisticsAllPanelQueryParams(state)
}

/**
 * Runs block through bookAllBillService.updateAllParams, stores the params it returns in the
 * state, and returns them. The block changes the params object it is handed, so callers assign
 * fields rather than return a copy.
 */
internal fun cashbookStatisticsAllPanelEditParams(
    state: MutableState<AllQueryParams>,
    block: (AllQueryParams) -> Unit
): AllQueryParams {
    writeQueryParams24(
        state,
        bookAllBillService.updateAllParams(block)
    )
    return cashbookStatisticsAllPanelQueryParams(state)
}

// With selectAll the ignore list holds the deselected bills, otherwise the selected ones.
private fun cashbookStatisticsAllPanelApplyBillSelectedState(
    state: MutableState<AllQueryParams>,
    bills: List<Bill>,
    queryParams: AllQueryParams = cashbookStatisticsAllPanelQueryParams(state)
): List<Bill> {
    // Ids go into a set so each lookup is constant time. With selectAll true and ignore [7], bill
    // 7 is marked unselected and every other bill selected; with selectAll false and ignore [7],
    // only bill 7 is marked selected.
    val ignoreSet = queryParams.ignore.toSet()
    return bills.map { bill ->
        val ignored = ignoreSet.contains(bill.billId)
        bill.click = if (queryParams.selectAll) {
            !ignored
        } else {
            ignored
        }
        // Each bill is changed in place and the same object is returned.
        bill
    }
}

/**
 * Refetches only the statistics on the IO dispatcher and leaves the bills and pages untouched; it
 * is called after a single bill's selection changes the ignore list.
 */
private suspend fun cashbookStatisticsAllPanelRefreshSummaryOnly(
    summaryData: MutableState<StatStatisticsSummaryData>
) {
    val freshSummary = withContext(Dispatchers.IO) {
        bookAllBillService.getAllStatisticsData()
    }
    writeSummary18(summaryData, freshSummary.toSummaryData())
}

/**
 * Page size sent with every list request and used as the fallback when the service reports a
 * non-positive size.
 */
private val ALL_SMOOTH_PAGE_SIZE = 20

/**
 * Reloads page 1 under the current params and reseeds the data source with it. DIALOG mode waits
 * for a running load and shows the blocking loading indicator; REFRESH mode drives the
 * pull-to-refresh flag; any other mode simply skips while busy. On failure the list and summary
 * are emptied. On cancellation the indicator is hidden and the exception rethrown.
 */
internal suspend fun loadFirstPage(
    source: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    appendingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    queryParamsState: MutableState<AllQueryParams>,
    conditionState: MutableState<AllCondition>,
    summaryState: MutableState<StatStatisticsSummaryData>,
    billsState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    mode: LoadMode
) {
    // Only one load runs at a time; a filter change waits for the running one. A skipped refresh
    // still clears its indicator so the pull-to-refresh spinner does not stay on.
    if (mode == LoadMode.DIALOG) {
        // snapshotFlow emits the busy state when collected and again on each change, so first
        // suspends until neither flag is set. The while loop checks again after resuming.
        while (loadingState.value || appendingState.value) snapshotFlow { loadingState.value || appendingState.value }.first { !it }
    }
    if (loadingState.value || appendingState.value) {
        if (mode == LoadMode.REFRESH) {
            refreshingState.value = false
        }
        return
    }
    loadingState.value = true
    // REFRESH turns the spinner on; every other mode turns off a spinner left on.
    refreshingState.value = mode == LoadMode.REFRESH
    if (mode == LoadMode.DIALOG) {
        Uni.showLoading()
    }
    try {
        // The source is told a first page is starting before anything is fetched; initialize below
        // then gives it that page.
        source.beginFirstPage()
        pageNumState.intValue = 1
        // getAllList is given only the page number and size. The params returned here are kept to
        // mark the selection on the new bills.
        val effectiveRequest = cashbookStatisticsAllPanelEditParams(queryParamsState) { it.pageIndex = 1 }
        val result = withContext(Dispatchers.IO) {
            bookAllBillService.getAllList(
                pageNum = pageNumState.intValue,
                pageSize = ALL_SMOOTH_PAGE_SIZE
            )
        }
        writeCondition21(conditionState, result.condition)
        writeSummary18(summaryState, result.data.toSummaryData())
        writeBills15(billsState, cashbookStatisticsAllPanelApplyBillSelectedState(queryParamsState, result.list, effectiveRequest))
        // total is raised to at least the number of bills loaded, and a non-positive pageSize
        // falls back to 20. A page shorter than 20 counts as the last: 13 bills with lastPage
        // false from the service still end paging, and a reported total of 0 becomes 13.
        source.initialize(
            page = SmoothPagedListPage(
                items = billsState.value,
                total = result.total.coerceAtLeast(billsState.value.size),
                totalPage = result.totalPage,
                pageSize = result.pageSize.takeIf { it > 0 } ?: ALL_SMOOTH_PAGE_SIZE,
                lastPage = result.lastPage || billsState.value.size < ALL_SMOOTH_PAGE_SIZE,
            )
        )
        // Uses the same rule as the page given to the source, so the local flag and the source
        // agree.
        lastPageState.value = result.lastPage || billsState.value.size < ALL_SMOOTH_PAGE_SIZE
        cashbookStatisticsAllPanelSyncParam(queryParamsState)
        if (mode == LoadMode.DIALOG) {
            Uni.hideLoading()
        }
    } catch (e: Exception) {
        // Cancellation must still propagate, so it is rethrown once the dialog is hidden; the
        // finally block still clears the flags.
        if (e is CancellationException) {
            if (mode == LoadMode.DIALOG) {
                Uni.hideLoading()
            }
            throw e
        }
        // Any other error leaves an empty list, an empty source, a default summary and lastPage
        // false.
        writeBills15(billsState, emptyList())
        source.restoreCached(emptyList())
        writeSummary18(summaryState, StatStatisticsSummaryData())
        lastPageState.value = false
        if (mode == LoadMode.DIALOG) {
            Uni.hideLoading()
        }
    } finally {
        // Every path ends with all three flags false, including the appending flag that this
        // function never sets.
        loadingState.value = false
        refreshingState.value = false
        appendingState.value = false
    }
}

/**
 * Fetches one later page for SmoothPagedList. Errors are not caught here, so they reach the list
 * component.
 */
private suspend fun requestSmoothPage(
    queryParamsState: MutableState<AllQueryParams>,
    targetPage: Int
): SmoothPagedListPage<Bill> {
    val result = withContext(Dispatchers.IO) {
        bookAllBillService.getAllList(
            pageNum = targetPage,
            pageSize = ALL_SMOOTH_PAGE_SIZE
        )
    }
    // Selection is applied from the local params as they stand when the page arrives, so later
    // pages follow the current select-all mode and ignore list.
    val list = cashbookStatisticsAllPanelApplyBillSelectedState(queryParamsState, result.list)
    // total is at least the number of bills known so far. For page 3 with 5 bills that is (3 - 1)
    // * 20 + 5 = 45. A page shorter than 20 ends paging.
    return SmoothPagedListPage(
        items = list,
        total = result.total.coerceAtLeast((targetPage - 1) * ALL_SMOOTH_PAGE_SIZE + list.size),
        totalPage = result.totalPage,
        pageSize = result.pageSize.takeIf { it > 0 } ?: ALL_SMOOTH_PAGE_SIZE,
        lastPage = result.lastPage || list.size < ALL_SMOOTH_PAGE_SIZE,
    )
}

/**
 * Copies every item the source has loaded into billList and takes lastPage from the page just
 * loaded.
 */
private fun onSmoothPageLoaded(
    source: SmoothPagedListDataSource<Bill>,
    billsState: MutableState<List<Bill>>,
    pageNumState: MutableIntState,
    lastPageState: MutableState<Boolean>,
    requestedPage: Int,
    page: SmoothPagedListPage<Bill>
) {
    writeBills15(billsState, source.loadedItems())
    // Keeps the highest page seen, so page 2 finishing after page 3 leaves the counter at 3.
    pageNumState.intValue = maxOf(pageNumState.intValue, requestedPage)
    lastPageState.value = page.lastPage
}

/**
 * Registers a one-shot EventUtil handler under a new event name and returns that name, which the
 * picker page receives. A handler still pending for the same ledgerFlag is turned off first, so
 * only the newest picker for a slot can deliver. When fired, the handler runs callback, saves the
 * service's params into the book's cache entry, unregisters itself, and drops its record.
 */
internal fun cashbookStatisticsAllPanelRegisterCallback(
    callbackMap: MutableMap<String, Pair<String, String>>,
    bookId: Long,
    ledgerFlag: String,
    ledgerName: String,
    callback: (Any?) -> Unit
): String {
    callbackMap[ledgerFlag]?.let { (oldCallbackName, oldFuncName) ->
        EventUtil.off(oldCallbackName, oldFuncName)
    }
    // The millisecond timestamp gives each registration its own name, for example
    // statistics_all_pay_ followed by the current time in milliseconds.
    val uniqueCallbackName = "statistics_all_${ledgerName}_${System.currentTimeMillis()}"
    var uniqueFuncName = ""
    // The handler reads uniqueFuncName when it fires. By then this assignment has run, because
    // navigation to the picker happens only after this function returns.
    uniqueFuncName = EventUtil.on(uniqueCallbackName) { data ->
        callback(data)
        val currentCache = allPanelStateCache[bookId] ?: AllPanelStateCache()
        allPanelStateCache[bookId] = currentCache.copy(param = bookAllBillService.getAllParams())
        // One-shot callback: unregister itself after the first event
        EventUtil.off(uniqueCallbackName, uniqueFuncName)
        // The record is removed only if it still names this registration; a newer registration for
        // the same slot keeps its entry.
        if (callbackMap[ledgerFlag]?.first == uniqueCallbackName) {
            callbackMap.remove(ledgerFlag)
        }
    }
    callbackMap[ledgerFlag] = uniqueCallbackName to uniqueFuncName
    return uniqueCallbackName
}

// Resets every selected filter and reloads the first page.
private fun CoroutineScope.cashbookStatisticsAllPanelOnClearSelectedClick(
    paramState: MutableState<AllQueryParams>,
    source: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<AllCondition>,
    summaryState: MutableState<StatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>
) {
    // Every person, list and brand filter is emptied and saletype blanked, so buildSelectedList
    // yields no tags afterwards.
    cashbookStatisticsAllPanelEditParams(paramState) { next ->
        next.getcarPersons = emptyList()
        next.salePersons = emptyList()
        next.payPersons = emptyList()
        next.payeePersons = emptyList()
        next.filters = emptyList()
        next.getcarChannels = emptyList()
        next.carLabels = emptyList()
        next.carports = emptyList()
        next.payAccounts = emptyList()
        next.customerSources = emptyList()
        next.churus = emptyList()
        next.reports = emptyList()
        next.items = emptyList()
        next.links = emptyList()
        next.kaipiaos = emptyList()
        next.hechePersons = emptyList()
        next.saletype = ""
        next.loan = emptyList()
        next.brandInfo = BrandFilterInfo()
        next.pageIndex = 1
    }
    // Launched after the params edit has returned, so the reload reads the cleared params.
    launch {
        loadFirstPage(source, loadingState, loadingMoreState, refreshingState, pageNumState, paramState, conditionState, summaryState, billListState, lastPageState, LoadMode.DIALOG)
    }
}

// Loads the selectable persons, registers a callback for the picked result and
// opens the multi-contact page. Errors are swallowed after hiding the loading indicator.
private fun openPersonPicker(
  scope: CoroutineScope,
  cacheBookId: Long,
  smoothList: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  pageNum: MutableIntState,
  param: MutableState<AllQueryParams>,
  condition: MutableState<AllCondition>,
  summaryData: MutableState<StatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  lastPage: MutableState<Boolean>,
  callbackRecords: MutableMap<String, Pair<String, String>>,
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
  title: String,
  slot: String,
  currentList: List<PersonFilterRef>,
  loader: suspend () -> List<PersonFilterRef>,
  onPicked: (List<PersonFilterRef>) -> Unit
) {
  // The loading indicator is shown before the IO fetch. It is hidden just before navigating on
  // success, and on any exception.
  scope.launch {
    Uni.showLoading()
    try {
      val list = withContext(Dispatchers.IO) { loader() }
      // slot is used both as the record key and in the event name, so reopening the same picker
      // replaces its earlier pending handler.
      val callbackId = cashbookStatisticsAllPanelRegisterCallback(callbackRecords, cacheBookId, slot, slot) { value ->
        val picked = value.toPersonFilterRefList()
        // The pick is compared with the list captured when the picker opened. Confirming the same
        // persons in the same order calls neither onPicked nor a reload.
        if (picked != currentList) {
          onPicked(picked)
          // The selection changed, so the bill list is reloaded.
          scope.launch {
            // Runs after onPicked has stored the new params, so the reload sees the new pick.
            cashbookStatisticsCallbackId(
              smoothList,
              loading,
              loadingMore,
              refreshing,
              pageNum,
              param,
              condition,
              summaryData,
              billList,
              lastPage
            )
          }
        }
      }
      Uni.hideLoading()
      // The event name goes out under both event and callbackId. When the event fires, the
      // callback converts its value with toPersonFilterRefList, which accepts a list or JSONArray
      // of persons, maps, JSONObjects or JSON text.
      latestOnNavigate.value(
        "pages/book/common/muti_contact/muti_contact",
        mapOf(
          "title" to title,
          "itemList" to list.map { it.toMapValue() },
          "curList" to currentList.map { it.toMapValue() },
          "event" to callbackId,
          "callbackId" to callbackId,
          "bookId" to cacheBookId
        )
      )
    } catch (e: Exception) {
      // A loader or registration error only hides the indicator; no page is opened.
      Uni.hideLoading()
    }
  }
}

// Handlers of the statistics "all" panel for select-all, single bill selection and removing a selected tag.

private fun CoroutineScope.cashbookStatisticsAllPanelOnSelectAllClick(
    paramState: MutableState<AllQueryParams>,
    billListState: MutableState<List<Bill>>,
    source: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<AllCondition>,
    summaryState: MutableState<StatStatisticsSummaryData>,
    lastPageState: MutableState<Boolean>
) {
    // Flips selectAll and rebuilds the ignore list from the bills on screen, then reloads page 1
    // in DIALOG mode, which marks the reloaded bills from the new params.
    val beforeSelectAll = paramState.value.selectAll
    val newSelectAll = !beforeSelectAll
    val ignoreBillIds: MutableList<Long> = mutableListOf()
    billListState.value = billListState.value.map { bill ->
        if(!beforeSelectAll){
            // In this branch beforeSelectAll is false, so the expression is always true. Every
            // bill becomes selected and nothing is added to ignore.
            bill.click = !(bill.click && beforeSelectAll)
            if(!bill.click){
                ignoreBillIds.add(bill.billId)
            }
        }else{
            //取消全选
            bill.click = !bill.click
            if(bill.click){
                ignoreBillIds.add(bill.billId)
            }
        }
        bill
    }
    // The new params are stored before the reload is launched, so loadFirstPage marks the new
    // bills from them.
    cashbookStatisticsAllPanelEditParams(paramState) { copy ->
        copy.selectAll = newSelectAll
        copy.ignore = ignoreBillIds
        copy.pageIndex = 1
    }
    launch {
        loadFirstPage(
            source,
            loadingState,
            loadingMoreState,
            refreshingState,
            pageNumState,
            paramState,
            conditionState,
            summaryState,
            billListState,
            lastPageState,
            mode = LoadMode.DIALOG
        )
    }
}

/**
 * Toggles one bill and updates the ignore list, then refreshes only the summary; the bills are not
 * reloaded and pageIndex is untouched. With selectAll true and ignore empty, unticking bill 7
 * gives ignore [7], and ticking it again removes 7. With selectAll false, ticking adds the id and
 * unticking removes it. The contains checks keep ignore free of duplicates.
 */
private fun CoroutineScope.cashbookStatisticsAllPanelOnBillSelectClick(
    billListState: MutableState<List<Bill>>,
    paramState: MutableState<AllQueryParams>,
    summaryState: MutableState<StatStatisticsSummaryData>,
    bill: Bill
) {
    bill.click =  !bill.click
    billListState.value = billListState.value.toList()
    val newIgnore = paramState.value.ignore.toMutableList()
    val billId = bill.billId
    val exists = newIgnore.contains(billId)
    if(paramState.value.selectAll){
        //全选时 ignore 记录取消勾选的账单，否则记录勾选的账单
        if (bill.click && exists) {
            newIgnore.remove(billId)
        } else if (!bill.click && !exists) {
            newIgnore.add(billId)
        }
    }else{
        if (bill.click && !exists) {
            newIgnore.add(billId)
        } else if (!bill.click && exists) {
            newIgnore.remove(billId)
        }
    }
    cashbookStatisticsAllPanelEditParams(paramState) { copy ->
        copy.ignore = newIgnore
    }
    launch {
        cashbookStatisticsAllPanelRefreshSummaryOnly(summaryState)
    }
}

/**
 * Clears the filter named by the tag at index and reloads page 1. An index outside the tag list,
 * or a tag whose type is null, does nothing at all.
 */
private fun CoroutineScope.cashbookStatisticsAllPanelOnRemoveSelectedClick(
    tags: List<AllSelectedTagItem>,
    paramState: MutableState<AllQueryParams>,
    source: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<AllCondition>,
    summaryState: MutableState<StatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    index: Int
){
    val tag = tags.getOrNull(index) ?: return
    val typeName = tag.type ?: return

    // Each label clears the filter that buildSelectedList built it from; the sale-method tag
    // clears both saletype and loan, because both were shown in that one tag. A label with no
    // branch here changes only pageIndex and still triggers the reload.
    cashbookStatisticsAllPanelEditParams(paramState) { copy ->
        when (typeName) {
            "销售方式" ->{
                copy.saletype = ""
                copy.loan = listOf()
            }
            "出入库申请" -> copy.churus = listOf()
            "总览关联账本" -> copy.links = listOf()
            "筛选" -> copy.filters = listOf()
            "付款人" -> copy.payPersons = listOf()
            "合车人" -> copy.hechePersons = listOf()
            "收款人" -> copy.payeePersons = listOf()
            "收车人" -> copy.getcarPersons = listOf()
            "销售人" -> copy.salePersons = listOf()
            "客户来源" -> copy.customerSources = listOf()
            "开票过户" -> copy.kaipiaos = listOf()
            "收支账户" -> copy.payAccounts = listOf()
            "收支项目" -> copy.items = listOf()
            "收车渠道" -> copy.getcarChannels = listOf()
            "检测报告" -> copy.reports = listOf()
            "车库位置" -> copy.carports = listOf()
            "车辆品牌" -> copy.brandInfo = BrandFilterInfo()
            "车辆标签" -> copy.carLabels = listOf()
        }
        copy.pageIndex = 1
    }
    launch {
        loadFirstPage(
            source,
            loadingState,
            loadingMoreState,
            refreshingState,
            pageNumState,
            paramState,
            conditionState,
            summaryState,
            billListState,
            lastPageState,
            mode = LoadMode.DIALOG
        )
    }
}


// Click handlers, person-picker callbacks, amount-name resolvers and list
// items of the statistics "all" panel.

private fun openStartDatePicker(
  queryParams: MutableState<AllQueryParams>,
  startDate: MutableState<String>,
  endDate: MutableState<String>,
  pickerField: MutableIntState,
  showPicker: MutableState<Boolean>
) = CashbookStatisticsAllPanelOpenDatePickerBothByField(queryParams, startDate, endDate, pickerField, showPicker, 0)
/**
 * The two date helpers differ only in the field index they pass: 0 for the start date, 1 for the
 * end date.
 */
private fun openEndDatePicker(
  queryParams: MutableState<AllQueryParams>,
  startDate: MutableState<String>,
  endDate: MutableState<String>,
  pickerField: MutableIntState,
  showPicker: MutableState<Boolean>
) = CashbookStatisticsAllPanelOpenDatePickerBothByField(queryParams, startDate, endDate, pickerField, showPicker, 1)
/**
 * The two price helpers forward everything to the shared opener and differ only in the final flag,
 * true here and false in the upper variant. They are handed, in order, the loading, appending and
 * refreshing flags, pageNum, condition, summary, bill list and lastPage.
 */
private fun openLowerPriceKeyboard(
  keyboardController: KeyboardCustomController?,
  queryParams: MutableState<AllQueryParams>,
  scope: CoroutineScope,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<Boolean>,
  editingBook: MutableState<Boolean>,
  selectedBill: MutableState<Boolean>,
  selectedBillIndex: MutableIntState,
  isCategoryModalVisible: MutableState<AllCondition>,
  systemCategories: MutableState<StatStatisticsSummaryData>,
  pendingCardAction: MutableState<List<Bill>>,
  statisticsModalVisible: MutableState<Boolean>
) = cashbookStatisticsAllPanelOpenPriceKeyboard(keyboardController, queryParams, scope, listDatasource, selectedBook, editingBook, selectedBill, selectedBillIndex, isCategoryModalVisible, systemCategories, pendingCardAction, statisticsModalVisible, true)
private fun openUpperPriceKeyboard(
  keyboardController: KeyboardCustomController?,
  queryParams: MutableState<AllQueryParams>,
  scope: CoroutineScope,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<Boolean>,
  editingBook: MutableState<Boolean>,
  selectedBill: MutableState<Boolean>,
  selectedBillIndex: MutableIntState,
  isCategoryModalVisible: MutableState<AllCondition>,
  systemCategories: MutableState<StatStatisticsSummaryData>,
  pendingCardAction: MutableState<List<Bill>>,
  statisticsModalVisible: MutableState<Boolean>
) = cashbookStatisticsAllPanelOpenPriceKeyboard(keyboardController, queryParams, scope, listDatasource, selectedBook, editingBook, selectedBill, selectedBillIndex, isCategoryModalVisible, systemCategories, pendingCardAction, statisticsModalVisible, false)
/**
 * Shows the name of a selected payer for the item's user; resolvePersonAmountName explains the
 * fallbacks.
 */
private fun payAmountName(params: MutableState<AllQueryParams>, item: StatisticsAmountItem): String {
  return item.resolvePersonAmountName(params.value.payPersons)
}

private fun payeeAmountName(params: MutableState<AllQueryParams>, item: StatisticsAmountItem): String {
  return item.resolvePersonAmountName(params.value.payeePersons)
}

/**
 * Fires the tip event with an empty payload; whoever listens for it decides what to show.
 */
private fun showTip() {
  EventUtil.fire("statistics-showTip", emptyMap<String, Any>())
}

private fun toggleExpanded(expandedState: MutableState<Boolean>) {
  expandedState.value = !expandedState.value
}

/**
 * Used only when the list has no items: it shows the loading GIF while a first-page load runs, and
 * the empty-state image otherwise.
 */
@Composable
private fun LazyItemScope.emptyOrLoadingItem(loadingState: MutableState<Boolean>) {
  if (loadingState.value) {
    AllLoadingState()
  } else {
    AllEmptyState()
  }
}

private fun billKey(it: Bill): Any {
  return "statistics_all_bill"
}

private fun LazyListScope.spacerItem(height: Dp) {
  item {
    Spacer(modifier = Modifier.height(height))
  }
}

/**
 * Entry point with no book id, so the panel resolves its book from getBookService() and runs with
 * active true.
 */
@Composable
fun All(
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookStatisticsAllPanel(
        modifier = modifier,
        onNavigate = onNavigate,
    )
}

/**
 * Animated scroll to the first item, launched on the given scope so the click handler does not
 * suspend.
 */
private fun LazyListState.scrollToTop(scope: CoroutineScope) {
    scope.launch {
        animateScrollToItem(0)
    }
}

private fun MutableState<Boolean>.dismissPanel() {
    value = false
}

@Composable
private fun AllLoadingState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // FillBounds stretches the GIF to exactly 90 by 60 dp.
        GifResourceImage(
            resId = R.drawable.loading2,
            modifier = Modifier
                .padding(top = 100.dp, bottom = 60.dp)
                .size(90.dp, 60.dp),
            contentScale = ContentScale.FillBounds,
        )
    }
}

@Composable
private fun AllEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.no_bill_date3),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 55.dp, bottom = 60.dp)
                .size(150.dp, 75.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Dates are shown through toDatePlaceholder, so yyyy-MM-dd text appears as yyyy/MM/dd and blank
 * text appears as the placeholder.
 */
private fun AllQueryParams.toFilterPanelParamView(): AllFilterPanelParamView {
    return AllFilterPanelParamView(
        startDate = startDate.toDatePlaceholder(),
        endDate = endDate.toDatePlaceholder(),
        selectAll = selectAll,
        startPrice = startPrice,
        endPrice = endPrice,
    )
}

/**
 * Builds one tag per non-empty filter, in a fixed order. Each tag's label is what
 * cashbookStatisticsAllPanelOnRemoveSelectedClick matches to clear that filter, so the labels here
 * and there must match.
 */
private fun buildSelectedList(param: AllQueryParams): List<AllSelectedTagItem> {
    val list = mutableListOf<AllSelectedTagItem>()
    if (param.getcarPersons.isNotEmpty()) list.add(AllSelectedTagItem("收车人", param.getcarPersons.map { it.name }))
    if (param.salePersons.isNotEmpty()) list.add(AllSelectedTagItem("销售人", param.salePersons.map { it.name }))
    if (param.payPersons.isNotEmpty()) list.add(AllSelectedTagItem("付款人", param.payPersons.map { it.name }))
    if (param.payeePersons.isNotEmpty()) list.add(AllSelectedTagItem("收款人", param.payeePersons.map { it.name }))
    if (param.filters.isNotEmpty()) list.add(AllSelectedTagItem("筛选", param.filters))
    if (param.getcarChannels.isNotEmpty()) list.add(AllSelectedTagItem("收车渠道", param.getcarChannels))
    if (param.carLabels.isNotEmpty()) list.add(AllSelectedTagItem("车辆标签", param.carLabels))
    if (param.carports.isNotEmpty()) list.add(AllSelectedTagItem("车库位置", param.carports))
    if (param.payAccounts.isNotEmpty()) list.add(AllSelectedTagItem("收支账户", param.payAccounts))
    if (param.customerSources.isNotEmpty()) list.add(AllSelectedTagItem("客户来源", param.customerSources))
    if (param.churus.isNotEmpty()) list.add(AllSelectedTagItem("出入库申请", param.churus))
    if (param.reports.isNotEmpty()) list.add(AllSelectedTagItem("检测报告", param.reports))
    // Item names are shown without their first two characters unless that leaves them blank; a
    // five-character name shows its last three, and a two-character name stays whole.
    if (param.items.isNotEmpty()) list.add(AllSelectedTagItem("收支项目", param.items.map { it.drop(2).ifBlank { it } }))
    if (param.links.isNotEmpty()) list.add(AllSelectedTagItem("总览关联账本", param.links.map { it.name }))
    if (param.kaipiaos.isNotEmpty()) list.add(AllSelectedTagItem("开票过户", param.kaipiaos))
    if (param.hechePersons.isNotEmpty()) list.add(AllSelectedTagItem("合车人", param.hechePersons.map { it.name }))
    if (param.saletype.isNotBlank()) {
        // Sale type and loan entries share one tag, with the sale type first.
        list.add(AllSelectedTagItem("销售方式", listOf(param.saletype) + param.loan))
    }
    // Added only when a brand id is set. Brand and series are joined by a space and trimmed, so an
    // empty series leaves just the brand.
    if (param.brandInfo.carBrandId.isNotBlank()) {
        list.add(AllSelectedTagItem("车辆品牌", listOf("${param.brandInfo.brand} ${param.brandInfo.series}".trim())))
    }
    return list
}

/**
 * Left column height: 520 dp when expanded, 230 dp with no heches entries, otherwise 280 dp.
 */
private fun StatStatisticsSummaryData.leftContentHeight(showMore: Boolean): Dp {
    return when {
        showMore -> 520.dp
        heches.isEmpty() -> 230.dp
        else -> 280.dp
    }
}

/**
 * Same rules as the left column, plus 230 dp when list and list2 are both empty. Collapsed, with
 * heches present but both lists empty, this gives 230 dp on the right and 280 dp on the left.
 */
private fun StatStatisticsSummaryData.rightContentHeight(showMore: Boolean): Dp =
    when {
        showMore -> 520.dp
        heches.isEmpty() -> 230.dp
        list.isEmpty() && list2.isEmpty() -> 230.dp
        else -> 280.dp
    }

/**
 * Payers take precedence: if both person lists were set, the payer text would be shown.
 */
private fun AllQueryParams.rightNoDataText(): String =
    when {
        payPersons.isNotEmpty() -> "暂无付款项目"
        payeePersons.isNotEmpty() -> "暂无收款项目"
        else -> "暂无详细统计"
    }

/**
 * A userId of 0 keeps the item's own name. Otherwise a selected person with the same id supplies
 * the name, and an id with no match falls back to the item's name.
 */
private fun StatisticsAmountItem.resolvePersonAmountName(
    selectedList: List<PersonFilterRef>
): String {
    if (userId == 0L) return name
    return selectedList.find { it.userId == userId }?.name ?: name
}

/**
 * Counts the bills by car type, with every type other than "卡车货车" and "摩托车" counted as personal.
 * "卡车货车" wins when it beats personal and at least ties "摩托车". "摩托车" wins only when strictly ahead
 * of both. Everything else, including an empty list, gives "私家车". Counts as trucks, motorcycles,
 * personal: 3,3,1 gives "卡车货车"; 1,3,1 gives "摩托车"; 2,0,2 gives "私家车".
 */
internal fun List<Bill>.resolveCarType(): String {
    var card = 0
    var personal = 0
    var lalu = 0
    forEach {
        when (it.carType) {
            "卡车货车" -> card += 1
            "摩托车" -> lalu += 1
            else -> personal += 1
        }
    }
    return when {
        card > personal && card >= lalu -> "卡车货车"
        lalu > personal && lalu > card -> "摩托车"
        else -> "私家车"
    }
}

/**
 * Normalizes the text and returns the fallback when that yields nothing.
 */
internal fun resolveDateTextForPicker(
    sourceDateText: String,
    isEndDate: Boolean,
    fallbackDateText: String
): String {
    val resolved = normalizeDateTextForPicker(sourceDateText, isEndDate)
    return if (resolved.isNotBlank()) resolved else fallbackDateText
}

// Missing day means the first of the month, or the last one for an end date.
private fun normalizeDateTextForPicker(sourceDateText: String, isEndDate: Boolean): String {
    val normalized = sourceDateText.trim()
    // Blank text, or text containing the placeholder's dashes, yields an empty result, so the
    // caller's fallback is used.
    if (normalized.isBlank() || normalized.contains("----")) return ""
    // Slashes are accepted as separators, so display text in the yyyy/MM/dd form parses too. Fewer
    // than two parts, or a non-numeric year or month, yields an empty result.
    val parts = normalized.replace("/", "-").split("-")
    if (parts.size < 2) return ""
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    // The month is clamped to 1..12, so 13 becomes 12 and 0 becomes 1.
    val month = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(1, 12) ?: return ""
    val maxDay = YearMonth.of(year, month).lengthOfMonth()
    // The day is clamped to the month's length, so day 31 in a 30-day month becomes 30. A day that
    // is absent or not numeric becomes the last day for an end date, and day 1 otherwise.
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, maxDay)
        ?: if (isEndDate) maxDay else 1
    // Zero-padded to four, two and two digits, so year 987, month 3, day 1 becomes 0987-03-01.
    return "%04d-%02d-%02d".format(year, month, day)
}

/**
 * Blank text becomes the dashed placeholder; anything else is trimmed and shown with slashes in
 * place of dashes.
 */
private fun String.toDatePlaceholder(): String =
    trim().ifBlank { null }?.replace("-", "/") ?: "----/--/--"

/**
 * Trims, drops thousands commas and one trailing "元", so " 1,250.5元" becomes "1250.5". The suffix
 * is removed after trimming, so spaces before the suffix stay.
 */
internal fun normalizePriceInput(value: String): String = value.trim().replace(",", "")
    .removeSuffix("元")

/**
 * Blank input is accepted. Otherwise it must be an optional minus sign, at least one digit, and at
 * most two decimals: "12.", "7" and "-3.45" pass, while "12.345" and ".5" fail.
 */
internal fun isValidPriceInput(value: String): Boolean {
    if (value.isBlank()) return true
    return value.matches(Regex("-?\\d+(\\.\\d{0,2})?"))
}

/**
 * Map form used in the navigation arguments for the person picker's item and current lists.
 */
internal fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId
    )
}

internal fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "name" to name
    )
}

internal fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}

/**
 * A null field, or one that is blank text, falls back to a zero display string with its unit; only
 * paidServiceCharge falls back to empty text. A non-string value is taken with toString, so the
 * number 0 becomes "0" with no unit.
 */
private fun Map<String, Any?>.toSummaryData(): StatStatisticsSummaryData = StatStatisticsSummaryData(
    allEarnings = this["allEarnings"].asString("0元").ifBlank { "0元" },
    payPersonCost = this["payPersonCost"].asString("0元").ifBlank { "0元" },
    payPersonCosts = this["payPersonCosts"].toStatisticsAmountItems(),
    payeePersonSale = this["payeePersonSale"].asString("0元").ifBlank { "0元" },
    payeePersonSales = this["payeePersonSales"].toStatisticsAmountItems(),
    paidCost = this["paidCost"].asString("0元").ifBlank { "0元" },
    surplusCost = this["surplusCost"].asString("0元").ifBlank { "0元" },
    paidSale = this["paidSale"].asString("0元").ifBlank { "0元" },
    paidServiceCharge = this["paidServiceCharge"].asString(),
    surplusSale = this["surplusSale"].asString("0元").ifBlank { "0元" },
    allCars = this["allCars"].asString("0辆").ifBlank { "0辆" },
    allSale = this["allSale"].asString("0元").ifBlank { "0元" },
    allCost = this["allCost"].asString("0元").ifBlank { "0元" },
    biggerStockCars = this["biggerStockCars"].asString("0辆").ifBlank { "0辆" },
    biggerStockCost = this["biggerStockCost"].asString("0元").ifBlank { "0元" },
    stockRate = this["stockRate"].asString("0%/月").ifBlank { "0%/月" },
    moneyRate = this["moneyRate"].asString("0%/月").ifBlank { "0%/月" },
    list = this["list"].toStatisticsLineItems(),
    list2 = this["list2"].toStatisticsLineItems(),
    heches = this["heches"].toStatisticsHecheItems()
)

/**
 * Accepts a Kotlin list or a JSONArray and drops elements that are neither typed items nor
 * map-like; any other value gives an empty list.
 */
private fun Any?.toStatisticsAmountItems(): List<StatisticsAmountItem> = when (this) {
    is List<*> -> mapNotNull { it.toStatisticsAmountItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsAmountItemOrNull() }
    else -> emptyList()
}

/**
 * A userId that is absent or not numeric becomes 0, which resolvePersonAmountName treats as
 * keeping the item's own name.
 */
private fun Any?.toStatisticsAmountItemOrNull(): StatisticsAmountItem? {
    if (this is StatisticsAmountItem) return this
    val map = asMap() ?: return null
    return StatisticsAmountItem(
        userId = map["userId"].asLong(),
        name = map["name"].asString(),
        value = map["value"].asString()
    )
}

/**
 * Same list handling as the amount items, for the rows in list and list2.
 */
private fun Any?.toStatisticsLineItems(): List<StatisticsLineItem> = when (this) {
    is List<*> -> mapNotNull { it.toStatisticsLineItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsLineItemOrNull() }
    else -> emptyList()
}

/**
 * Every field is taken as text, and an absent field becomes empty text.
 */
private fun Any?.toStatisticsLineItemOrNull(): StatisticsLineItem? {
    if (this is StatisticsLineItem) return this
    val map = asMap() ?: return null
    return StatisticsLineItem(
        name = map["name"].asString(),
        value = map["value"].asString(),
        paid = map["paid"].asString(),
        refund = map["refund"].asString(),
        unpaid = map["unpaid"].asString(),
        serviceCharge = map["serviceCharge"].asString()
    )
}

private fun Any?.toStatisticsHecheItems(): List<StatisticsHecheItem> = when (this) {
    is List<*> -> mapNotNull { it.toStatisticsHecheItemOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).toStatisticsHecheItemOrNull() }
    else -> emptyList()
}

/**
 * The Boolean flags go through asBoolean, so 1, "1" and "true" all count as true.
 */
private fun Any?.toStatisticsHecheItemOrNull(): StatisticsHecheItem? {
    if (this is StatisticsHecheItem) return this
    val map = asMap() ?: return null
    return StatisticsHecheItem(
        portrait = map["portrait"].asString(),
        nickname = map["nickname"].asString(),
        userId = map["userId"].asLong(),
        count = map["count"].asString(),
        stockPerDay = map["stockPerDay"].asString(),
        allMoney = map["allMoney"].asString(),
        showAllProfit = map["showAllProfit"].asBoolean(),
        allProfitName = map["allProfitName"].asString(),
        allProfit = map["allProfit"].asString(),
        showProfit = map["showProfit"].asBoolean(),
        profitName = map["profitName"].asString(),
        profit = map["profit"].asString()
    )
}

// Accepts a map, a JSONObject or JSON object text; anything else (or unparsable text) yields null.
internal fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMapValue()
    is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
    else -> null
}

/**
 * Only null takes the default; empty text is returned as it is, which is why toSummaryData adds
 * ifBlank.
 */
internal fun Any?.asString(defaultValue: String = ""): String = when (this) {
    is String -> this
    null -> defaultValue
    else -> toString()
}

/**
 * Numbers are truncated, so 12.9 gives 12. Text must parse as a whole number, so "12.0" gives the
 * default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * Numbers are truncated before the zero check, so 0.5 counts as false. Text accepts 1, 0, true and
 * false in any case, with surrounding spaces; any other text gives the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase(Locale.ROOT)) {
        "1", "true" -> true
        "0", "false" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

/**
 * Null and blank entries are dropped, and a single non-blank string becomes a one-item list.
 */
internal fun Any?.asStringList(): List<String> = when (this) {
    is List<*> -> mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
    is JSONArray -> (0 until length()).mapNotNull { idx ->
        opt(idx)?.toString()?.takeIf(String::isNotBlank)
    }
    is String -> if (isBlank()) emptyList() else listOf(this)
    else -> emptyList()
}

internal fun Any?.toPersonFilterRefList(): List<PersonFilterRef> = when (this) {
    is List<*> -> mapNotNull { it.toPersonFilterRefOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { idx ->
        opt(idx).toPersonFilterRefOrNull()
    }
    else -> emptyList()
}

/**
 * An entry whose name is blank or absent is dropped; userId defaults to 0.
 */
private fun Any?.toPersonFilterRefOrNull(): PersonFilterRef? = when (this) {
    is PersonFilterRef -> this
    else -> {
        val map = asMap() ?: return null
        val name = map["name"].asString()
        if (name.isBlank()) null else PersonFilterRef(name, map["userId"].asLong())
    }
}

internal fun Any?.toLinkBookFilterRefList(): List<LinkBookFilterRef> = when (this) {
    is List<*> -> mapNotNull { it.toLinkBookFilterRefOrNull() }
    is JSONArray -> (0 until length()).mapNotNull { idx ->
        opt(idx).toLinkBookFilterRefOrNull()
    }
    else -> emptyList()
}

/**
 * Same rule as for persons: a blank name drops the entry, and bookId defaults to 0.
 */
private fun Any?.toLinkBookFilterRefOrNull(): LinkBookFilterRef? = when (this) {
    is LinkBookFilterRef -> this
    else -> {
        val map = asMap() ?: return null
        val name = map["name"].asString()
        if (name.isBlank()) null else LinkBookFilterRef(map["bookId"].asLong(), name)
    }
}

/**
 * Returns null only when the value is neither a BrandFilterInfo nor map-like; absent fields become
 * empty strings.
 */
internal fun Any?.toBrandFilterInfo(): BrandFilterInfo? = when (this) {
    is BrandFilterInfo -> this
    else -> {
        val map = asMap() ?: return null
        BrandFilterInfo(
            map["brand"].asString(),
            map["carBrandId"].asString(),
            map["series"].asString(),
            map["carSeriesId"].asString()
        )
    }
}

/**
 * Converts nested objects and arrays recursively and turns JSONObject.NULL into Kotlin null, so
 * the as* readers apply their defaults to it.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return map
}

/**
 * Array counterpart of the object conversion; it keeps the element order and nulls.
 */
private fun JSONArray.toListValue(): List<Any?> = buildList(length()) {
    for (idx in 0 until length()) {
        val value = opt(idx)
        add(
            when (value) {
                JSONObject.NULL -> null
                is JSONObject -> value.toMapValue()
                is JSONArray -> value.toListValue()
                else -> value
            }
        )
    }
}

/**
 * Single-state accessors: each reads or writes exactly one state value and does nothing else.
 */
private fun readCallback11(
    state: State<(String, Map<String, Any?>) -> Unit>
): (String, Map<String, Any?>) -> Unit = state.value

private fun readFlag12(state: State<Boolean>): Boolean = state.value

private fun writeBills15(
    state: MutableState<List<Bill>>,
    bills: List<Bill>
) {
    state.value = bills
}

private fun writeSummary18(
    state: MutableState<StatStatisticsSummaryData>,
    summary: StatStatisticsSummaryData
) {
    state.value = summary
}

private fun writeCondition21(
    state: MutableState<AllCondition>,
    condition: AllCondition
) {
    state.value = condition
}

private fun writeQueryParams24(
    state: MutableState<AllQueryParams>,
    params: AllQueryParams
) {
    state.value = params
}

fun writeText42(
    state: MutableState<String>,
    text: String
) {
    state.value = text
}

private fun writeInt48(
    state: MutableIntState,
    value: Int
) {
    state.intValue = value
}

private fun writeText54(
    state: MutableState<String>,
    text: String
) {
    state.value = text
}

private fun writeText57(
    state: MutableState<String>,
    text: String
) {
    state.value = text
}

private fun writeInt60(
    state: MutableIntState,
    value: Int
) {
    state.intValue = value
}

private fun readFlag65(state: State<Boolean>): Boolean = state.value
