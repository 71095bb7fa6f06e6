/*
 * Shows a paged list of sold car bills for one book, with filters, pull-to-refresh, load-more on
 * scroll and an optional mode for selecting bills to share or to pick for wholesale. Every route
 * entry point funnels into one component, which keeps the list, paging flags, filter params and
 * selection as Compose state. Loads go through a request serial so only the newest response may
 * write that state. Before navigating to a child page, the component stores a snapshot under a key
 * built from its inputs, and it reads that snapshot back on return to restore the list and scroll
 * position instead of reloading. Filter params are also cached per scene and book for the life of
 * the process.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.SoldFilterParams
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.LabelPickerOptions
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.SoldItem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.State
import cn.valrorio.common.components.LoadMore
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

/**
 * Route opened when a bill is tapped while selection mode is off; the tapped bill is passed along
 * for editing.
 */
private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"

private const val GO_TOP_THRESHOLD_PX = 100
private const val SOLD_PAGE_SIZE = 20

/**
 * Process-wide cache of filter params keyed by "sceneKey:bookId". It only ever holds copies, so
 * callers cannot change a cached entry through a reference they keep.
 */
private val soldSceneParamsCache = mutableMapOf<String, SoldFilterParams>()

/**
 * Route entry point that only delegates to BookCommonSoldSoldPage with the same arguments, as do
 * the two entry points below.
 */
