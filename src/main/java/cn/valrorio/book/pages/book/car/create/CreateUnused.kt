/*
 * Supports the car create page with guards and navigation to child pages, handlers that write
 * event-bus payloads into the shared BillService bill, and composables for the page column, its
 * four pager pages, the statistics cards, an owner posting page and skeleton rows. Payloads are
 * written into service.bill, then shown by calling registerBillService and refreshRender with the
 * Compose state holders the caller owns. Those holders come in as parameters and are not stored
 * here, so every helper given them shares the caller's state. registerCreateEvents must run inside
 * a DisposableEffect, whose onDispose removes each listener and the observer it added.
 */
package cn.valrorio.book.pages.book.car.create
import androidx.compose.runtime.Composable
import cn.valrorio.book.pages.book.car.album.album.releaseCarAlbumUploadSession
import cn.valrorio.book.pages.book.car.create.components.clearPendingCarCostLocalUpdate
import cn.valrorio.book.pages.book.car.create.components.clearPendingCarSaleLocalUpdate
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.book.services.serviceRegistry
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.pager.rememberPagerState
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
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.create.components.applyCarCostLocalUpdateToBillService
import cn.valrorio.book.pages.book.car.create.components.applyCarSaleLocalUpdateToBillService
import cn.valrorio.book.pages.book.car.create.components.applyCarCreateOcrPayload
import cn.valrorio.book.pages.book.car.create.components.checkDuplicateVinForCarCreate
import cn.valrorio.book.pages.book.car.create.components.consumePendingCarCostLocalUpdate
import cn.valrorio.book.pages.book.car.create.components.consumePendingCarSaleLocalUpdate
import cn.valrorio.book.pages.book.car.create.components.extractCarCreateOcrVin
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.services.userService
import cn.valrorio.common.models.Book
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import cn.valrorio.book.pages.book.car.create.components.AssessStatistics
import cn.valrorio.book.pages.book.car.create.components.BillMenus
import cn.valrorio.book.pages.book.car.create.components.BillTabbar
import cn.valrorio.book.pages.book.car.create.components.CarSystemTag
import cn.valrorio.book.pages.book.car.create.components.Statistics
import cn.valrorio.common.components.customKeyboardPan
import androidx.compose.foundation.pager.PagerScope
import cn.valrorio.book.pages.book.car.create.components.PageBasic
import cn.valrorio.book.pages.book.car.create.components.PageCosts
import cn.valrorio.book.pages.book.car.create.components.PageMenus
import cn.valrorio.book.pages.book.car.create.components.PageSales
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.border
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.Skeleton
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.FormatUtil
import org.json.JSONObject
import cn.valrorio.common.models.BillDetailNotepad
import cn.valrorio.common.models.BillDetailNotepadPerson
import kotlin.sequences.asSequence
import org.json.JSONArray

/**
 * Opens the customer books route for sending this bill, after three guards that each stop with
 * feedback. No overview authority shows the read-only tip; an unsaved bill (billId 0 or below) and
 * a non-positive book id each show a failure toast. assess is clamped into 0..1 before it is sent,
 * so a caller passing 5 sends 1 and one passing -2 sends 0; onOpenSendBooks passes 1 and
 * onOpenSendBooksAlt passes 0.
 */
private fun openCustomerSendBooks(service: BillService, params: Map<String, Any>, navigator: State<(String, Map<String, Any>) -> Unit>, assess: Int) {
    // The authority check runs first, so a read-only user gets the read-only tip even when the
    // bill is also unsaved.
    if (!service.overviewAuth()) {
        service.showReadonlyTip()
        return
    }
    val bill = service.bill
    // The route receives bill.billId as sendBillId, so a bill that has never been saved (id still
    // 0 or below) cannot be sent and the method returns after the toast.
    if (bill.billId <= 0L) {
        Uni.showFailToast("\u8bf7\u5148\u4fdd\u5b58\u8f66\u8f86")
        return
    }
    // The book id comes from params through currentBookId, not from the bill, so it depends on
    // what the caller put into params.
    val bookId = currentBookId(params)
    if (bookId <= 0L) {
        Uni.showFailToast("\u8d26\u672c\u53c2\u6570\u5f02\u5e38")
        return
    }
    // The navigator is taken from the State at call time, so the callback stored in it most
    // recently is the one invoked; vin is sent as the bill's carVIN stands.
    currentNavigator(navigator).invoke(
        "pages/book/customer/books/books",
        mapOf(
            "showShop" to false,
            "sendBillId" to bill.billId,
            "bookId" to bookId,
            "vin" to bill.carVIN,
            "assess" to assess.coerceIn(0, 1),
            "backDelta" to 2
        )
    )
}

/**
 * Reacts to a detection-report update for the open bill. It drops the event when the bill is
 * unsaved or the event names a different bill; otherwise, in a coroutine on scope, it stores any
 * new report id, loads the report on the IO dispatcher and then reloads the bill from the server
 * with the caller's state holders.
 */
private fun handleDetectionReportUpdated(
    service: BillService,
    scope: CoroutineScope,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    isLoading: MutableState<Boolean>,
    isRefreshingPage: MutableState<Boolean>,
    routeIsSellCar: Boolean,
    params: Map<String, Any?>,
    isModifyBill: MutableState<Boolean>,
    isLeavingPage: MutableState<Boolean>,
    navigatingToChild: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    renderVersion: MutableIntState,
    event: Any,
) {
    val currentBillId = service.bill.billId
    if (currentBillId <= 0) return
    // An event without a positive bill id is treated as addressed to the open bill: with the bill
    // at 42, an event id of 0 becomes 42 and passes, while an event id of 7 returns here.
    val eventBillId = event.parseCreateEventBillId().takeIf { it > 0L } ?: currentBillId
    if (eventBillId != currentBillId) return
    // Parsed before the launch, so the coroutine works with the report id the event carried when
    // it arrived.
    val reportId = event.parseCreateEventReportId()
    scope.launch {
        // A parsed report id of 0 leaves bill.detectionReportId as it was, so such an event still
        // leads to a reload without clearing the stored id.
        if (reportId != 0L) {
            service.bill.detectionReportId = reportId
        }
        try {
            // withContext suspends the launched coroutine until loadDetectionReport returns on the
            // IO dispatcher, so the reload below never starts before the load has finished or
            // thrown; currentBillId is the id captured when the event arrived.
            withContext(Dispatchers.IO) {
                loadDetectionReport(service, currentBillId, reportId)
            }
        } catch (e: Throwable) {
            // A failed report load still triggers the bill reload below.
        }
        // Runs on scope after the load step, with tempRouteBillId and the caller's state holders
        // as given, so its results land in the page's own state.
        refreshBillFromServer(
            service,
            scope,
            tempRouteBillId,
            routeBillId,
            isLoading,
            isRefreshingPage,
            routeIsSellCar,
            params,
            isModifyBill,
            isLeavingPage,
            navigatingToChild,
            latestOnBack,
            carSystemTagCarSystem,
            carSystemTagTip,
            carSystemTagClosed,
            topMenuData,
            renderVersion,
        )
    }
}

/**
 * Applies one text field of the detection report from an event payload to the open bill. Events
 * naming another saved bill are ignored, while an event with no positive bill id applies to the
 * open bill. The value is read from the payload key named fieldKey, with the string of the "value"
 * entry passed to asCreateString; if it equals currentValue() nothing happens, so repeated
 * identical events neither mark the bill modified nor re-render.
 */
