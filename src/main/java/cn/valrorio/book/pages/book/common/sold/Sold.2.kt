package cn.valrorio.book.pages.book.common.sold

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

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
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("CommonSold") }
    val scope = rememberCoroutineScope()
    // The key joins the scene, book, target, type, selected and wholesale values with "|". With
    // all defaults it is "common-sold||0|-1||false|false". Each combination gets its own saved
    // snapshot, so a different scene or target never restores another list.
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
    val returnState = remember(returnStateKey) {
        // Runs only when the key changes. The snapshot taken here is the one that both the restore
        // branch below and the initial scroll position use.
        PageReturnStateStore.take<CommonSoldReturnSnapshot>(returnStateKey)
    }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = returnState?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = returnState?.listOffset ?: 0,
    )
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    val labelPickerController = remember { LabelPickerController() }
    // Effects and stored lambdas read these holders, so they always call the newest callbacks
    // without restarting.
    val latestOnShareBillsChange = rememberUpdatedState(onShareBillsChange)
    val latestOnBillsChange = rememberUpdatedState(onBillsChange)
    val latestOnWholesalePick = rememberUpdatedState(onWholesalePick)
    val latestOnSoldParamChange = rememberUpdatedState(onSoldParamChange)
    val latestOnDatePickerVisibleChange = rememberUpdatedState(onDatePickerVisibleChange)
    val latestOnNavigate = rememberUpdatedState(onNavigate)

    // These are rebuilt when their parameter changes, which discards any local change made since.
    val selectedType = remember(selectedTypeParam) { mutableStateOf(selectedTypeParam) }
    val selected = remember(selectedParam) { mutableStateOf(selectedParam) }
    val targetId = remember(targetIdParam) { mutableStateOf(targetIdParam) }
    val wholesale = remember(wholesaleParam) { mutableStateOf(wholesaleParam) }
    // Book precedence is the restored snapshot first, then the route book id when it is positive,
    // then the manager's current book. A zero or negative route id falls through.
    val currentBookId = remember(bookIdParam, returnStateKey) {
        mutableStateOf(
            returnState?.currentBookId
                ?: bookIdParam.takeIf { it > 0L }
                ?: bookManagerService.currentBookId,
        )
    }
    // A blank role falls back to "成员".
    val memberRole = remember(returnStateKey) {
        mutableStateOf(
            returnState?.memberRole
                ?: bookManagerService.book.bookRole.ifBlank { "成员" },
        )
    }
    // Keyed on the current book value, so switching books rebuilds the filters. The order is
    // snapshot, then saved scene params for that book, then the service defaults.
    val soldParams = remember(sceneKeyParam, currentBookId.value) {
        mutableStateOf(
            returnState?.soldParams?.let { commonSoldCopy(it) }
                ?: readSoldSceneParams(sceneKeyParam, currentBookId.value)
                ?: commonSoldCopy(bookSoldBillService.soldParams),
        )
    }
    val soldCondition = remember(returnStateKey) {
        mutableStateOf(returnState?.soldCondition ?: bookSoldBillService.soldCondition)
    }
    val billList = remember(returnStateKey) { mutableStateOf(returnState?.billList ?: emptyList()) }
    val selectedBillIds = remember(returnStateKey) {
        mutableStateOf(returnState?.selectedBillIds ?: normalizeSoldIds(selectedIdsParam))
    }
    val showGoTop = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val noMore = remember(returnStateKey) { mutableStateOf(returnState?.noMore ?: false) }
    val pageNum = remember(returnStateKey) { mutableIntStateOf(returnState?.pageNum ?: 1) }
    // The first-page and load-more loaders share this one counter.
    val requestSerial = remember { mutableStateOf(0L) }
    // Resets to false whenever selection mode, wholesale mode or the target changes, so the target
    // handling can run again for the new combination.
    val initialTargetApplied = remember(selected.value, wholesale.value, targetId.value) { mutableStateOf(false) }
    val datePickerBothConfig = remember { mutableStateOf<DatePickerBothConfig?>(null) }

    // Passes the return key together with the list, scroll, filter, selection and paging state,
    // which are the fields a restored snapshot supplies above.
    val navigateChild = { route: String, args: Map<String, Any> ->
        soldComponentNavigateChild(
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
    val loadFirstPage = {
        soldComponentLoadFirstPage(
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
        )
    }
    // Outside wholesale selection mode the incoming id list is the source of truth. In other modes
    // the local selection is left alone.
    LaunchedEffect(selectedIdsParam, selected.value, wholesale.value) {
        if (selected.value && !wholesale.value) {
            selectedBillIds.value = normalizeSoldIds(selectedIdsParam)
        }
    }
    LaunchedEffect(bookIdParam, reloadSignal) {
        val hasRestoredSnapshot = returnState != null
        // This is evaluated before the snapshot check, so the sticky reload event is consumed
        // every time this effect runs, even if it ends up unused.
        val shouldReloadFromEvent = EventUtil.consumeSticky("book.sold.reload") != null
        // A restored list with no reload signal and no reload event skips the request. It only
        // re-reports the restored bills, filters and share list so the parent matches the screen.
        if (hasRestoredSnapshot && reloadSignal <= 0 && !shouldReloadFromEvent) {
            soldComponentEmitBillsChange(billList, latestOnBillsChange, billList.value.size)
            soldComponentEmitSoldParamChange(latestOnSoldParamChange, soldParams)
            soldComponentEmitShareList(billList, selectedBillIds, latestOnShareBillsChange)
            return@LaunchedEffect
        }
        // The route book and its filters must be settled before the first page loads. Otherwise
        // the request would use the previous book's params.
        soldComponentSelectRouteBookIfNeeded(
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
    LaunchedEffect(listState) {
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            SoldScrollSnapshot(
                firstVisibleItemIndex = listState.firstVisibleItemIndex,
                firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset,
                lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
                totalItemsCount = layoutInfo.totalItemsCount,
            )
        }
            .distinctUntilChanged()
            .collect { snapshot ->
                // Toggle the go-top button and fetch the next page near the end of the list.
                val firstVisibleItemIndex = snapshot.firstVisibleItemIndex
                // Any offset counts as moved, even within the first item.
                val hasMoved = firstVisibleItemIndex > 0 || snapshot.firstVisibleItemScrollOffset > 0
                if (showGoTop.value != hasMoved) {
                    showGoTop.value = hasMoved
                }
                // Loads the next page once the last visible index is within two of the end. With
                // 20 items, index 18 or 19 triggers it. An empty list never triggers this, so
                // paging waits for the first page. The loading and no-more flags stop duplicate
                // requests.
                if (
                    snapshot.lastVisibleItemIndex >= snapshot.totalItemsCount - 2 &&
                    !loadingMore.value &&
                    !isLoading.value &&
                    !noMore.value &&
                    billList.value.isNotEmpty()
                ) {
                    soldComponentLoadMore(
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

    DisposableEffect(Unit) {
        onDispose { }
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
                    soldParams.value = commonSoldCopy(params)
                    // The parent gets its own copy, separate from the one held in local state.
                    latestOnSoldParamChange.value(commonSoldCopy(params))
                },
                { loadFirstPage() },
                {},
                navigateChild,
                { config ->
                    soldComponentShowDatePickerBoth(datePickerBothConfig, latestOnDatePickerVisibleChange, config)
                },
                { options ->
                    soldComponentShowLabelPicker(labelPickerController, latestOnDatePickerVisibleChange, options)
                },
            )
            Refresher(
                isRefreshing = isRefreshing.value,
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
                    soldCondition = soldCondition.value,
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
                        soldComponentEmitShareList(billList, selectedBillIds, latestOnShareBillsChange)
                    },
                )
            }
        }
        // Hidden on an empty list even if the scroll offset is non-zero.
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
        // The picker is shown for as long as a config is set. Dismissing it clears the config and
        // tells the parent the picker is closed.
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
                onResult = { result ->
                    config.onResult(result)
                },
                onDismiss = {
                    datePickerBothConfig.value = null
                    latestOnDatePickerVisibleChange.value(false)
                },
            )
        }
        LabelPicker(labelPickerController)
    }
}