@Composable
fun Sold(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonSoldSoldPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CommonSoldPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonSoldSoldPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CommonSoldPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BookCommonSoldSoldPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Turns raw route params into typed state and shows SoldComponent in route mode.
 */
@Composable
fun BookCommonSoldSoldPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Recomputed only when the params map changes. Arguments nested under "params", "param" or
    // "data" are unwrapped first, then parsed into typed fields.
    val routeState = remember(params) { params.unwrapCommonSoldRouteParams().toCommonSoldRouteState() }

    // The route entry always runs in route mode, and the keyboard pan is chained after
    // the caller's modifier.
    SoldComponent(
        selectedTypeParam = routeState.selectedType,
        selectedParam = routeState.selected,
        targetIdParam = routeState.targetId,
        bookIdParam = routeState.bookId,
        wholesaleParam = routeState.wholesale,
        routeModeParam = true,
        selectedIdsParam = routeState.selectedIds,
        modifier = modifier.customKeyboardPan(),
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * 销售单公共组件，负责分页、筛选和分享。
 */
@Composable
fun SoldComponent(
    selectedTypeParam: String = "",
    selectedParam: Boolean = false,
    targetIdParam: Long = -1L,
    bookIdParam: Long = 0L,
    wholesaleParam: Boolean = false,
    routeModeParam: Boolean = false,
    selectedIdsParam: List<Long> = emptyList(),
    reloadSignal: Int = 0,
    sceneKeyParam: String = "",
    sharePageFilterStyleParam: Boolean = false,
    modifier: Modifier = Modifier,
    onShareBillsChange: (SoldSoldShareBillsPayload) -> Unit = {},
    onBillsChange: (SoldBillsChangePayload) -> Unit = {},
    onWholesalePick: (Bill) -> Unit = {},
    onSoldParamChange: (SoldFilterParams) -> Unit = {},
    onDatePickerVisibleChange: (Boolean) -> Unit = {},
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Setup order matters here: the return key is built first, then any stored snapshot is read,
    // and only then are the list and paging states seeded from that snapshot or from defaults.
    val logger = remember { Logger("CommonSold") }
    val scope = rememberCoroutineScope()
    // Builds a key from the inputs that define this list. For example, an empty scene, book 5, no
    // target, empty type and both flags off give "common-sold||5|-1||false|false". When any of
    // these inputs changes, every state remembered on the key starts over.
    val returnStateKey = remember(
        bookIdParam,
        targetIdParam,
        selectedTypeParam,
        selectedParam,
        wholesaleParam,
        sceneKeyParam,
    ) {
        listOf(
            "common-sold",
            sceneKeyParam,
            bookIdParam,
            targetIdParam,
            selectedTypeParam,
            selectedParam,
            wholesaleParam,
        ).joinToString("|")
    }
    // The snapshot is null when nothing was stored under the key, and each state below then falls
    // back to its default.
    val returnState = remember(returnStateKey) {
        PageReturnStateStore.take<CommonSoldReturnSnapshot>(returnStateKey)
    }
    // The list is restored to the scroll position saved before a child page was opened.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = returnState?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = returnState?.listOffset ?: 0,
    )
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    val labelPickerController = remember { LabelPickerController() }
    // Callbacks are wrapped in rememberUpdatedState so effects and async loads that outlive a
    // recomposition still call the caller's newest lambdas.
    val latestOnShareBillsChange = rememberUpdatedState(onShareBillsChange)
    val latestOnBillsChange = rememberUpdatedState(onBillsChange)
    val latestOnWholesalePick = rememberUpdatedState(onWholesalePick)
    val latestOnSoldParamChange = rememberUpdatedState(onSoldParamChange)
    val latestOnDatePickerVisibleChange = rememberUpdatedState(onDatePickerVisibleChange)
    val latestOnNavigate = rememberUpdatedState(onNavigate)

    // These four mirror their parameters and are reset whenever the matching parameter changes.
    val selectedType = remember(selectedTypeParam) { mutableStateOf(selectedTypeParam) }
    val selected = remember(selectedParam) { mutableStateOf(selectedParam) }
    val targetId = remember(targetIdParam) { mutableStateOf(targetIdParam) }
    val wholesale = remember(wholesaleParam) { mutableStateOf(wholesaleParam) }
    // Precedence: the snapshot's book id, then a positive bookIdParam, then the book manager's
    // current book.
    val currentBookId = remember(bookIdParam, returnStateKey) {
        mutableStateOf(
            returnState?.currentBookId
                ?: bookIdParam.takeIf { it > 0L }
                ?: bookManagerService.currentBookId,
        )
    }
    // The member role falls back to a fixed default label when the current book's role is blank.
    val memberRole = remember(returnStateKey) {
        mutableStateOf(
            returnState?.memberRole
                ?: bookManagerService.book.bookRole.ifBlank { "成员" },
        )
    }
    // Keyed on the current book's value, so switching books creates a fresh state object. That in
    // turn restarts the DisposableEffect keyed on soldParams. Precedence: snapshot, then scene
    // cache, then a copy of the service's params.
    val soldParams = remember(sceneKeyParam, currentBookId.value) {
        mutableStateOf(
            returnState?.soldParams?.commonSoldCopy()
                ?: readSoldSceneParams(sceneKeyParam, currentBookId.value)
                ?: bookSoldBillService.soldParams.commonSoldCopy(),
        )
    }
    val soldCondition = remember(returnStateKey) {
        mutableStateOf(returnState?.soldCondition ?: bookSoldBillService.getSoldCondition())
    }
    // The snapshot restores the bill list and selection; with no snapshot, the selection comes
    // from selectedIdsParam after dropping non-positive ids and duplicates.
    val billList = remember(returnStateKey) { mutableStateOf(returnState?.billList ?: emptyList()) }
    val selectedBillIds = remember(returnStateKey) {
        mutableStateOf(returnState?.selectedBillIds ?: normalizeSoldIds(selectedIdsParam))
    }
    val showGoTop = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val noMore = remember(returnStateKey) { mutableStateOf(returnState?.noMore ?: false) }
    // Pages are 1-based; loadMore requests pageNum + 1 and stores that page number only on
    // success.
    val pageNum = remember(returnStateKey) { mutableIntStateOf(returnState?.pageNum ?: 1) }
    // Each load bumps this serial. A response whose serial no longer matches was overtaken by a
    // newer load and is discarded.
    val requestSerial = remember { mutableStateOf(0L) }
    // Reset to false whenever the selection mode, wholesale flag or target changes, so the initial
    // target can be applied again.
    val initialTargetApplied = remember(selected.value, wholesale.value, targetId.value) { mutableStateOf(false) }
    // A null value means the date picker is hidden; a non-null config shows it.
    val datePickerBothConfig = remember { mutableStateOf<DatePickerBothConfig?>(null) }

    // Child navigation goes through this lambda so the current list state is stored under
    // returnStateKey before the route changes.
    val navigateChild = { route: String, args: Map<String, Any?> ->
        navigateChild(
            returnStateKey,
            listState,
            soldParams,
            soldCondition,
            billList,
            selectedBillIds,
            currentBookId,
            memberRole,
            noMore,
            pageNum,
            latestOnNavigate,
            route,
            args,
        )
    }
    // Shared by the initial load, pull-to-refresh, the filter and every reload event, so all of
    // them reset paging the same way.
    val loadFirstPage = {
        loadFirstPage(
            scope,
            isLoading,
            loadingMore,
            isRefreshing,
            requestSerial,
            pageNum,
            logger,
            soldParams,
            billList,
            noMore,
            soldCondition,
            initialTargetApplied,
            selected,
            wholesale,
            targetId,
            selectedBillIds,
            latestOnShareBillsChange,
            latestOnBillsChange,
            latestOnSoldParamChange,
            false,
            false,
            true,
        )
    }
    // Selection is taken from the parameter only in plain selection mode; wholesale mode marks
    // every row and ignores ids.
    LaunchedEffect(selectedIdsParam, selected.value, wholesale.value) {
        if (selected.value && !wholesale.value) {
            selectedBillIds.value = normalizeSoldIds(selectedIdsParam)
        }
    }
    // With a restored snapshot and no reload asked for, through either a positive reloadSignal or
    // a pending sticky reload event, the restored data is only re-announced to the parent and
    // nothing is fetched. The sticky event is consumed in either case.
    LaunchedEffect(bookIdParam, reloadSignal) {
        val hasRestoredSnapshot = returnState != null
        val shouldReloadFromEvent = EventUtil.consumeSticky("book.sold.reload") != null
        if (hasRestoredSnapshot && reloadSignal <= 0 && !shouldReloadFromEvent) {
            emitBillsChange(billList, latestOnBillsChange, billList.value.size)
            emitSoldParamChange(latestOnSoldParamChange, soldParams)
            emitShareList(billList, selectedBillIds, latestOnShareBillsChange)
            return@LaunchedEffect
        }
        // Otherwise the route's book is selected first, so the service params and condition match
        // that book before the first page is requested.
        selectRouteBookIfNeeded(
            bookIdParam,
            logger,
            routeModeParam,
            sceneKeyParam,
            currentBookId,
            memberRole,
            soldParams,
            soldCondition,
        )
        Uni.hideKeyboard()
        loadFirstPage()
    }
    // Watches scroll position and list size; distinctUntilChanged lets only real changes through.
    LaunchedEffect(listState) {
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            SoldScrollSnapshot(
                firstVisibleIndex = listState.firstVisibleItemIndex,
                firstVisibleOffset = listState.firstVisibleItemScrollOffset,
                lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
                totalCount = layoutInfo.totalItemsCount,
            )
        }
            .distinctUntilChanged()
            .collect { snapshot ->
                // Toggle the go-top button and fetch the next page near the end of the list.
                val firstVisibleItemIndex = snapshot.firstVisibleIndex
                val hasMoved = firstVisibleItemIndex > 0 || snapshot.firstVisibleOffset > 0
                if (showGoTop.value != hasMoved) {
                    showGoTop.value = hasMoved
                }
                // Loads more once the last visible index is within two of the item count. For
                // example, with 20 rows and no footer, scrolling to index 18 triggers page 2. The
                // guards stop a second load while one is running or after the end was reached.
                if (
                    snapshot.lastVisibleIndex >= snapshot.totalCount - 2 &&
                    !loadingMore.value &&
                    !isLoading.value &&
                    !noMore.value &&
                    billList.value.isNotEmpty()
                ) {
                    loadMore(
                        scope,
                        isLoading,
                        isRefreshing,
                        loadingMore,
                        noMore,
                        pageNum,
                        requestSerial,
                        logger,
                        soldParams,
                        billList,
                        latestOnBillsChange,
                        soldCondition,
                    )
                }
            }
    }

    // Book changes and the reload and refresh events load the first page again
    DisposableEffect(soldParams) {
        // When another book is chosen, that book's params are adopted and the first page is
        // reloaded.
        val stopBookChange = bookManagerService.onBookChange { nextBookId ->
            selectRouteBookIfNeeded(nextBookId, logger, routeModeParam, sceneKeyParam, currentBookId, memberRole, soldParams, soldCondition)
            loadFirstPage()
        }
        val reloadId = EventUtil.on("book.sold.reload") { loadFirstPage() }
        val refreshId = EventUtil.on("book.sold.refresh") { loadFirstPage() }
        val billRefreshId = EventUtil.on("book.sold.bill.refresh") { loadFirstPage() }
        // A car added to, changed in or deleted from 已售 (BillRefreshService's add / upt / del) shows at once.
        val addId = EventUtil.on("book.sold.bill.add") { loadFirstPage() }
        val updateId = EventUtil.on("book.sold.bill.upt") { loadFirstPage() }
        val deleteId = EventUtil.on("book.sold.bill.del") { loadFirstPage() }
        SoldDisposableEffect(stopBookChange, reloadId, refreshId, billRefreshId, addId, updateId, deleteId, latestOnDatePickerVisibleChange)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(androidx.compose.ui.res.colorResource(R.color.color_F0F0F0)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(androidx.compose.ui.res.colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The filter bar receives a car type derived from the loaded bills, plus callbacks for
            // param changes, searching, child navigation and opening either picker.
            LocalSoldFilter(
                currentBookId.value,
                resolveSoldCarType(billList.value),
                soldParams.value,
                soldCondition.value,
                sharePageFilterStyleParam,
                Modifier
                    .fillMaxWidth()
                    .background(androidx.compose.ui.res.colorResource(R.color.color_FFFFFF)),
                returnStateKey,
                { params ->
                    soldParams.value = params.commonSoldCopy()
                    // The new params are cached for this scene and book only when both are valid,
                    // so returning to the scene restores them.
                    writeSoldSceneParams(sceneKeyParam, currentBookId.value, params)
                    // The parent receives its own copy, so it cannot mutate this component's
                    // filter.
                    latestOnSoldParamChange.value(params.commonSoldCopy())
                },
                { loadFirstPage() },
                {},
                navigateChild,
                { config ->
                    showDatePickerBoth(datePickerBothConfig, latestOnDatePickerVisibleChange, config)
                },
                { options ->
                    showLabelPicker(labelPickerController, latestOnDatePickerVisibleChange, options)
                },
            )
            // Pull-to-refresh reloads the first page, and the spinner follows isRefreshing.
            Refresher(
                refreshing = isRefreshing.value,
                onRefresh = { loadFirstPage() },
                modifier = Modifier.weight(1f),
            ) {
                SoldBillList(
                    listState = listState,
                    billList = billList.value,
                    selectedType = selectedType.value,
                    selected = selected.value,
                    wholesale = wholesale.value,
                    targetId = targetId.value,
                    selectedBillIds = selectedBillIds.value,
                    soldParams = soldParams.value,
                    soldCondition = soldCondition,
                    currentBookId = currentBookId.value,
                    memberRole = memberRole.value,
                    isLoading = isLoading.value,
                    loadingMore = loadingMore.value,
                    noMore = noMore.value,
                    onWholesalePick = { bill ->
                        latestOnWholesalePick.value(bill)
                    },
                    onNavigateChild = navigateChild,
                    onSelectedBillIdsChange = { next ->
                        selectedBillIds.value = next
                        emitShareList(billList, selectedBillIds, latestOnShareBillsChange)
                    },
                )
            }
        }
        // The go-top button is shown only when the list has moved from the very top and holds
        // bills; tapping it jumps to the first item without animation.
        if (showGoTop.value && billList.value.isNotEmpty()) {
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 10.dp, bottom = safeAreaBottom + 70.dp)
                    .size(42.5.dp)
                    .clip(CircleShape)
                    .background(androidx.compose.ui.res.colorResource(R.color.color_FFFFFF))
                    .clickable { scope.launch { listState.scrollToItem(0) } },
                contentScale = ContentScale.Fit,
            )
        }
        // The picker is composed only while a config is set. Hiding it clears the config and tells
        // the parent it is closed.
        datePickerBothConfig.value?.let { config ->
            DatePickerBoth(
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
                    config.onConfirm(result)
                },
                onHide = {
                    datePickerBothConfig.value = null
                    latestOnDatePickerVisibleChange.value(false)
                },
            )
        }
        // Always composed; it becomes visible only when the controller's open is invoked.
        LabelPicker(labelPickerController)
    }
}