private fun applyDetectionReportFieldUpdate(
    service: BillService,
    isModifyBill: MutableState<Boolean>,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    renderVersion: MutableIntState,
    event: Any,
    fieldKey: String,
    currentValue: () -> String,
    onUpdate: (String) -> Unit,
) {
    val currentBillId = service.bill.billId
    if (currentBillId <= 0) return
    val eventBillId = event.parseCreateEventBillId()
    // An event bill id of 0 or below passes this check; only a positive id that differs returns.
    // With bill 42, event ids 42 and 0 continue and 43 stops.
    if (eventBillId > 0 && eventBillId != currentBillId) return
    val map = event.asCreateEventMap()
    val nextValue = map[fieldKey].asCreateString(map["value"].asCreateString())
    if (currentValue() == nextValue) return
    // The value is written through onUpdate before markModified, the modify flag,
    // registerBillService and refreshRender, so each later step runs against a bill that already
    // holds the new value.
    onUpdate(nextValue)
    service.markModified()
    setModifyBillFlag(isModifyBill, true)
    registerBillService(service, tempRouteBillId, routeBillId)
    refreshRender(service, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
}

/**
 * Same flow as applyDetectionReportFieldUpdate but for integer fields: the payload string is
 * trimmed and parsed, and the write, modified marking and re-render follow only when the parsed
 * number differs from currentValue().
 */
private fun applyDetectionReportIntFieldUpdate(
    service: BillService,
    isModifyBill: MutableState<Boolean>,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    renderVersion: MutableIntState,
    event: Any,
    fieldKey: String,
    currentValue: () -> Int,
    onUpdate: (Int) -> Unit,
) {
    val currentBillId = service.bill.billId
    if (currentBillId <= 0) return
    val eventBillId = event.parseCreateEventBillId()
    if (eventBillId > 0 && eventBillId != currentBillId) return
    val map = event.asCreateEventMap()
    val rawValue = map[fieldKey].asCreateString(map["value"].asCreateString()).trim()
    // Parsing falls through three steps: "12" gives 12; " 12.7 " is trimmed, fails toIntOrNull,
    // parses as a double and truncates to 12; "-3.9" gives -3; "99999999999" overflows Int, parses
    // as a double and saturates to 2147483647; text that is not a number gives 0, which is then
    // compared and written like any other value.
    val nextValue = rawValue.toIntOrNull()
        ?: rawValue.toDoubleOrNull()?.toInt()
        ?: 0
    if (currentValue() == nextValue) return
    onUpdate(nextValue)
    service.markModified()
    setModifyBillFlag(isModifyBill, true)
    registerBillService(service, tempRouteBillId, routeBillId)
    refreshRender(service, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
}


/**
 * Opens the add-cost child page. It returns silently unless ensureOverviewAuthForEdit and
 * service.canAddCost both pass, then selects tab 2 and hands PageCreateRoutes.openCostPage a bill
 * id and the params. The route callback forwards the route and its parameters to navigateToChild
 * with every scroll index, offset, expansion flag and menu state the caller owns, so the child
 * navigation can act on the page's whole view state.
 */
fun openAddCostPage(
    service: BillService,
    tempRouteBillId: Long,
    params: Map<String, Any?>?,
    currentTabIndex: MutableIntState,
    routeBillId: MutableLongState,
    navigatingToChild: MutableState<Boolean>,
    isModifyBill: MutableState<Boolean>,
    topMenuScrollState: ScrollState,
    topMenus: MutableState<Boolean>,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    basicScrollIndex: MutableIntState,
    basicScrollOffset: MutableIntState,
    basicShowMore: MutableState<Boolean>,
    costScrollIndex: MutableIntState,
    costScrollOffset: MutableIntState,
    saleScrollIndex: MutableIntState,
    saleScrollOffset: MutableIntState,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    if (!ensureOverviewAuthForEdit(service)) {
        return
    }
    if (!service.canAddCost()) {
        return
    }
    // Index 2 is the page that bookCarCreateCreateViewLambda276 renders as PageCosts, and it is
    // set before the route opens.
    setTabIndex(currentTabIndex, 2)
    // A saved bill id takes precedence over the temporary route id.
    PageCreateRoutes.openCostPage(
        service,
        routeBillIdOf(routeBillId).takeIf { it != 0L } ?: tempRouteBillId,
        params
    ) { route, navParams ->
        navigateToChild(
            service,
            navigatingToChild,
            routeBillId,
            tempRouteBillId,
            isModifyBill,
            topMenuScrollState,
            currentTabIndex,
            topMenus,
            carSystemTagCarSystem,
            carSystemTagTip,
            carSystemTagClosed,
            topMenuData,
            basicScrollIndex,
            basicScrollOffset,
            basicShowMore,
            costScrollIndex,
            costScrollOffset,
            saleScrollIndex,
            saleScrollOffset,
            latestOnNavigate,
            route,
            navParams
        )
    }
}

/**
 * Opens the add-sale child page like openAddCostPage, with tab 3 and
 * PageCreateRoutes.openSalePage, but adds a vipOk check run on the IO dispatcher inside a
 * coroutine on scope. The authority and canAddSale guards run synchronously before the coroutine;
 * if vipOk returns false, or scope is cancelled while it runs, the tab stays unchanged and nothing
 * opens.
 */
fun openAddSalePage(
    service: BillService,
    scope: CoroutineScope,
    tempRouteBillId: Long,
    params: Map<String, Any?>?,
    currentTabIndex: MutableIntState,
    routeBillId: MutableLongState,
    navigatingToChild: MutableState<Boolean>,
    isModifyBill: MutableState<Boolean>,
    topMenuScrollState: ScrollState,
    topMenus: MutableState<Boolean>,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    basicScrollIndex: MutableIntState,
    basicScrollOffset: MutableIntState,
    basicShowMore: MutableState<Boolean>,
    costScrollIndex: MutableIntState,
    costScrollOffset: MutableIntState,
    saleScrollIndex: MutableIntState,
    saleScrollOffset: MutableIntState,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    if (!ensureOverviewAuthForEdit(service)) {
        return
    }
    if (!service.canAddSale()) {
        return
    }
    scope.launch {
        val vipOk = withContext(Dispatchers.IO) { vipOk() }
        if (!vipOk) return@launch
        // The tab is switched only after vipOk succeeds, so a refused check leaves the current tab
        // selected.
        setTabIndex(currentTabIndex, 3)
        // As on the cost path, a non-zero routeBillId wins over tempRouteBillId; it is read here,
        // after the suspension, so a value set while vipOk ran is the one used.
        PageCreateRoutes.openSalePage(
            service,
            routeBillIdOf(routeBillId).takeIf { it != 0L } ?: tempRouteBillId,
            params
        ) { route, navParams ->
            navigateToChild(
                service,
                navigatingToChild,
                routeBillId,
                tempRouteBillId,
                isModifyBill,
                topMenuScrollState,
                currentTabIndex,
                topMenus,
                carSystemTagCarSystem,
                carSystemTagTip,
                carSystemTagClosed,
                topMenuData,
                basicScrollIndex,
                basicScrollOffset,
                basicShowMore,
                costScrollIndex,
                costScrollOffset,
                saleScrollIndex,
                saleScrollOffset,
                latestOnNavigate,
                route,
                navParams
            )
        }
    }
}

/**
 * Handles one result of the bill menu. It first removes its own EventUtil listener for
 * callbackKey, then runs openBillMenuCoroutine with the event and the menu's title, subtitle,
 * notes and tab state. The coroutine runs in a new CoroutineScope on Dispatchers.Main.immediate
 * created per call, so when called on the main thread it starts at once and runs up to its first
 * suspension before this function returns.
 */
internal fun openBillMenuResultHandler(
    callbackId: () -> String?,
    callbackKey: String,
    service: BillService,
    showFlag: MutableState<Boolean>,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    showNotes: MutableState<Boolean>,
    selectedTab: MutableIntState,
    event: Any?
) {
    // callbackId is a function, so the id is read now, at the time the result arrives; a null id
    // skips the removal and the menu work still runs.
    callbackId()?.let { EventUtil.off(callbackKey, it) }
    CoroutineScope(Dispatchers.Main.immediate).launch {
        openBillMenuCoroutine(
            service, event, showFlag, title, subtitle, showNotes, selectedTab
        )
    }
}

/**
 * 注册创建页的事件监听与生命周期观察者，销毁时全部注销。
 */
private fun DisposableEffectScope.registerCreateEvents(
    eventName: String,
    owner: LifecycleOwner,
    service: BillService,
    scope: CoroutineScope,
    billId: Long,
    billIdState: MutableLongState,
    detailLoadedState: MutableState<Boolean>,
    errorMessageState: MutableState<String>,
    forceFlag: Boolean,
    positionMap: MutableMap<String, Int>,
    modifyState: MutableState<Boolean>,
    pageDataState: MutableState<Any?>,
    loadingState: MutableState<Boolean>,
    bannerState: State<BannerType>,
    titleState: MutableState<String>,
    subtitleState: MutableState<String>,
    showMenusState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    tabState: MutableIntState,
    mainBillId: Long,
    pageState1: MutableIntState,
    pageState2: MutableIntState,
    pageState3: MutableIntState,
    pageState4: MutableState<Boolean>,
    pageState5: MutableIntState,
    pageState6: MutableIntState,
    pageState7: MutableIntState,
    pageState8: MutableIntState,
    pageState9: MutableIntState,
    lifecycleActiveState: State<Boolean>,
    pendingRefreshState: MutableState<Boolean>,
    scrollState: ScrollState,
    stateData: MutableState<Int>,
    stateBanner: State<BannerType>
): DisposableEffectResult {
    // refreshBill only acts when the open bill is saved and the event names exactly that bill: an
    // event whose parsed bill id is 0 is ignored here, unlike the local-profit listener below. The
    // payload's force entry, read through asCreateBoolean(false), is passed on to
    // refreshBillFromServer.
    val refreshBillEvent = EventUtil.on("refreshBill") {
        // 主动接受车辆详情数据，但需要校验事件对应的单据 ID，避免其他单据的刷新事件写入当前页面。
        val currentBillId = service.bill.billId
        val eventBillId = it.parseCreateEventBillId()
        if (currentBillId > 0L && eventBillId == currentBillId) {
            val forceRefresh = it.asCreateEventMap()["force"].asCreateBoolean(false)
            refreshBillFromServer(
                service,
                scope,
                billId,
                billIdState,
                detailLoadedState,
                errorMessageState,
                forceFlag,
                positionMap,
                modifyState,
                pageDataState,
                loadingState,
                bannerState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                forceRefresh
            )
        }
    }
    // Local profit updates accept an event with parsed bill id 0 as well as one naming the open
    // bill; an unsaved bill (id 0 or below) ignores them. The payload map goes to
    // applyLocalProfitUpdated before registerBillService and refreshRender run.
    val localProfitEvent = EventUtil.on("car-profit.local-updated") {
        // 利润页本地更新后只刷新本地状态。
        val currentBillId = service.bill.billId
        val eventBillId = it.parseCreateEventBillId()
        if (currentBillId > 0L && (eventBillId == 0L || eventBillId == currentBillId)) {
            service.applyLocalProfitUpdated(it.asCreateEventMap())
            registerBillService(service, billId, billIdState)
            refreshRender(service, titleState, subtitleState, showMenusState, menusState, tabState)
        }
    }
    // Customer events carry a nested customer map; an empty one is ignored. The second argument to
    // applySaleInfoFromPagePayload is true only while the bill is unsaved (billId 0 or below), and
    // markLocalChildUpdated is recorded before the re-render.
    val customerEvent = EventUtil.on("car-create.customer") {
        val customer = it.asCreateEventMap()["customer"].asCreateEventMap()
        if (customer.isNotEmpty()) {
            service.applySaleInfoFromPagePayload(
                mapOf("customer" to customer),
                service.bill.billId <= 0L
            )
            registerBillService(service, billId, billIdState)
            CreatePageStateCache.markLocalChildUpdated()
            refreshRender(service, titleState, subtitleState, showMenusState, menusState, tabState)
        }
    }
    // This listener checks neither payload nor bill id, so every wholesaleStatus event calls
    // enableWholesaleRequiredHints on the open bill's service and re-renders.
    val wholesaleStatusEvent = EventUtil.on("car-create.wholesaleStatus") {
        service.enableWholesaleRequiredHints()
        // 只标记本地状态更新并刷新当前页，不整单重拉。
        CreatePageStateCache.markLocalChildUpdated()
        registerBillService(service, billId, billIdState)
        refreshRender(service, titleState, subtitleState, showMenusState, menusState, tabState)
    }
    // Passes the raw event on; the bill-id filter and the report reload live in
    // handleDetectionReportUpdated.
    val detectionReportEvent = EventUtil.on("car-create.updateDetectionReport") {
        handleDetectionReportUpdated(
            service,
            scope,
            billId,
            billIdState,
            detailLoadedState,
            errorMessageState,
            forceFlag,
            positionMap,
            modifyState,
            pageDataState,
            loadingState,
            bannerState,
            titleState,
            subtitleState,
            showMenusState,
            menusState,
            tabState,
            it
        )
    }
    // eventName is supplied by the caller, so both this price listener and its removal in
    // onDispose follow that name. An empty payload is dropped before any write.
    val priceEvent = EventUtil.on(eventName) {
        val map = it.asCreateEventMap()
        if (map.isEmpty()) return@on
        // 价格页回传的数据写回单据，并同步修改标记
        service.applyPriceDataFromPage(map)
        // The modify state is copied from service.isModifyBill() instead of being set to true, so
        // it ends up false if the bill still reports no modification after the price data is
        // applied.
        modifyState.value = service.isModifyBill()
        CreatePageStateCache.markLocalChildUpdated()
        registerBillService(service, billId, billIdState)
        refreshRender(service, titleState, subtitleState, showMenusState, menusState, tabState)
    }
    // The id to release falls back to billIdState when the bill is unsaved: bill id 0 with
    // billIdState 15 releases 15, while bill id 42 releases 42 whatever billIdState holds. Page
    // positions are reset and loadingState is forced to false before the cached page state is
    // released.
    val mainGoHomeEvent = EventUtil.on("mainGoHomeRefresh") {
        // 回到首页时重置页面位置，并释放当前单据的页面状态缓存
        val currentBillId = service.bill.billId.takeIf { id -> id > 0L } ?: billIdState.longValue
        resetPagePosition(
            positionMap,
            service,
            mainBillId,
            pageState1,
            pageState2,
            pageState3,
            pageState4,
            pageState5,
            pageState6,
            pageState7,
            pageState8,
            pageState9
        )
        loadingState.value = false
        releaseCarCreatePageState(currentBillId)
    }
    // 检测报告各字段的编辑事件，保留事件名以便销毁时注销
    val detectionReportEditListeners = listOf(
        "car-create.updateCarStar" to EventUtil.on("car-create.updateCarStar") {
            // carStar and servCosts go through the integer variant, so their payloads are parsed
            // as numbers; the other eight fields are compared and stored as strings. Each listener
            // id is paired with its event name because EventUtil.off needs both in onDispose.
            applyDetectionReportIntFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "carStar",
                { service.bill.carStar },
                { value -> service.bill.carStar = value }
            )
        },
        "car-create.updateEstPrice" to EventUtil.on("car-create.updateEstPrice") {
            // String fields are read and written on service.bill through the two lambdas, so the
            // shared helper only needs the payload key and never touches the field itself.
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "estPrice",
                { service.bill.estPrice },
                { value -> service.bill.estPrice = value }
            )
        },
        "car-create.updateServCosts" to EventUtil.on("car-create.updateServCosts") {
            // servCosts is compared and stored as an Int, hence the integer helper, as for carStar
            // above.
            applyDetectionReportIntFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "servCosts",
                { service.bill.servCosts },
                { value -> service.bill.servCosts = value }
            )
        },
        "car-create.updateAssessPrice" to EventUtil.on("car-create.updateAssessPrice") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "assessPrice",
                { service.bill.assessPrice },
                { value -> service.bill.assessPrice = value }
            )
        },
        "car-create.updateOwnerPrice" to EventUtil.on("car-create.updateOwnerPrice") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "ownerPrice",
                { service.bill.ownerPrice },
                { value -> service.bill.ownerPrice = value }
            )
        },
        "car-create.updateConditionRemarks" to EventUtil.on("car-create.updateConditionRemarks") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "conditionRemarks",
                { service.bill.conditionRemarks },
                { value -> service.bill.conditionRemarks = value }
            )
        },
        "car-create.updateEstPriceRemarks" to EventUtil.on("car-create.updateEstPriceRemarks") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "estPriceRemarks",
                { service.bill.estPriceRemarks },
                { value -> service.bill.estPriceRemarks = value }
            )
        },
        "car-create.updateServCostsRemarks" to EventUtil.on("car-create.updateServCostsRemarks") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "servCostsRemarks",
                { service.bill.servCostsRemarks },
                { value -> service.bill.servCostsRemarks = value }
            )
        },
        "car-create.updateAssessPriceRemarks" to EventUtil.on("car-create.updateAssessPriceRemarks") {
            applyDetectionReportFieldUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it,
                "assessPriceRemarks",
                { service.bill.assessPriceRemarks },
                { value -> service.bill.assessPriceRemarks = value }
            )
        },
        "car-create.updateOwnerPriceRemarks" to EventUtil.on("car-create.updateOwnerPriceRemarks") {
            // Owner price remarks go through handleOwnerPriceRemarksUpdate instead of the shared
            // field helpers used by the nine listeners above.
            handleOwnerPriceRemarksUpdate(
                service,
                modifyState,
                billId,
                billIdState,
                titleState,
                subtitleState,
                showMenusState,
                menusState,
                tabState,
                it
            )
        }
    )
    // The observer forwards every lifecycle event with its source to handleLifecycleEvent along
    // with the page state; it holds no state of its own.
    val observer = LifecycleEventObserver { source, event ->
        handleLifecycleEvent(
            scope,
            lifecycleActiveState,
            loadingState,
            pendingRefreshState,
            service,
            pageState4,
            billIdState,
            billId,
            modifyState,
            scrollState,
            pageState1,
            stateData,
            titleState,
            subtitleState,
            showMenusState,
            menusState,
            pageState2,
            pageState3,
            pageState5,
            pageState6,
            pageState7,
            pageState8,
            stateBanner,
            mainBillId,
            tabState,
            detailLoadedState,
            errorMessageState,
            forceFlag,
            positionMap,
            pageDataState,
            bannerState,
            source,
            event
        )
    }
    // The Lifecycle library brings a newly added observer up to the owner's current state, so
    // handleLifecycleEvent can receive catch-up events such as ON_CREATE, ON_START and ON_RESUME
    // right away when the page is already resumed.
    owner.lifecycle.addObserver(observer)
    // onDispose removes all seventeen listeners registered above, each under the same event name
    // it was added with, plus the lifecycle observer; a listener added here without a matching off
    // would stay registered with EventUtil after the page leaves.
    return onDispose {
        // 注销全部事件监听，并移除生命周期观察者
        EventUtil.off("refreshBill", refreshBillEvent)
        EventUtil.off("car-profit.local-updated", localProfitEvent)
        EventUtil.off("car-create.customer", customerEvent)
        EventUtil.off("car-create.wholesaleStatus", wholesaleStatusEvent)
        EventUtil.off("car-create.updateDetectionReport", detectionReportEvent)
        EventUtil.off(eventName, priceEvent)
        EventUtil.off("mainGoHomeRefresh", mainGoHomeEvent)
        detectionReportEditListeners.forEach { (name, id) -> EventUtil.off(name, id) }
        owner.lifecycle.removeObserver(observer)
    }
}

