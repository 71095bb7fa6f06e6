package cn.valrorio.book.pages.book.car.create

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.pages.book.car.create.components.resolveBillMenus
import cn.valrorio.book.pages.book.car.create.components.buildCarSystemTagTip
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.KeyboardBackgroundInteractionProvider
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.runtime.snapshotFlow

// Car create/edit page: restores retained state from a cached snapshot, loads the bill,
// runs the pager and back-handling effects, and lays out the nav bar and the page body.
@Composable
fun BookCarCreateCreatePage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val duplicateCarNumberPreview = remember(params) {
        asCreateBoolean(params["duplicateCarNumberPreview"], false)
    }
    val duplicateTempRouteBillId = remember(params) {
        asCreateLong(params["__carCreatePageInstanceId"])
    }
    // A duplicate-number preview with an instance id gets its own service from the per-instance
    // store, so it survives child navigation without touching the shared bill. A preview without
    // an id gets a throwaway instance. Every other route uses the shared singleton.
    val billService = remember(duplicateTempRouteBillId, duplicateCarNumberPreview) {
        if (duplicateCarNumberPreview && duplicateTempRouteBillId > 0L) {
            CreatePageBillServiceStore.getOrCreate(duplicateTempRouteBillId)
        } else if (duplicateCarNumberPreview) {
            BillService.createPageInstance()
        } else {
            BillService.getInstance()
        }
    }
    val isModifyBillFlow = billService.isModifyBillFlow().collectAsState().value
    val requestedRouteBillId = remember(params) {
        val requestedBill = asCreateMap(params["bill"]) ?: emptyMap()
        // Id lookup order is params billId, then id, then routeBillId, then bill.billId, then
        // bill.id. Each later key is only the fallback for the earlier ones.
        asCreateLong(
            params["billId"],
            asCreateLong(
                params["id"],
                asCreateLong(
                    params["routeBillId"],
                    asCreateLong(requestedBill["billId"], asCreateLong(requestedBill["id"]))
                )
            )
        )
    }
    val requestedTargetUserId = remember(params) {
        val requestedTarget = asCreateMap(params["target"]) ?: emptyMap()
        asCreateLong(requestedTarget["userId"])
    }
    val snapshot = remember {
        // The cached snapshot is used only when three things hold. The requested id is unset or
        // matches the cache or the shared bill. The shared bill still matches the cached draft:
        // the same positive id, or both still unsaved. The target user is unchanged. Otherwise the
        // page starts fresh.
        CreatePageStateCache.peek()?.takeIf { cached ->
            val matchesRequestedBillId =
                requestedRouteBillId <= 0L || cached.routeBillId == requestedRouteBillId ||
                    billService.getBill().billId == requestedRouteBillId
            val matchesCachedDraft = if (cached.routeBillId > 0L) {
                billService.getBill().billId == cached.routeBillId
            } else {
                billService.getBill().billId <= 0L
            }
            matchesRequestedBillId &&
                matchesCachedDraft &&
                cached.targetUserId == requestedTargetUserId
        }
    }
    // The retained page can be shown as-is when the shared bill still belongs to this route and target.
    val canRestoreRetainedPage = remember(snapshot, requestedRouteBillId, requestedTargetUserId) {
        // Unlike the snapshot check, this also covers a return from a child page before any
        // snapshot was stored. It compares the shared bill's current id and target user against
        // what this route asked for.
        val currentBillId = billService.getBill().billId
        val currentTargetUserId = billService.getTarget()?.userId ?: 0L
        val matchesBill = if (requestedRouteBillId > 0L) {
            currentBillId == requestedRouteBillId
        } else if (snapshot != null && snapshot.routeBillId > 0L) {
            currentBillId == snapshot.routeBillId
        } else {
            currentBillId <= 0L
        }
        (snapshot != null || CreatePageStateCache.isChildNavigating()) &&
            matchesBill &&
            currentTargetUserId == requestedTargetUserId
    }
    val navigatingToChildState = remember { mutableStateOf(false) }
    val isLeavingPageState = remember { mutableStateOf(false) }
    // Reuses the snapshot's id only when it is negative, otherwise takes the negated current
    // millis. Negative ids never collide with positive server bill ids, and a restored page keeps
    // the temp id it was registered under.
    val tempRouteBillId = remember {
        snapshot?.routeBillId?.takeIf { it < 0L } ?: -System.currentTimeMillis()
    }
    // The minus sign is stripped, so a temp id of -123456 gives "car_create_top_price_cb_123456".
    val carPriceCallbackId = remember {
        "car_create_top_price_cb_" + tempRouteBillId.toString().removePrefix("-")
    }
    // Starts out of the loading state only when the retained page can be shown as-is. That avoids
    // flashing the skeleton on return from a child page.
    val isLoadingState = remember { mutableStateOf(!canRestoreRetainedPage) }
    val initErrorState = remember { mutableStateOf<CreateInitErrorType?>(null) }
    val initRetryVersionState = remember { mutableIntStateOf(0) }
    // With no snapshot, the page opens on tab 1.
    val currentTabState = remember { mutableIntStateOf(snapshot?.currentTabIndex ?: 1) }
    val pagerResetVersionState = remember { mutableIntStateOf(0) }
    val bodyToggleState = remember { mutableStateOf(false) }
    val topMenusState = remember { mutableStateOf(snapshot?.topMenus ?: asCreateBoolean(params["topMenus"], true)) }
    val routeBillIdState = remember { mutableLongStateOf(snapshot?.routeBillId ?: 0L) }
    val renderVersionState = remember { mutableIntStateOf(0) }
    val carSystemTagCarSystemState = remember {
        mutableStateOf(snapshot?.carSystemTagCarSystem?.takeIf { it.isNotBlank() } ?: if (canRestoreRetainedPage) billService.getBill().carSystem else "")
    }
    val carSystemTagTipState = remember {
        mutableStateOf(snapshot?.carSystemTagTip?.takeIf { it.isNotBlank() } ?: if (canRestoreRetainedPage) buildCarSystemTagTip(billService.getBill()) else "")
    }
    val carSystemTagClosedState = remember {
        mutableStateOf(snapshot?.carSystemTagClosed ?: if (canRestoreRetainedPage) billService.getBill().closed else false)
    }
    val topMenuDataState = remember {
        mutableStateOf<List<List<BillMenuItem>>>(snapshot?.topMenuData?.takeIf { it.isNotEmpty() } ?: if (canRestoreRetainedPage) {
            resolveBillMenus(billService.getBill(), billService.getBill().billId <= 0L, billService)
        } else {
            emptyList()
        })
    }
    val modifyFlagState = remember { mutableStateOf(snapshot?.isModifyBill ?: false) }
    val topMenuScrollState = rememberScrollState(snapshot?.topMenuScrollOffset ?: 0)
    val menuScrollIndexState = remember { mutableIntStateOf(snapshot?.basicScrollIndex ?: 0) }
    val menuScrollOffsetState = remember { mutableIntStateOf(snapshot?.basicScrollOffset ?: 0) }
    val basicShowMoreState = remember {
        // With no snapshot or isShowMore param, the basic section starts expanded for an existing
        // bill, a requested bill id, or recognized data.
        mutableStateOf(snapshot?.basicShowMore ?: asCreateBoolean(
            params["isShowMore"],
            billService.getBill().billId > 0L || requestedRouteBillId > 0L || asCreateMap(params["recognizeData"]) != null
        ))
    }
    val carCostScrollIndexState = remember { mutableIntStateOf(snapshot?.costScrollIndex ?: 0) }
    val carCostScrollOffsetState = remember { mutableIntStateOf(snapshot?.costScrollOffset ?: 0) }
    val carSoldScrollIndexState = remember { mutableIntStateOf(snapshot?.saleScrollIndex ?: 0) }
    val carSoldScrollOffsetState = remember { mutableIntStateOf(snapshot?.saleScrollOffset ?: 0) }
    val vinAutoOpenVersionState = remember { mutableIntStateOf(0) }
    val vinAutoQueryVersionState = remember { mutableIntStateOf(0) }
    val initializedState = remember { mutableStateOf(false) }
    val updatingViewState = remember { mutableStateOf(false) }
    val isSaveDialogVisibleState = remember { mutableStateOf(false) }
    val contractActionRunningState = remember { mutableStateOf(false) }
    val pendingOcrDuplicateNavigationState = remember { mutableStateOf(false) }

    val isEditingCarInfo = billService.isSaveButtonEnabled(modifyFlagState.value || isModifyBillFlow)
    val promptBlockOwner = rememberPromptBlockOwner("car-create")
    // Leave prompts are blocked only after the first load finishes and while there is something
    // savable.
    val shouldBlockPrompt = initializedState.value && !isLoadingState.value && isEditingCarInfo

    PromptBlockEffect(
        owner = promptBlockOwner,
        enabled = shouldBlockPrompt,
        reason = "车辆信息编辑中"
    )

    val routeIsAssess = asCreateBoolean(params["isAssess"], false)
    val routeIsSellCar = asCreateBoolean(params["isSellCar"], false) ||
        asCreateBoolean(params["sellCar"], false) ||
        asCreateBoolean(params["fromSellCar"], false)
    val latestHasInitialLoadCompleted = rememberUpdatedState(initializedState.value)

    // Keyed on the retry version as well as params, so bumping initRetryVersion reruns the whole
    // load after an error.
    LaunchedEffect(params, initRetryVersionState.intValue) {
        initErrorState.value = null
        initializedState.value = false
        updatingViewState.value = false
        // A failing overview-auth lookup counts as allowed. The route param can only turn it off.
        val overviewAuth = runCatching { getBookService().overviewAuth() }.getOrDefault(true) &&
            asCreateBoolean(params["overviewAuth"], true)
        val routeParams = params + ("overviewAuth" to overviewAuth)
        billService.setPageRouteParams(routeParams)
        // Rechecked here rather than reusing canRestoreRetainedPage, because child-navigation
        // state can change between composition and this effect.
        val restoreFromChild = canRestoreFromChild(canRestoreRetainedPage)
        isLoadingState.value = !restoreFromChild
        val bookId = currentBookId(params)
        // With no target in params, falls back to the runtime user. A missing book or user is
        // reported as a parameter error, and nothing is loaded.
        val targetUserId = requestedTargetUserId.takeIf { it > 0L } ?: getUserService().getRuntimeUserId()
        if (bookId <= 0L || targetUserId <= 0L) {
            initErrorState.value = CreateInitErrorType.Parameter
            isLoadingState.value = false
            return@LaunchedEffect
        }
        if (restoreFromChild) {
            if (CreatePageStateCache.consumeBasicExpandRequested()) {
                basicShowMoreState.value = true
            }
            // The child flag is cleared before re-registering, so the dispose effects below
            // release the bill again on a real exit.
            CreatePageStateCache.clearChildNavigating()
            navigatingToChildState.value = false
            registerBillService(billService, tempRouteBillId, routeBillIdState)
            val appliedOcrResult = applyPendingOcrResult(
                pendingOcrDuplicateNavigationState, billService, navigatingToChildState, routeBillIdState,
                tempRouteBillId, modifyFlagState, topMenuScrollState, currentTabState, topMenusState,
                carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState, topMenuDataState,
                menuScrollIndexState, menuScrollOffsetState, basicShowMoreState, carCostScrollIndexState,
                carCostScrollOffsetState, carSoldScrollIndexState, carSoldScrollOffsetState, latestOnNavigate
            )
            // A pending OCR duplicate navigation means the page is moving on. Rendering and server
            // refresh are skipped.
            if (pendingOcrDuplicateNavigationState.value) return@LaunchedEffect
            val appliedCostSaleUpdates = applyPendingCostSaleUpdates(
                requestedRouteBillId, billService, tempRouteBillId, routeBillIdState, modifyFlagState
            )
            billService.normalizeCostSaleLocalState()
            val isModifyBill = snapshot?.isModifyBill == true || billService.isModifyBill()
            modifyFlagState.value = isModifyBill
            isLoadingState.value = false
            initializedState.value = true
            refreshRender(
                billService, carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState,
                topMenuDataState, renderVersionState
            )
            val skipServerRefresh = CreatePageStateCache.consumeSkipNextServerRefresh()
            // The server refresh is skipped when OCR or cost/sale results were just applied, when
            // the cache asked to skip it, or when the bill has unsaved changes. In those cases a
            // reload would overwrite local edits.
            if (!appliedOcrResult && !appliedCostSaleUpdates && !skipServerRefresh && !isModifyBill) {
                refreshBillFromServer(
                    billService, scope, tempRouteBillId, routeBillIdState, isLoadingState, updatingViewState,
                    routeIsSellCar, params, modifyFlagState, isLeavingPageState, navigatingToChildState,
                    latestOnBack, carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState,
                    topMenuDataState, renderVersionState, true
                )
            }
            return@LaunchedEffect
        }

        // Up to seven load attempts, waiting a little longer after each failure.
        var detail: BillDetail? = null
        // Seven attempts with no wait after the last. Waits of 600, 1200, ... 3600 ms add up to
        // 12.6 s at most before the network error is shown.
        for (attempt in 0 until 7) {
            try {
                detail = withContext(Dispatchers.IO) { billService.loadBill(routeParams) }
                break
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (attempt < 6) {
                    delay((attempt + 1) * 600L)
                }
            }
        }
        if (detail == null) {
            initErrorState.value = CreateInitErrorType.Network
            isLoadingState.value = false
            return@LaunchedEffect
        }
        if (routeIsAssess) {
            detail.isAssess = true
        }
        registerBillService(billService, tempRouteBillId, routeBillIdState, detail)
        // Deleted and no-authority bills are still opened on the sell-car route.
        if (detail.deleted && !routeIsSellCar) {
            modifyFlagState.value = false
            isLoadingState.value = false
            Uni.showModal(content = "此车辆已被删除", showCancel = false) {
                leavePage(isLeavingPageState, navigatingToChildState, latestOnBack)
            }
            return@LaunchedEffect
        }
        if (detail.noAuthority && !routeIsSellCar) {
            modifyFlagState.value = false
            isLoadingState.value = false
            Uni.showModal(
                content = "您暂无权限查看该车辆信息！如需查看请联系账本管理员给您开通查看权限。",
                showCancel = false
            ) {
                leavePage(isLeavingPageState, navigatingToChildState, latestOnBack)
            }
            return@LaunchedEffect
        }
        billService.normalizeCostSaleLocalState()
        // The baseline is captured after normalizing, so normalization alone does not mark the
        // bill as modified.
        billService.captureCurrentBillBaseline()
        modifyFlagState.value = billService.isModifyBill()
        topMenusState.value = billService.getTopMenus()
        // Existing bills open on the tab requested by params. New drafts always open on tab 1.
        currentTabState.intValue = if (detail.billId > 0L) resolveInitialEditTabIndex(params) else 1
        isLoadingState.value = false
        initializedState.value = true
        refreshRender(
            billService, carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState,
            topMenuDataState, renderVersionState
        )
        if (detail.billId > 0L) {
            openInitialEditDestinations(
                params, scope, billService, routeIsAssess, tempRouteBillId, routeBillIdState,
                navigatingToChildState, modifyFlagState, topMenuScrollState, currentTabState, topMenusState,
                carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState, topMenuDataState,
                menuScrollIndexState, menuScrollOffsetState, basicShowMoreState, carCostScrollIndexState,
                carCostScrollOffsetState, carSoldScrollIndexState, carSoldScrollOffsetState, latestOnNavigate,
                renderVersionState, contractActionRunningState, isLeavingPageState, latestOnBack,
                carPriceCallbackId
            )
        }
        updatingViewState.value = true
        try {
            if (detail.billId > 0L) {
                withContext(Dispatchers.IO) { billService.loadBillExtras() }
            } else {
                coroutineScope {
                    billService.loadCreateDefaults()
                    refreshRender(
                        billService, carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState,
                        topMenuDataState, renderVersionState
                    )
                    // Bumping this version tells the body to auto-open the VIN entry for a new
                    // draft.
                    vinAutoOpenVersionState.intValue += 1
                }
                // The automatic VIN query runs only when the route asks for it and the draft
                // already has a VIN.
                if (asCreateBoolean(routeParams["queryVinImmediately"], false) && detail.carVIN.isNotBlank()) {
                    vinAutoQueryVersionState.intValue += 1
                }
            }
            // Applied only if the service still holds this exact bill object. A newer load may
            // have replaced it, and its state must not be overwritten.
            if (billService.getBill() === detail) {
                billService.normalizeCostSaleLocalState()
                // Defaults loaded into an untouched draft become part of the baseline. Once the
                // user has edited, the old baseline is kept so the edits still count.
                if (!modifyFlagState.value && !billService.isModifyBill()) {
                    billService.captureCurrentBillBaseline()
                }
                topMenusState.value = billService.getTopMenus()
                refreshRender(
                    billService, carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState,
                    topMenuDataState, renderVersionState
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed background refresh keeps the already loaded bill.
        } finally {
            // Same identity check, so a newer load's updating flag is not cleared by this one.
            if (billService.getBill() === detail) {
                updatingViewState.value = false
            }
        }
    }

    DisposableEffect(lifecycleOwner) {
        // Resume redraws from the service only after the first load and not while a child page is
        // open. A return from a child page is handled by the restore path in the load effect.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                latestHasInitialLoadCompleted.value &&
                !navigatingToChildState.value
            ) {
                refreshRender(
                    billService, carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState,
                    topMenuDataState, renderVersionState
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Keyed on the route bill id, so a change of id disposes and re-creates this effect.
    DisposableEffect(routeBillIdState.longValue) {
        onDispose {
            // The bill is kept registered while navigating to a child page, so it is still there
            // for the restore path.
            if (!navigatingToChildState.value) {
                billService.releaseRouteBill(routeBillIdState.longValue)
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // The per-instance preview service is dropped only when the page leaves for good, not
            // when it opens a child page.
            if (duplicateCarNumberPreview && duplicateTempRouteBillId > 0L && !navigatingToChildState.value) {
                CreatePageBillServiceStore.clear(duplicateTempRouteBillId)
            }
        }
    }

    // Reading the render version recomposes the page after each render refresh.
    renderVersionState.intValue
    val bill = billService.getBill()
    val isCreating = bill.billId <= 0L && requestedRouteBillId <= 0L
    val isAssessBill = routeIsAssess || bill.isAssess

    // Bumping the reset version rebuilds the pager at the current tab, clamped to the four pages
    // 0..3.
    val pagerState = key(pagerResetVersionState.intValue) {
        val tabIndex = currentTabState.intValue.coerceIn(0, 3)
        rememberPagerState(initialPage = tabIndex, pageCount = { 4 })
    }

    BackHandler(enabled = true) {
        requestLeavePage(
            billService, modifyFlagState, isLeavingPageState, navigatingToChildState, latestOnBack,
            isSaveDialogVisibleState, scope, tempRouteBillId, routeBillIdState, params, routeIsAssess,
            latestOnNavigate
        )
    }

    // The tab state drives the pager. The animation is skipped when the pager is already on that
    // page, which also stops the loop with the collector below.
    LaunchedEffect(currentTabState.intValue) {
        if (pagerState.currentPage != currentTabState.intValue) {
            pagerState.animateScrollToPage(currentTabState.intValue)
        }
    }

    LaunchedEffect(pagerState) {
        // Pairing the scroll flag with the settled page makes the pair change when a scroll ends,
        // and the settled page is then written back as the current tab.
        snapshotFlow { pagerState.isScrollInProgress to pagerState.settledPage }
            .distinctUntilChanged()
            .collect { (_, settledPage) ->
                currentTabState.intValue = settledPage
            }
    }

    // While loading, only the skeleton is shown. Its back action still goes through the same leave
    // check as the real page.
    if (isLoadingState.value) {
        CreateSkeletonPage(
            modifier = modifier,
            onBack = {
                requestLeavePage(
                    billService, modifyFlagState, isLeavingPageState, navigatingToChildState, latestOnBack,
                    isSaveDialogVisibleState, scope, tempRouteBillId, routeBillIdState, params, routeIsAssess,
                    latestOnNavigate
                )
            }
        )
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val navTitle = if (isCreating) "录入车辆" else "修改车辆"
        // Nav bar actions are hidden while an init error is shown.
        val navBarRight: (@Composable () -> Unit)? = if (initErrorState.value == null) {
            {
                CreateNavBarActions(
                    isAssessBill = isAssessBill,
                    isCreating = isCreating,
                    billService = billService,
                    scope = scope,
                    latestOnBack = latestOnBack,
                    topMenuScrollState = topMenuScrollState,
                    latestOnNavigate = latestOnNavigate,
                    params = params,
                    routeIsAssess = routeIsAssess,
                    isLeavingPage = isLeavingPageState,
                    navigatingToChild = navigatingToChildState,
                    tempRouteBillId = tempRouteBillId,
                    carPriceCallbackId = carPriceCallbackId,
                    routeBillId = routeBillIdState,
                    isModifyBill = modifyFlagState,
                    currentTabIndex = currentTabState,
                    topMenus = topMenusState,
                    carSystemTagCarSystem = carSystemTagCarSystemState,
                    carSystemTagTip = carSystemTagTipState,
                    carSystemTagClosed = carSystemTagClosedState,
                    topMenuData = topMenuDataState,
                    basicScrollIndex = menuScrollIndexState,
                    basicScrollOffset = menuScrollOffsetState,
                    basicShowMore = basicShowMoreState,
                    costScrollIndex = carCostScrollIndexState,
                    costScrollOffset = carCostScrollOffsetState,
                    saleScrollIndex = carSoldScrollIndexState,
                    saleScrollOffset = carSoldScrollOffsetState
                )
            }
        } else {
            null
        }

        NavBar(
            title = navTitle,
            onBack = {
                requestLeavePage(
                    billService, modifyFlagState, isLeavingPageState, navigatingToChildState, latestOnBack,
                    isSaveDialogVisibleState, scope, tempRouteBillId, routeBillIdState, params, routeIsAssess,
                    latestOnNavigate
                )
            },
            right = navBarRight
        )

        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            KeyboardBackgroundInteractionProvider {
                CreatePageContent(
                    focusManager = focusManager,
                    billService = billService,
                    isCreating = isCreating,
                    canRestoreRetainedPage = canRestoreRetainedPage,
                    topMenuScrollState = topMenuScrollState,
                    params = params,
                    routeIsAssess = routeIsAssess,
                    latestOnNavigate = latestOnNavigate,
                    scope = scope,
                    latestOnBack = latestOnBack,
                    isAssessBill = isAssessBill,
                    bill = bill,
                    routeIsSellCar = routeIsSellCar,
                    saveButtonEnabled = isEditingCarInfo,
                    initErrorType = initErrorState,
                    initRetryVersion = initRetryVersionState,
                    carSystemTagCarSystem = carSystemTagCarSystemState,
                    carSystemTagTip = carSystemTagTipState,
                    carSystemTagClosed = carSystemTagClosedState,
                    topMenus = topMenusState,
                    topMenuData = topMenuDataState,
                    tempRouteBillId = tempRouteBillId,
                    routeBillId = routeBillIdState,
                    navigatingToChild = navigatingToChildState,
                    isModifyBill = modifyFlagState,
                    currentTabIndex = currentTabState,
                    basicScrollIndex = menuScrollIndexState,
                    basicScrollOffset = menuScrollOffsetState,
                    basicShowMore = basicShowMoreState,
                    costScrollIndex = carCostScrollIndexState,
                    costScrollOffset = carCostScrollOffsetState,
                    saleScrollIndex = carSoldScrollIndexState,
                    saleScrollOffset = carSoldScrollOffsetState,
                    renderVersion = renderVersionState,
                    contractActionRunning = contractActionRunningState,
                    isLeavingPage = isLeavingPageState,
                    carPriceCallbackId = carPriceCallbackId,
                    pagerState = pagerState,
                    bodyToggle = bodyToggleState,
                    vinAutoOpenVersion = vinAutoOpenVersionState,
                    vinAutoQueryVersion = vinAutoQueryVersionState,
                    isLoading = isLoadingState
                )
            }
        }
    }
}