private fun ignoreSoldShareBillsPayload(it: SoldSoldShareBillsPayload) = Unit

private fun ignoreBillsChangePayload(it: SoldBillsChangePayload) = Unit

private fun ignoreBill(it: Bill) = Unit

private fun ignoreFilterParams(it: SoldFilterParams) = Unit

private fun ignoreFlag(value: Boolean) = Unit

private fun ignoreUnit() = Unit

private fun ignoreSearch(name: String, params: Map<String, Any>) = Unit

private fun readKeyword(state: MutableState<String>): String = state.value

/**
 * Thin accessors over state holders, used by the snapshot, serial and selection helpers below.
 */
private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTargetId(state: MutableState<Long>): Long = state.value

private fun writeTargetId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCount(state: MutableState<Long>): Long = state.value

private fun writeCount(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readQuery(state: MutableState<String>): String = state.value

private fun readFilter(state: MutableState<SoldFilterParams>): SoldFilterParams = state.value

private fun readCondition(state: MutableState<SoldCondition>): SoldCondition = state.value

private fun readBills(state: MutableState<List<Bill>>): List<Bill> = state.value

private fun readBillIds(state: MutableState<List<Long>>): List<Long> = state.value

private fun readPending(state: MutableState<Boolean>): Boolean = state.value

private fun writePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDone(state: MutableState<Boolean>): Boolean = state.value

private fun writeDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntCount(state: MutableIntState): Int = state.intValue

private fun readSerial(state: MutableState<Long>): Long = state.value

private fun writeSerial(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun writeReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReady(state: MutableState<Boolean>): Boolean = state.value

private fun readDatePicker(state: MutableState<DatePickerBothConfig?>): DatePickerBothConfig? = state.value

/**
 * Increments and returns the serial; for example, 3 becomes 4, and 4 is returned as the new
 * request id.
 */
internal fun nextRequestSerial(state: MutableState<Long>): Long {
    writeSerial(state, readSerial(state) + 1L)
    return readSerial(state)
}

/**
 * Stores a snapshot with copied filter params and lists, so later edits to the live state do not
 * change what is restored. It also records the first visible item and its offset.
 */
private fun saveReturnState(
    key: String,
    listState: androidx.compose.foundation.lazy.LazyListState,
    filterState: MutableState<SoldFilterParams>,
    conditionState: MutableState<SoldCondition>,
    billsState: MutableState<List<Bill>>,
    billIdsState: MutableState<List<Long>>,
    requestSerialState: MutableState<Long>,
    keywordState: MutableState<String>,
    doneState: MutableState<Boolean>,
    renderCountState: MutableIntState,
) {
    PageReturnStateStore.put(
        key,
        CommonSoldReturnSnapshot(
            readFilter(filterState).commonSoldCopy(),
            readCondition(conditionState),
            readBills(billsState).toList(),
            readBillIds(billIdsState).toList(),
            readSerial(requestSerialState),
            readQuery(keywordState),
            readDone(doneState),
            readIntCount(renderCountState),
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset,
        )
    )
}

/**
 * The snapshot is saved before the navigation callback runs, so it captures the scroll position as
 * the user left it.
 */
private fun navigateChild(
    key: String,
    listState: androidx.compose.foundation.lazy.LazyListState,
    filterState: MutableState<SoldFilterParams>,
    conditionState: MutableState<SoldCondition>,
    billsState: MutableState<List<Bill>>,
    billIdsState: MutableState<List<Long>>,
    requestSerialState: MutableState<Long>,
    keywordState: MutableState<String>,
    doneState: MutableState<Boolean>,
    renderCountState: MutableIntState,
    searchCallbackState: androidx.compose.runtime.State<(String, Map<String, Any?>) -> Unit>,
    pageName: String,
    activityArgs: Map<String, Any?>,
) {
    saveReturnState(
        key = key,
        listState = listState,
        filterState = filterState,
        conditionState = conditionState,
        billsState = billsState,
        billIdsState = billIdsState,
        requestSerialState = requestSerialState,
        keywordState = keywordState,
        doneState = doneState,
        renderCountState = renderCountState,
    )
    searchCallbackState.value(pageName, activityArgs)
}

/**
 * Sets the config, which shows the picker, then reports that a picker is visible.
 */
private fun showDatePickerBoth(
    datePickerState: MutableState<DatePickerBothConfig?>,
    pickerVisibleCallbackState: androidx.compose.runtime.State<(Boolean) -> Unit>,
    config: DatePickerBothConfig?,
) {
    datePickerState.value = config
    pickerVisibleCallbackState.value(true)
}

private fun hideDatePickerBoth(
    datePickerState: MutableState<DatePickerBothConfig?>,
    pickerVisibleCallbackState: androidx.compose.runtime.State<(Boolean) -> Unit>,
    config: DatePickerBothConfig? = readDatePicker(datePickerState),
) {
    config?.onHide?.invoke()
    datePickerState.value = null
    pickerVisibleCallbackState.value(false)
}

/**
 * Reports visibility and opens the picker with wrapped callbacks. On confirm or cancel, visibility
 * is reported as false before the caller's own handler runs.
 */
private fun showLabelPicker(
    labelPickerController: LabelPickerController,
    pickerVisibleCallbackState: androidx.compose.runtime.State<(Boolean) -> Unit>,
    options: LabelPickerOptions,
) {
    pickerVisibleCallbackState.value(true)
    labelPickerController.open.invoke(
        options.copy(
            onConfirm = { result ->
                pickerVisibleCallbackState.value(false)
                options.onConfirm?.invoke(result)
            },
            onCancel = {
                pickerVisibleCallbackState.value(false)
                options.onCancel?.invoke()
            },
        )
    )
}

/**
 * Returns the footer's loading text and end-of-list text. The end text refers to the date range
 * when nomoreInDate is false, and to all viewable cars otherwise.
 */
private fun currentLoadingText(conditionState: MutableState<SoldCondition>): List<String> {
    return if (!readCondition(conditionState).nomoreInDate) {
        listOf("正在拼命拉取...", "-- 没有更多了 以上是日期范围内的所有车辆 --")
    } else {
        listOf("正在拼命拉取...", "-- 没有更多了 以上是您可查看的所有车辆 --")
    }
}

/**
 * Reports a count to the parent, which is the current list size unless a count is given.
 */
internal fun emitBillsChange(
    billsState: MutableState<List<Bill>>,
    billsChangeCallbackState: androidx.compose.runtime.State<(SoldBillsChangePayload) -> Unit>,
    renderCount: Int = readBills(billsState).size,
) {
    billsChangeCallbackState.value(
        SoldBillsChangePayload(
            count = renderCount,
        )
    )
}

/**
 * Sends the parent a copy of the current filter params.
 */
internal fun emitSoldParamChange(
    filterCallbackState: androidx.compose.runtime.State<(SoldFilterParams) -> Unit>,
    filterState: MutableState<SoldFilterParams>,
) {
    filterCallbackState.value(readFilter(filterState).commonSoldCopy())
}

/**
 * Keeps the bills whose ids are selected, in list order. For example, bills with ids 1, 2 and 3
 * and selection [3, 1] give bills 1 and 3. Ids not in the list are dropped. The result goes to the
 * parent and is also fired as the "sharebills-list" event.
 */
private fun emitShareList(
    billsState: MutableState<List<Bill>>,
    billIdsState: MutableState<List<Long>>,
    shareBillsCallbackState: androidx.compose.runtime.State<(SoldSoldShareBillsPayload) -> Unit>,
    bills: List<Bill> = readBills(billsState),
    billIds: List<Long> = readBillIds(billIdsState),
) {
    val payload = SoldSoldShareBillsPayload(
        list = bills.filter { billIds.contains(it.billId) },
    )
    shareBillsCallbackState.value(payload)
    EventUtil.fire(
        "sharebills-list",
        mapOf(
            "type" to payload.type,
            "list" to payload.list,
        )
    )
}

/**
 * Runs at most once per reset of the done flag. It does nothing when the enabled flag is off, when
 * the visible flag is on, or when the target is -1.
 */
internal fun applyInitialTargetSelection(
    isInitialSelectionDoneState: MutableState<Boolean>,
    enabledState: MutableState<Boolean>,
    visibleState: MutableState<Boolean>,
    remoteTargetState: MutableState<Long>,
    billIdsState: MutableState<List<Long>>,
    billsState: MutableState<List<Bill>>,
    shareBillsCallbackState: androidx.compose.runtime.State<(SoldSoldShareBillsPayload) -> Unit>,
    bills: List<Bill>,
) {
    if (readReady(isInitialSelectionDoneState)) return
    if (!readEnabled(enabledState) || readVisible(visibleState) || readTargetId(remoteTargetState) == -1L) return
    // When the target bill is among the loaded bills, the selection becomes just that bill and is
    // shared at once.
    if (bills.any { it.billId == readTargetId(remoteTargetState) }) {
        billIdsState.value = listOf(readTargetId(remoteTargetState))
        emitShareList(
            billsState = billsState,
            billIdsState = billIdsState,
            shareBillsCallbackState = shareBillsCallbackState,
            bills = bills,
            billIds = listOf(readTargetId(remoteTargetState)),
        )
    }
    // Marked done even when the target was not found, so later pages never select it.
    writeReady(isInitialSelectionDoneState, true)
}

/**
 * Appends the next page. It returns at once while any load is running or after the end was
 * reached.
 */
private fun loadMore(
    scope: CoroutineScope,
    isInitialLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    isNoMore: MutableState<Boolean>,
    currentPage: MutableIntState,
    requestSerial: MutableState<Long>,
    logger: Logger,
    soldParams: MutableState<SoldFilterParams>,
    billList: MutableState<List<Bill>>,
    onBillsChange: State<(SoldBillsChangePayload) -> Unit>,
    soldCondition: MutableState<SoldCondition>,
) {
    if (isInitialLoading.value || isRefreshing.value ||
        isLoadingMore.value || isNoMore.value
    ) {
        return
    }
    val nextPage = currentPage.value + 1
    val requestId = nextRequestSerial(requestSerial)
    isLoadingMore.value = true
    scope.launch {
        try {
            // The service params are brought in line with the local filter before fetching,
            // because the fetch reads them from the service.
            bookSoldBillService.updateSoldParams {
                it.applyCommonSoldParamsFrom(soldParams.value)
            }
            val result = withContext(Dispatchers.IO) {
                loadSoldBillList(nextPage)
            }
            // A newer request has started; drop this result.
            if (requestId != requestSerial.value) {
                return@launch
            }
            val list = result.list
            if (list.isNotEmpty()) {
                // The new page is appended after existing bills; an empty page leaves the list and
                // count untouched.
                val merged = billList.value + list
                billList.value = merged
                emitBillsChange(billList, onBillsChange, merged.size)
            }
            // The page advances even on an empty result. The end is reached on the last page or on
            // a short page, for example 13 rows when pageSize is 20.
            currentPage.value = nextPage
            isNoMore.value = result.lastPage || list.size < result.pageSize
            soldCondition.value = result.condition
        } catch (e: Throwable) {
            if (requestId != requestSerial.value) {
                return@launch
            }
            logger.error("[CommonSold] loadMore error", e.message ?: "")
        } finally {
            // Only the newest request clears the flag; a newer load owns it otherwise.
            if (requestId == requestSerial.value) {
                isLoadingMore.value = false
            }
        }
    }
}

/**
 * Switches the book manager to bookId only when it is positive and differs from the current book.
 * It then always re-reads the book id, role, params and condition, and pushes the params to the
 * shared sold-bill service.
 */
private fun selectRouteBookIfNeeded(
    bookId: Long,
    logger: Logger,
    routeMode: Boolean,
    sceneKey: String,
    currentBookId: MutableState<Long>,
    bookRole: MutableState<String>,
    soldParams: MutableState<SoldFilterParams>,
    soldCondition: MutableState<SoldCondition>,
) {
    if (bookId > 0 && bookId != bookManagerService.currentBookId) {
        logger.info(
            "[CommonSold] route book changed=${bookManagerService.selectBook(bookId)} bookId=$bookId routeMode=$routeMode"
        )
    }
    currentBookId.value = bookManagerService.currentBookId
    bookRole.value = bookManagerService.book.bookRole.ifBlank { "成员" }
    // Scene-cached params for the resulting book take precedence over the service's params.
    soldParams.value = readSoldSceneParams(sceneKey, currentBookId.value) ?: bookSoldBillService.soldParams.commonSoldCopy()
    bookSoldBillService.updateSoldParams {
        it.applyCommonSoldParamsFrom(soldParams.value)
    }
    soldCondition.value = bookSoldBillService.getSoldCondition()
}

/**
 * One row of the list. The toggle icon appears only in selection mode, and it is red when the row
 * counts as selected.
 */
@Composable
private fun SoldListItem(
    item: Bill,
    index: Int,
    selectedMode: Boolean,
    selected: Boolean,
    memberRole: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopEnd
    ) {
        // Falls back to the member role, then to a generic label, when the bill has no role
        val role = item.bookRole.ifBlank { memberRole.ifBlank { "成员" } }
        SoldItem(
            item,
            index,
            "已售",
            true,
            role,
            selected = selectedMode && selected,
            modifier = Modifier.fillMaxWidth(),
            onItemClick = { onClick() }
        )
        if (selectedMode) {
            Image(
                painter = painterResource(if (selected) R.drawable.toggle_red else R.drawable.toggle_gray),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 42.dp, end = 30.dp)
                    .size(22.dp)
            )
        }
    }
}