// Routes a detection report value for the owner price remarks through the page's field update.
private fun BillService.updateOwnerPriceRemarks(
    value: Any?,
    applyDetectionReportFieldUpdate: (Any?, String, () -> String, (String) -> Unit) -> Unit,
) {
    // The owner price remarks are read from bill but written through applyOwnerPriceRemarks rather
    // than a direct field assignment; value and the key are handed to the caller's update function
    // unchanged.
    applyDetectionReportFieldUpdate(
        value,
        "ownerPriceRemarks",
        { bill.ownerPriceRemarks },
        { applyOwnerPriceRemarks(it) },
    )
}

/**
 * Action button that either sends the assessment to stock or opens the car price page; label and
 * action are picked from the same isAssessButton value. The click lambda is remembered under eight
 * keys, and values outside that list, such as detectionRequestId and scanId, are the ones captured
 * when those keys last changed, so a value the click must see fresh needs to join the keys.
 */
@Composable
private fun AssessButton(
    canSendToStock: Boolean,
    stockSent: Boolean,
    billServiceRef: BillService,
    saveScope: CoroutineScope,
    saveAndExitAction: State<() -> Unit>,
    scrollState: ScrollState,
    serialNo: State<String>,
    carPriceParams: Map<String, Any?>,
    fromDetectionReport: Boolean,
    stockSubmitting: MutableState<Boolean>,
    carPricePageOpen: MutableState<Boolean>,
    detectionRequestId: Long,
    scanId: String,
    lastProcessedRequestId: MutableLongState,
    pendingCarPriceOpenPayload: MutableState<String>,
    pendingCarPriceOpenRequestId: MutableIntState,
    hydratedFromSnapshot: MutableState<Boolean>,
    resumeLifecycleStarted: MutableState<Boolean>,
    effectiveCarPriceScope: MutableState<Boolean>,
    carPriceOpenPerfLabel: MutableState<String>,
    carPriceOpenPerfDebugLine: MutableState<String>,
    pendingScrollIndex: MutableIntState,
    pendingScrollOffset: MutableIntState,
    carPriceOpenPerfMeasured: MutableState<Boolean>,
    reportFieldVersion: MutableIntState,
    photoCount: MutableIntState,
    videoCount: MutableIntState,
    attachmentCount: MutableIntState,
) {
    // isAssessButton is true only while canSendToStock is true and stockSent is false; once
    // stockSent turns true the same button opens the car price page.
    val isAssessButton = canSendToStock && !stockSent
    val clickAction = remember(
        isAssessButton,
        billServiceRef,
        saveScope,
        saveAndExitAction,
        scrollState,
        serialNo,
        carPriceParams,
        fromDetectionReport,
    ) {
        {
            // Either sends the assessment to stock or opens the car price page.
            if (isAssessButton) {
                // The stock path gets stockSubmitting, carPricePageOpen and the save-and-exit
                // action; saveAndExitAction is a State, so whatever reads it inside gets the
                // action stored most recently.
                onAssessToStockClick(billServiceRef, saveScope, stockSubmitting, carPricePageOpen, saveAndExitAction)
            } else {
                // The price-page path receives the pending-open, performance and count state
                // holders the caller owns, so openCarPricePage can read and write the caller's
                // state directly.
                openCarPricePage(
                    billServiceRef,
                    detectionRequestId,
                    carPriceParams,
                    fromDetectionReport,
                    scanId,
                    carPricePageOpen,
                    lastProcessedRequestId,
                    pendingCarPriceOpenPayload,
                    scrollState,
                    pendingCarPriceOpenRequestId,
                    hydratedFromSnapshot,
                    resumeLifecycleStarted,
                    effectiveCarPriceScope,
                    carPriceOpenPerfLabel,
                    carPriceOpenPerfDebugLine,
                    pendingScrollIndex,
                    pendingScrollOffset,
                    carPriceOpenPerfMeasured,
                    reportFieldVersion,
                    photoCount,
                    videoCount,
                    attachmentCount,
                    serialNo,
                )
            }
        }
    }

    // 44 dp tall, with the press effect placed on the right and shaping only the left corners at a
    // 15 dp radius.
    Box(
        modifier =
            Modifier
                .height(44.dp)
                .pressEffectClickable(
                    position = PressPosition.Right,
                    targetCorner = setOf(PressSide.Left),
                    cornerRadius = 15.dp,
                    onClick = clickAction,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // One of two fixed labels, chosen by isAssessButton, drawn on one line in a color resource
        // and ellipsized when it does not fit.
        Text(
            text = if (isAssessButton) "\u53d1\u9001\u5230\u5e93\u5b58" else "\u8f66\u8f86\u6807\u4ef7",
            color = colorResource(R.color.color_C40000),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// Main column of the create page: the error page when initialisation failed,
// otherwise the system tag, bill menus, statistics, the page pager and the tab bar.
// Tapping the content clears the current focus.
@Composable
private fun BookCarCreatePageContentLambda287(
    manager: FocusManager,
    service: BillService,
    isInitLoading: kotlin.Boolean,
    lightTabBarHidden: kotlin.Boolean,
    scrollState: ScrollState,
    query: MutableMap<String, String>,
    isCustomerSell: kotlin.Boolean,
    tempBillId: State<Int?>,
    scope: CoroutineScope,
    billId: State<Int?>,
    useDemoConfig: kotlin.Boolean,
    billDetail: BillDetail,
    showSellApplySubmit: kotlin.Boolean,
    isLightTabBarEnabled: kotlin.Boolean,
    initErrorType: MutableState<CreateInitErrorType?>,
    errorRetryCounter: MutableIntState,
    billInputMenuItems: MutableState<Map<String, TemplateDetailItem>?>,
    resolvedCostsTemplate: MutableState<TemplateDataType?>,
    salePageTemplate: MutableState<TemplateDataType?>,
    inputsVisible: MutableState<Boolean>,
    menuTemplateRows: MutableState<List<List<BillMenuItem>>>,
    priceDetail: kotlin.Long,
    billTimestamp: MutableLongState,
    flag: MutableState<CarBaseData.BillCostsFlag?>,
    isCurrentTabSale: MutableState<Boolean>,
    selectedTabIndex: MutableIntState,
    costInitCallbackCounter: MutableIntState,
    taxTypeInitCallbackCounter: MutableIntState,
    pageCount: MutableState<Int>,
    pageCount1: MutableIntState,
    onceBillDetailInRemarkRef: MutableIntState,
    pageCount2: MutableIntState,
    dfsCounter: MutableIntState,
    tabBarRefreshKey: MutableIntState,
    viewportSize: MutableState<Size>,
    onceFailCountRef: MutableState<Boolean>,
    sourceId: String,
    pagerState: PagerState,
    isPagerScrollLocked: MutableState<Boolean>,
    carSourceInInit: MutableIntState,
    currentTabIndex: MutableIntState,
    isTabbarLocked: MutableState<Boolean>,
) = Column(
    modifier = Modifier
        .fillMaxSize()
        .pointerInput(manager) {
            // The gesture block is keyed on manager, so it restarts if a different FocusManager is
            // passed; a tap that reaches this handler clears focus from whichever field holds it.
            detectTapGestures(onTap = { manager.clearFocus() })
        },
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    // A non-null initErrorType replaces the whole column content with the error page; the retry
    // callback only increments errorRetryCounter, so whatever retries the initialisation has to
    // observe that counter.
    val errorType = initErrorType.value
    if (errorType != null) {
        CreateErrorPage(
            errorType,
            {
                errorRetryCounter.intValue = errorRetryCounter.intValue + 1
            }
        )
    } else {
        // The tag is editable unless the light tab bar is hidden, and receives the input menu
        // items and the two templates as their states currently hold them.
        CarSystemTag(
            service = service,
            inputMenuItems = billInputMenuItems.value,
            costsTemplate = resolvedCostsTemplate.value,
            saleTemplate = salePageTemplate.value,
            isLoading = isInitLoading,
            isEditable = !lightTabBarHidden
        )
        val showMenuBar = inputsVisible.value
        val menuItems = menuTemplateRows.value
        // Remembered under seven keys only; the counters and template states passed to
        // BookCarCreatePage_MenuState are state holders, but priceDetail is a plain Long that is
        // not a key, so the handler keeps the value from when the keys last changed.
        val onMenuAction = remember(
            service,
            query,
            isCustomerSell,
            scrollState,
            tempBillId,
            scope,
            billId
        ) {
            BookCarCreatePage_MenuState(
                service,
                scope,
                isCustomerSell,
                query,
                priceDetail,
                billTimestamp,
                flag,
                isCurrentTabSale,
                scrollState,
                selectedTabIndex,
                inputsVisible,
                billInputMenuItems,
                resolvedCostsTemplate,
                salePageTemplate,
                menuTemplateRows,
                costInitCallbackCounter,
                taxTypeInitCallbackCounter,
                pageCount,
                pageCount1,
                onceBillDetailInRemarkRef,
                pageCount2,
                dfsCounter,
                tempBillId,
                tabBarRefreshKey,
                viewportSize,
                onceFailCountRef,
                billId,
                sourceId
            )
        }
        BillMenus(
            service = service,
            visible = showMenuBar,
            rows = menuItems,
            scrollState = scrollState,
            onItemClick = onMenuAction
        )
        // Wrapping the statistics in key(tabBarRefreshKey) means each change of that counter
        // disposes and recreates them, dropping any state they remembered.
        key(tabBarRefreshKey.intValue) {
            // useDemoConfig chooses between the two statistics composables; both report tab
            // changes by writing selectedTabIndex.
            if (useDemoConfig) {
                AssessStatistics(
                    service = service,
                    onIndexChange = { index ->
                        selectedTabIndex.intValue = index
                    }
                )
            } else {
                Statistics(
                    service = service,
                    detail = billDetail,
                    onIndexChange = { index ->
                        selectedTabIndex.intValue = index
                    }
                )
            }
        }
        // weight(1f) gives the pager whatever height the column has left after the unweighted rows
        // above and the tab bar below are measured.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().customKeyboardPan(),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false
        ) {
            // userScrollEnabled only blocks swipes; pagerState can still be scrolled from code
            // while isPagerScrollLocked is true. Each page index is rendered by
            // BookCarCreatePageTabContent.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !isPagerScrollLocked.value,
                pageContent = { page ->
                    BookCarCreatePageTabContent(
                        service,
                        scope,
                        query,
                        isCustomerSell,
                        scrollState,
                        tempBillId,
                        billId,
                        priceDetail,
                        inputsVisible,
                        menuTemplateRows,
                        billTimestamp,
                        flag,
                        isCurrentTabSale,
                        selectedTabIndex,
                        billInputMenuItems,
                        resolvedCostsTemplate,
                        salePageTemplate,
                        costInitCallbackCounter,
                        taxTypeInitCallbackCounter,
                        pageCount,
                        pageCount1,
                        onceBillDetailInRemarkRef,
                        pageCount2,
                        dfsCounter,
                        tabBarRefreshKey,
                        viewportSize,
                        onceFailCountRef,
                        sourceId,
                        carSourceInInit,
                        currentTabIndex,
                        isPagerScrollLocked,
                        page
                    )
                }
            )
        }
        // The send and cancel bar appears only when showSellApplySubmit is set and initial loading
        // has ended; its two handlers are remembered per service, query and tempBillId.
        if (showSellApplySubmit && !isInitLoading) {
            val onSendClicked = remember(service, query, tempBillId) {
                BookCarCreatePageSendState(
                    service,
                    query,
                    tempBillId
                )
            }
            val onCanceledClicked = remember(service, query, tempBillId) {
                BookCarCreatePageInitInCreateMode(
                    service,
                    query,
                    tempBillId
                )
            }
            CustomerSellCarSendBar(
                onSendClicked,
                onCanceledClicked
            )
        }
        // These values are read on every recomposition, so the tab bar follows selectedTabIndex,
        // the lock flag and the authority helpers without extra remembering.
        val tabValue = selectedTabIndex.intValue
        val isOpenBill = tabbarCanModifyInfo(service)
        val billTabbarEditable = !isTabbarLocked.value
        val showCostPage = showCostAddBtn(service)
        val showSalePage = showSaleAddBtn(service)
        // This index callback is not remembered, so BillTabbar receives a new lambda instance on
        // every recomposition of this column.
        val onClickCallback: (Int) -> Unit = { index ->
            selectedTabIndex.intValue = index
        }
        // The tab-select, add and add-cost handlers are each remembered under their own key list;
        // their other arguments are state holders or values captured when those keys last changed.
        val onTabClickCallback = remember(
            service,
            query,
            scrollState,
            tempBillId
        ) {
            BookCarCreatePageEntrySetReturnEventStateHandler(
                service,
                priceDetail,
                query,
                selectedTabIndex,
                billTimestamp,
                flag,
                isCurrentTabSale,
                scrollState,
                inputsVisible,
                billInputMenuItems,
                resolvedCostsTemplate,
                salePageTemplate,
                menuTemplateRows,
                costInitCallbackCounter,
                taxTypeInitCallbackCounter,
                pageCount,
                pageCount1,
                onceBillDetailInRemarkRef,
                pageCount2,
                dfsCounter,
                tempBillId
            )
        }
        val onAddBillDetail = remember(
            service,
            scope,
            query,
            scrollState,
            tempBillId
        ) {
            BookCarCreatePageToggleInfoHandler(
                service,
                scope,
                priceDetail,
                query,
                selectedTabIndex,
                billTimestamp,
                flag,
                isCurrentTabSale,
                scrollState,
                inputsVisible,
                billInputMenuItems,
                resolvedCostsTemplate,
                salePageTemplate,
                menuTemplateRows,
                costInitCallbackCounter,
                taxTypeInitCallbackCounter,
                pageCount,
                pageCount1,
                onceBillDetailInRemarkRef,
                pageCount2,
                dfsCounter,
                tempBillId
            )
        }
        val toggleSendApplyCustomerInfo =
            remember(service, scope, query, isCustomerSell, billId, tempBillId) {
                BookCarCreatePageToggleSendApplyCustomerInfo(
                    service,
                    scope,
                    isCurrentTabSale,
                    priceDetail,
                    billTimestamp,
                    query,
                    isCustomerSell,
                    flag,
                    onceFailCountRef,
                    billId,
                    tempBillId
                )
            }
        // The tab bar is enabled by tabbarCanModifyInfo and unlocked unless isTabbarLocked is set;
        // toggleSendApplyCustomerInfo is what it receives as onAddCost.
        BillTabbar(
            service = service,
            index = tabValue,
            isLightTabBar = isLightTabBarEnabled,
            isEnabled = isOpenBill,
            isNotLocked = billTabbarEditable,
            showCostAdd = showCostPage,
            showSaleAdd = showSalePage,
            onIndexChange = onClickCallback,
            onTabSelect = onTabClickCallback,
            onAdd = onAddBillDetail,
            onAddCost = toggleSendApplyCustomerInfo
        )
    }
}

// Content of one pager page: 0 menus, 1 basic info, 2 costs, 3 sales.
@Composable
internal fun PagerScope.bookCarCreateCreateViewLambda276(
    service: BillService,
    scope: CoroutineScope,
    params: Map<*, *>,
    flag: Boolean,
    scrollState: ScrollState,
    firstState: State<*>,
    secondState: State<*>,
    defaultId: Long,
    menuLoadingState: MutableState<Boolean>,
    menuGroupsState: MutableState<List<List<BillMenuItem>>?>,
    idState: MutableLongState,
    pendingState: MutableState<*>,
    formState: MutableState<*>,
    modeState: MutableIntState,
    firstListState: MutableState<*>,
    secondListState: MutableState<*>,
    thirdListState: MutableState<*>,
    basicFirstState: MutableIntState,
    basicSecondState: MutableIntState,
    basicFlagState: MutableState<Boolean>,
    costFirstState: MutableIntState,
    costSecondState: MutableIntState,
    saleFirstState: MutableIntState,
    saleSecondState: MutableIntState,
    countState: MutableIntState,
    extraFirstState: MutableState<*>,
    extraSecondState: MutableState<*>,
    text: String,
    basicThirdState: MutableIntState,
    basicFourthState: MutableIntState,
    toggleState: MutableState<*>,
    page: Int
): Unit {
    // Only indices 0 to 3 render content; any other page index leaves the page empty.
    when (page) {
        0 -> {
            // Refresh goes through bookCarCreateCreateViewLambda230 with menuLoadingState, and the
            // click handler is remembered under seven keys, with its other arguments captured when
            // those keys last changed.
            PageMenus(
                service,
                loading = menuLoadingState.value,
                menus = menuGroupsState.value,
                onRefresh = { refresh ->
                    bookCarCreateCreateViewLambda230(scope, service, menuLoadingState, refresh)
                },
                onMenuClick = remember(service, params, flag, scrollState, firstState, scope, secondState) {
                    bookCarCreateCreateViewRef2(
                        service, scope, flag, params, defaultId, idState, pendingState, formState, scrollState,
                        modeState, menuLoadingState, firstListState, secondListState, thirdListState,
                        menuGroupsState, basicFirstState, basicSecondState, basicFlagState, costFirstState,
                        costSecondState, saleFirstState, saleSecondState, firstState, countState,
                        extraFirstState, extraSecondState, secondState, text
                    )
                }
            )
        }

        1 -> {
            // PageBasic takes its arguments by position; the expanded flag and the four index
            // states are read here, so this page recomposes whenever any of them changes.
            PageBasic(
                Modifier.fillMaxSize(),
                service,
                false,
                basicFlagState.value,
                false,
                basicFirstState.intValue,
                basicSecondState.intValue,
                countState.intValue,
                basicThirdState.intValue,
                basicFourthState.intValue,
                { bookCarCreateCreateViewLambda233(basicFourthState) },
                remember(service, scrollState, firstState) {
                    // Handlers built by the Ref functions are remembered, while the short Lambda
                    // callbacks around them are rebuilt on each recomposition.
                    bookCarCreateCreateViewRef4(
                        service, pendingState, idState, defaultId, formState, scrollState, modeState,
                        menuLoadingState, firstListState, secondListState, thirdListState, menuGroupsState,
                        basicFirstState, basicSecondState, basicFlagState, costFirstState, costSecondState,
                        saleFirstState, saleSecondState, firstState
                    )
                },
                remember(service, scrollState, firstState, params, flag) {
                    bookCarCreateCreateViewRef5(
                        service, defaultId, params, flag, text, pendingState, idState, formState, scrollState,
                        modeState, menuLoadingState, firstListState, secondListState, thirdListState,
                        menuGroupsState, basicFirstState, basicSecondState, basicFlagState, costFirstState,
                        costSecondState, saleFirstState, saleSecondState, firstState
                    )
                },
                { bookCarCreateCreateViewLambda237(service, formState) },
                { checked -> bookCarCreateCreateViewLambda239(service, formState, checked) },
                remember(service) { bookCarCreateCreateViewRef8(service, formState) },
                null,
                {
                    bookCarCreateCreateViewLambda242(
                        service, formState, firstListState, secondListState, thirdListState, menuGroupsState,
                        countState
                    )
                },
                { bookCarCreateCreateViewLambda244(basicFlagState) },
                { checked -> bookCarCreateCreateViewLambda246(toggleState, checked) },
                { checked -> bookCarCreateCreateViewLambda248(basicFlagState, checked) },
                { first, second -> bookCarCreateCreateViewLambda250(basicFirstState, basicSecondState, first, second) }
            )
        }

        2 -> {
            // A zero idState falls back to defaultId: idState 0 with defaultId 9 uses 9, while any
            // non-zero value, negative ones included, is used as is.
            val billId = idState.longValue.takeIf { it != 0L } ?: defaultId
            // The authority flags are recomputed from service on every recomposition rather than
            // remembered, so they follow the service each time this page recomposes.
            PageCosts(
                Modifier.fillMaxSize(),
                service,
                billId,
                costFirstState.intValue,
                costSecondState.intValue,
                modeState.intValue,
                showCostAddBtn(service),
                false,
                service.hasNoCostAuthority(),
                service.isModifyCost(),
                service.isStaffGetCost(),
                service.canDeleteCost(),
                service.overviewAuth(),
                { bookCarCreateCreateViewLambda253(service, it) },
                { bookCarCreateCreateViewLambda255(service, it) },
                remember(service, scrollState, firstState) {
                    bookCarCreateCreateViewRef17(
                        service, pendingState, idState, defaultId, formState, scrollState, modeState,
                        menuLoadingState, firstListState, secondListState, thirdListState, menuGroupsState,
                        basicFirstState, basicSecondState, basicFlagState, costFirstState, costSecondState,
                        saleFirstState, saleSecondState, firstState
                    )
                },
                {
                    bookCarCreateCreateViewLambda258(
                        service, formState, firstListState, secondListState, thirdListState, menuGroupsState,
                        countState, it
                    )
                },
                { first, second -> bookCarCreateCreateViewLambda260(costFirstState, costSecondState, first, second) },
                remember(service, params, scrollState, firstState) {
                    bookCarCreateCreateViewRef20(
                        service, defaultId, params, modeState, idState, pendingState, formState, scrollState,
                        menuLoadingState, firstListState, secondListState, thirdListState, menuGroupsState,
                        basicFirstState, basicSecondState, basicFlagState, costFirstState, costSecondState,
                        saleFirstState, saleSecondState, firstState
                    )
                }
            )
        }

        3 -> {
            // overviewAuth is read once into a local and passed like the other sale flags; the
            // bill id uses the same zero fallback as the cost page.
            val overviewAuth = service.overviewAuth()
            val billId = idState.longValue.takeIf { it != 0L } ?: defaultId
            PageSales(
                Modifier.fillMaxSize(),
                service,
                billId,
                saleFirstState.intValue,
                saleSecondState.intValue,
                modeState.intValue,
                showSaleAddBtn(service),
                false,
                service.hasNoSaleAuthority(),
                service.isModifySale(),
                service.isStaffGetSale(),
                service.isOnlyStaffSale(),
                service.canDeleteSale(),
                overviewAuth,
                service.canSwitchSaleStatus(),
                { bookCarCreateCreateViewLambda264(service, it) },
                { bookCarCreateCreateViewLambda266(service, it) },
                { bookCarCreateCreateViewLambda268(service, it) },
                remember(service, scrollState, firstState) {
                    bookCarCreateCreateViewRef25(
                        service, pendingState, idState, defaultId, formState, scrollState, modeState,
                        menuLoadingState, firstListState, secondListState, thirdListState, menuGroupsState,
                        basicFirstState, basicSecondState, basicFlagState, costFirstState, costSecondState,
                        saleFirstState, saleSecondState, firstState
                    )
                },
                {
                    bookCarCreateCreateViewLambda271(
                        service, formState, firstListState, secondListState, thirdListState, menuGroupsState,
                        countState, it
                    )
                },
                { first, second -> bookCarCreateCreateViewLambda273(saleFirstState, saleSecondState, first, second) },
                remember(service, scope, params, scrollState, firstState) {
                    // Like the menu click handler, this sale handler is also given scope and keeps
                    // it as one of its remember keys.
                    bookCarCreateCreateViewRef28(
                        service, scope, defaultId, params, modeState, idState, pendingState, formState,
                        scrollState, menuLoadingState, firstListState, secondListState, thirdListState,
                        menuGroupsState, basicFirstState, basicSecondState, basicFlagState, costFirstState,
                        costSecondState, saleFirstState, saleSecondState, firstState
                    )
                }
            )
        }

        else -> {
        }
    }
    return Unit
}

/**
 * Launches saveAfterToggle on scope with the checked value, so the toggle callback returns at
 * once; cancelling scope cancels the save.
 */
private fun onAutoSaveToggled(
    scope: CoroutineScope,
    service: BillService,
    modified: MutableState<Boolean>,
    checked: Boolean
) {
    scope.launch {
        saveAfterToggle(checked, service, modified)
    }
}

/**
 * Passes index 0 to setIndex110.
 */
private fun clearSelectedIndex(selectedIndex: MutableIntState) {
    setIndex110(selectedIndex, 0)
}

/**
 * The save button's input is true when either the local state read through readFlag82 or the
 * service reports a modification: local false with service true still passes true.
 */
private fun isSaveEnabled(
    service: BillService,
    modified: MutableState<Boolean>
): Boolean {
    return service.isSaveButtonEnabled(readFlag82(modified) || service.isModifyBill())
}

/**
 * The cache mark comes first, then the local flag and the service are set the same way, so a
 * checked value of false clears the service's modified mark as well.
 */
private fun onModifiedToggled(
    service: BillService,
    modified: MutableState<Boolean>,
    checked: Boolean
) {
    CreatePageStateCache.markLocalChildUpdated()
    setFlag83(modified, checked)
    if (checked) {
        service.markModified()
    } else {
        service.clearModified()
    }
}

/**
 * After a reload the local flag is resynced from service.isModifyBill() before the re-render, so
 * it follows the reloaded bill rather than edits made before it.
 */
private fun onBillReloaded(
    service: BillService,
    modified: MutableState<Boolean>,
    basicData: MutableState<String>,
    baseData: MutableState<String>,
    renderFlag: MutableState<Boolean>,
    expandedOptional: MutableState<List<List<BillMenuItem>>>,
    selectedIndex: MutableIntState
) {
    setFlag83(modified, service.isModifyBill())
    refreshRender(service, basicData, baseData, renderFlag, expandedOptional, selectedIndex)
}

/**
 * Expanding the basic section passes true to setFlag92 and records markBasicExpanded in
 * CreatePageStateCache.
 */
private fun onBasicExpandClick(basicExpanded: MutableState<Boolean>) {
    setFlag92(basicExpanded, true)
    CreatePageStateCache.markBasicExpanded()
}

/**
 * Passes value to setFlag56; unlike onBasicExpandClick nothing is recorded in
 * CreatePageStateCache.
 */
private fun onBasicFlagChanged(basicExpanded: MutableState<Boolean>, value: Boolean) {
    setFlag56(basicExpanded, value)
}

/**
 * Passes the cost page's two positions to setIndex86 and setIndex89 in that order.
 */
private fun onCostPageChanged(
    costSelectedIndex: MutableIntState,
    costPageIndex: MutableIntState,
    first: Int,
    second: Int
) {
    setIndex86(costSelectedIndex, first)
    setIndex89(costPageIndex, second)
}

/**
 * Passes value to setFlag92, the setter onBasicExpandClick uses with true, but records nothing in
 * the cache.
 */
private fun onSaleFlagChanged(basicExpanded: MutableState<Boolean>, value: Boolean) {
    setFlag92(basicExpanded, value)
}

/**
 * For a saved bill (id above 0) a cost list change only re-renders here.
 */
private fun onCostListChanged(
    service: BillService,
    modified: MutableState<Boolean>,
    basicData: MutableState<String>,
    baseData: MutableState<String>,
    renderFlag: MutableState<Boolean>,
    expandedOptional: MutableState<List<List<BillMenuItem>>>,
    selectedIndex: MutableIntState,
    it: MutableList<CommonCostItem>
) {
    // A bill that has not been saved yet is flagged modified on any list change.
    if (service.getBill().billId <= 0L) {
        markBillModified(service, modified)
    }
    refreshRender(service, basicData, baseData, renderFlag, expandedOptional, selectedIndex)
}

private fun onSalePageChanged(
    saleSelectedIndex: MutableIntState,
    salePageIndex: MutableIntState,
    first: Int,
    second: Int
) {
    setIndex95(saleSelectedIndex, first)
    setIndex98(salePageIndex, second)
}

/**
 * For a saved bill a sale list change only re-renders; an unsaved one is first marked modified
 * through markBillModified.
 */
private fun onSaleListChanged(
    service: BillService,
    modified: MutableState<Boolean>,
    basicData: MutableState<String>,
    baseData: MutableState<String>,
    renderFlag: MutableState<Boolean>,
    expandedOptional: MutableState<List<List<BillMenuItem>>>,
    selectedIndex: MutableIntState,
    it: MutableList<CommonSaleItem>
) {
    // A bill that has not been saved yet is flagged modified on any list change.
    if (service.getBill().billId <= 0L) {
        markBillModified(service, modified)
    }
    refreshRender(service, basicData, baseData, renderFlag, expandedOptional, selectedIndex)
}

/**
 * Passes the two positions to setIndex101 and setIndex104; onSalePageChanged uses setIndex95 and
 * setIndex98 for the same pair of states.
 */
private fun onSaleIndexChanged(
    saleSelectedIndex: MutableIntState,
    salePageIndex: MutableIntState,
    first: Int,
    second: Int
) {
    setIndex101(saleSelectedIndex, first)
    setIndex104(salePageIndex, second)
}

/**
 * openCustomerSendBooks takes a map without nulls, so null-valued entries are dropped first:
 * {"bookId" to 3, "vin" to null} becomes {"bookId" to 3}. This variant sends assess 1.
 */
private fun onOpenSendBooks(
    service: BillService,
    openExternalArgs: Map<String, Any?>,
    openExternalPage: State<(String, Map<String, Any?>) -> Unit>
) {
    openCustomerSendBooks(service, openExternalArgs.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(), openExternalPage, 1)
}

/**
 * Same filtering as onOpenSendBooks, but sends assess 0.
 */
private fun onOpenSendBooksAlt(
    service: BillService,
    openExternalArgs: Map<String, Any?>,
    openExternalPage: State<(String, Map<String, Any?>) -> Unit>
) {
    openCustomerSendBooks(service, openExternalArgs.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(), openExternalPage, 0)
}

/**
 * Passes value to setIndex50.
 */
private fun onIndexChanged(selectedIndex: MutableIntState, value: Int) {
    setIndex50(selectedIndex, value)
}

// Lays out the cost, income and profit figures of a bill in a row of tappable cards;
// tapping a card reports the tab it belongs to.
@Composable
private fun CreateStatisticsPanel(detail: BillDetail, onStatistics: (Int) -> Unit) {
    // Three cards are always built and a fourth only when showProfit is set. Total cost targets
    // tab 2, total income and the yingli card tab 3, and the lirun card tab 4; blank yingli or
    // lirun names fall back to fixed titles.
    val showProfit = detail.profitSetting.showProfit
    val items = buildList {
        add(
            CreateStatisticsItem(
                title = "总成本",
                value = formatMoneyDisplay(detail.allCost),
                valueColor = Color(0xFF279F45),
                targetTab = 2
            )
        )
        add(
            CreateStatisticsItem(
                title = "总收入",
                value = formatMoneyDisplay(detail.allSale),
                valueColor = Color(0xFFC40000),
                targetTab = 3
            )
        )
        add(
            CreateStatisticsItem(
                title = detail.yingli.name.ifBlank { "预计盈利" },
                value = formatMoneyDisplay(detail.yingli),
                valueColor = profitColor(detail.yingli.value),
                targetTab = 3
            )
        )
        if (showProfit) {
            add(
                CreateStatisticsItem(
                    title = detail.lirun.name.ifBlank { "利润" },
                    value = formatMoneyDisplay(detail.lirun),
                    valueColor = profitColor(detail.lirun.value),
                    targetTab = 4
                )
            )
        }
    }

    // Each card gets weight 1f, so with showProfit off three cards split the width left after 10
    // dp of padding and two 5 dp gaps; with it on, four cards share it after three gaps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The click reports the card's targetTab, not its position in the row, so the income and
        // yingli cards both report 3.
        items.forEach { item ->
            CreateStatisticsCard(
                item = item,
                modifier = Modifier.weight(1f),
                onClick = { onStatistics(item.targetTab) },
            )
        }
    }
}

/**
 * 元件 1：创建车主发布页主体
 *
 * @param modifier   页面 Modifier
 * @param bookId     订单ID
 * @param onOpenTimePicker  点击时间选择器回调
 * @param onFetchDrivers    点击寻找司机按钮回调
 */
@Composable
fun CreateOwnersPostingPage(
    modifier: Modifier = Modifier,
    bookId: String? = null,
    onBackClick: () -> Unit = {},
    onOpenTimePicker: () -> Unit = {},
    onFetchDrivers: () -> Unit = {},
) {
    // isLoading starts true on each entry into composition, so the skeleton always shows first.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, the effect runs once per entry into composition and is not restarted by
    // recomposition; the content appears after a fixed 1200 ms, and leaving composition earlier
    // cancels the delay so isLoading is never written.
    LaunchedEffect(Unit) {
        delay(1200)
        isLoading = false
    }

    if (isLoading) {
        CreateSkeletonPage(modifier = modifier, onBackClick = onBackClick)
    } else {
        // bookId may be null, its default, and is passed through unchanged together with the three
        // callbacks.
        CreateContent(
            modifier = modifier,
            bookId = bookId,
            onBackClick = onBackClick,
            onOpenTimePicker = onOpenTimePicker,
            onFetchDrivers = onFetchDrivers,
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 骨架屏页面
// 列表区使用 20 条占位块。
// ─────────────────────────────────────────────────────────────────────────────

@Composable
// 构建骨架屏的一行
private fun SkeletonRow(count: Int, itemHeight: Dp, topPadding: Dp) {
    // Blocks sit 10 dp in from each side and topPadding below whatever precedes the row, with 8 dp
    // gaps between them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = topPadding, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each block takes weight 1f, so count 3 gives three equal blocks and count 0 leaves an
        // empty padded row; every block uses a 3 dp radius and a durationMillis of 1200.
        repeat(count) {
            Skeleton(
                modifier = Modifier
                    .weight(1f),
                height = itemHeight,
                radius = 3.dp,
                durationMillis = 1200,
            )
        }
    }
}