// Bill list of the sold page: the empty state, one row per bill and the load-more footer
@Composable
private fun SoldBillList(
    listState: androidx.compose.foundation.lazy.LazyListState,
    billList: List<Bill>,
    selectedType: String,
    selected: Boolean,
    wholesale: Boolean,
    targetId: Long,
    selectedBillIds: List<Long>,
    soldParams: SoldFilterParams,
    soldCondition: MutableState<SoldCondition>,
    currentBookId: Long,
    memberRole: String,
    isLoading: Boolean,
    loadingMore: Boolean,
    noMore: Boolean,
    onWholesalePick: (Bill) -> Unit,
    onNavigateChild: (String, Map<String, Any?>) -> Unit,
    onSelectedBillIdsChange: (List<Long>) -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
        // When there are no bills, a single empty-state item shows a spinner while loading and the
        // no-data image otherwise.
        if (billList.isEmpty()) {
            item { SoldEmptyState(loading = isLoading) }
        }
        // The key includes the index and the click flag, so the same bill at two positions still
        // gets distinct keys, and a change of the click flag gives the row a new key.
        itemsIndexed(billList, key = { index, bill -> bill.commonSoldRenderKey(index) }) { index, bill ->
            SoldListItem(bill, index, selected, wholesale || bill.billId in selectedBillIds, memberRole) {
                Uni.hideKeyboard()
                // The first matching case wins. Outside selection mode the bill opens for editing;
                // in wholesale mode it is picked and the "wholesale-car" event is fired; for the
                // "微店" type, a bill without an external price is refused with a toast.
                when {
                    !selected -> onNavigateChild(ROUTE_CAR_CREATE, mapOf("title" to "修改车辆", "bill" to bill))
                    wholesale -> {
                        onWholesalePick(bill)
                        EventUtil.fire("wholesale-car", mapOf("car" to bill))
                    }
                    selectedType == "微店" && bill.externalBiddingPrice.isBlank() -> Uni.showToast("请填写线上店铺标价或线下店铺标价")
                    // Without a target the tap toggles the bill; with one only one bill can be selected.
                    targetId == -1L -> onSelectedBillIdsChange(if (bill.billId in selectedBillIds) selectedBillIds - bill.billId else selectedBillIds + bill.billId)
                    else -> onSelectedBillIdsChange(if (bill.billId in selectedBillIds) emptyList() else listOf(bill.billId))
                }
            }
        }
        // The footer is added only after bills exist and while loading more or after the end was
        // reached.
        if (billList.isNotEmpty() && (loadingMore || noMore)) {
            item { LoadMore(loading = loadingMore, loadingText = currentLoadingText(soldCondition)) }
        }
    }
}

/**
 * The empty state shows a red spinner while loading. Otherwise it shows an image and a label whose
 * font size is scaled by the display service.
 */
@Composable
private fun SoldEmptyState(
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.padding(top = 60.dp).size(32.dp),
                color = colorResource(id = R.color.color_C40000),
                strokeWidth = 3.dp,
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.no_data),
                contentDescription = null,
                modifier = Modifier.padding(top = 40.dp).size(140.dp),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = "暂无已售车辆",
                modifier = Modifier.padding(top = 5.dp),
                color = colorResource(id = R.color.color_DCDCDC),
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
        }
    }
}

/**
 * A missing targetId yields -1, meaning no target. Selected ids come from the first of
 * "selectedIds", "selectedIdsParam" and "selectedBillIds" that gives a non-empty list.
 */
private fun Map<String, Any?>.toCommonSoldRouteState(): CommonSoldRouteState {
    return CommonSoldRouteState(
        selectedType = (this["selectedType"]).asString(),
        selected = asBoolean(this["selected"]),
        targetId = (this["targetId"]).asLong(-1L),
        bookId = (this["bookId"]).asLong(),
        wholesale = asBoolean(this["wholesale"]),
        selectedIds = (asLongList(this["selectedIds"])
            ?.takeIf { it.isNotEmpty() }
            ?: asLongList(this["selectedIdsParam"])
                ?.takeIf { it.isNotEmpty() }
            ?: asLongList(this["selectedBillIds"])
                ?.takeIf { it.isNotEmpty() }
            ?: emptyList()),
    )
}

/**
 * Returns the first of "params", "param" and "data" that reads as a map, otherwise the map itself.
 */
private fun Map<String, Any?>.unwrapCommonSoldRouteParams(): Map<String, Any?> {
    return (this["params"]).asMap()
        ?: (this["param"]).asMap()
        ?: (this["data"]).asMap()
        ?: this
}

/**
 * Drops non-positive ids and repeats and keeps first-seen order; for example, [3, 0, 3, -1, 7]
 * gives [3, 7].
 */
private fun normalizeSoldIds(ids: List<Long>): List<Long> {
    val result = mutableListOf<Long>()
    ids.forEach { id ->
        if (id > 0L && id !in result) {
            result += id
        }
    }
    return result
}

/**
 * Null when the scene key is blank or the book id is not positive, which turns both cache reads
 * and writes into no-ops. For example, scene "sold" and book 12 give "sold:12".
 */
private fun soldSceneCacheKey(sceneKey: String, bookId: Long): String? =
    sceneKey.takeIf { it.isNotBlank() && bookId > 0L }?.let { "$it:$bookId" }

/**
 * A hit returns a copy, so the caller can change it without affecting the cache.
 */
private fun readSoldSceneParams(sceneKey: String, bookId: Long): SoldFilterParams? =
    soldSceneCacheKey(sceneKey, bookId)?.let { key ->
        soldSceneParamsCache[key]?.commonSoldCopy()
    }

private fun writeSoldSceneParams(sceneKey: String, bookId: Long, params: SoldFilterParams) {
    soldSceneCacheKey(sceneKey, bookId)?.let { key ->
        soldSceneParamsCache[key] = params.commonSoldCopy()
    }
}

/**
 * Data-class copy is shallow. brandInfo and the person entries are copied one level deep so edits
 * on the result do not reach the source, while the other list and object fields stay shared.
 */
private fun SoldFilterParams.commonSoldCopy(): SoldFilterParams {
    return copy(
        brandInfo = brandInfo.copy(),
        getcarPerson = getcarPerson.copy(),
        getcarPersons = getcarPersons.map { it.copy() },
        salePerson = salePerson.copy(),
        salePersons = salePersons.map { it.copy() },
        hechePersons = hechePersons.map { it.copy() },
    )
}

/**
 * Writes the listed filter fields from source into the receiver in place, which changes whatever
 * object the receiver is. Person and brand objects are cloned, and the other fields are assigned
 * by reference.
 */
internal fun SoldFilterParams.applyCommonSoldParamsFrom(source: SoldFilterParams) {
    pageIndex = source.pageIndex
    location = source.location
    carport = source.carport
    carports = source.carports
    getcarChannel = source.getcarChannel
    getcarChannels = source.getcarChannels
    customerSources = source.customerSources
    payAccounts = source.payAccounts
    items = source.items
    brand = source.brand
    brandInfo = source.brandInfo.copy()
    getcarPerson = source.getcarPerson.copy()
    getcarPersons = source.getcarPersons.map { it.copy() }
    salePerson = source.salePerson.copy()
    salePersons = source.salePersons.map { it.copy() }
    churus = source.churus
    reports = source.reports
    carLabels = source.carLabels
    positive = source.positive
    filter = source.filter
    filters = source.filters
    saletype = source.saletype
    loan = source.loan
    links = source.links
    kaipiaos = source.kaipiaos
    hechePersons = source.hechePersons.map { it.copy() }
    search = source.search
    dateType = source.dateType
    startDate = source.startDate
    endDate = source.endDate
    startInuseDate = source.startInuseDate
    endInuseDate = source.endInuseDate
    profit = source.profit
}

// Picks the most frequent car type; every type other than truck or motorcycle counts as a private car,
// and ties favour private cars over trucks and both over motorcycles.
private fun resolveSoldCarType(bills: List<Bill>): String {
    val privateCarCount = bills.count { it.carType != "卡车货车" && it.carType != "摩托车" }
    val truckCount = bills.count { it.carType == "卡车货车" }
    val motorcycleCount = bills.count { it.carType == "摩托车" }
    // Ties fall to the private car. For example, with 2 private cars, 5 trucks and 5 motorcycles,
    // trucks win because motorcycles do not outnumber trucks; with 3 of each, the result is
    // private car.
    var result = if (truckCount > privateCarCount) "卡车货车" else "私家车"
    if (motorcycleCount > privateCarCount && motorcycleCount > truckCount) {
        result = "摩托车"
    }
    return result
}

/**
 * Joins the parts with "_". For example, book 5, bill 9 at index 0 with the click flag set gives
 * "5_9_0_" followed by the VIN, plate and car system and then "_1".
 */
private fun Bill.commonSoldRenderKey(index: Int): String =
    listOf(
        bookId,
        billId,
        index,
        carVIN,
        licenseNumber,
        carSystem,
        if (click) "1" else "0",
    ).joinToString(separator = "_")
