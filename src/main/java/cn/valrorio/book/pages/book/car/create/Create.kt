/*
 * Drives the car create and edit page. The composable loads the bill into a BillService (or
 * restores a retained one from a CreatePageStateCache snapshot) and shows a skeleton, an error
 * page, or the menus, statistics, four-page pager and tab bar. Every child page is opened through
 * navigateToChild, which flags child navigation, registers the service under the bill id and saves
 * the snapshot before navigating, so the load effect can take its restore path on return.
 * EventUtil listeners and pending cost, sale and OCR payloads write child results back into the
 * bill, and each write ends with refreshRender. Save, leave, stock and contract actions check
 * permissions on the service, confirm with modals and run network calls on Dispatchers.IO. The
 * helpers at the end turn loosely typed maps, JSON and arbitrary objects into plain values.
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

private const val CREATE_CORE_LOAD_MAX_ATTEMPTS = 7
private const val CREATE_AUXILIARY_LOAD_MAX_ATTEMPTS = 7
/**
 * Route parameter keys for the duplicate-VIN preview flag and its per-instance id; the composable
 * reads the same keys as literal strings.
 */
private const val DUPLICATE_CAR_NUMBER_PREVIEW_KEY = "duplicateCarNumberPreview"
private const val CAR_CREATE_PAGE_INSTANCE_KEY = "__carCreatePageInstanceId"
private const val CREATE_BILL_MENU_SAVE_FIRST_TIP = "请先保存车辆之后才能设置"

/**
 * Route paths of the child pages reachable from this page; the handlers below pass the same paths
 * as literal strings.
 */
private val ROUTE_COMMON_LOCATION = "pages/common/location/location"
private val ROUTE_CUSTOMER_BOOKS = "pages/book/customer/books/books"
private val ROUTE_BOOK_CUSTOM_SORT = "pages/book/common/custom/sort"
private val ROUTE_CAR_SHARE = "pages/book/car/share/share/share"
private val ROUTE_CAR_BATTERY_REPORT = "pages/book/car/battery_report/battery_report"
private val ROUTE_CAR_RECORDS = "pages/book/car/records/records"
private val ROUTE_CAR_GETCAR_INFO = "pages/book/car/getcar/getcar"
private val ROUTE_CAR_COST = "pages/book/car/cost/cost"
private val ROUTE_CAR_SALE = "pages/book/car/sale/sale"
private val ROUTE_CAR_SALE_INFO = "pages/book/car/customer/customer/customer"
private val ROUTE_CAR_PRICE = "pages/book/car/price/price"
private val ROUTE_CAR_EXPORT = "pages/book/car/export-car/export-car"
private val ROUTE_CAR_MILEAGE_RECORD = "pages/book/car/mileagerecord/mileagerecord"
private val ROUTE_CAR_AUTHORITY = "pages/book/car/authority/authority"
private val ROUTE_CAR_CHURU = "pages/book/car/churu/churu"
private val ROUTE_CAR_HECHE = "pages/book/car/heche/heche/heche"
private val ROUTE_BOOK_FAPIAO_SELECT = "pages/book/fapiao/select/select"
private val ROUTE_CONTRACT_SELECT = "pages/book/contract/select/select"
private val ROUTE_CAR_CLAIM_SETTLEMENT = "pages/book/car/claim_settlement/claim_settlement"
private val ROUTE_CONTRACT_AUTH = "pages/book/contract/setting/info/auth/auth"
private val ROUTE_CAR_ALARM = "pages/book/car/alarm/alarm"
private val ROUTE_CAR_PROFIT = "pages/book/car/profit/profit"
private val ROUTE_CAR_PROFIT_DETAILS = "pages/book/car/profit-details/profit-details"
private val ROUTE_CAR_MAINTENANCE = "pages/book/car/maintenance/maintenance"
private val ROUTE_CAR_PROCEDURE_SELECTOR = "pages/book/car/procedure/procedure"
private val ROUTE_CAR_CARPORT_SELECTOR = "pages/book/car/carport/carport"
private val ROUTE_CAR_KAIPIAO_SELECTOR = "pages/book/car/kaipiao/kaipiao"
private val ROUTE_DISCOVER_BREAK_RULES = "pages/discover/break-rules2/break-rules"
private val ROUTE_DISCOVER_CALCULATOR = "pages/discover/calculator/calculator"
private val ROUTE_CAR_NOTEPAD = "pages/book/car/notepad/notepad/notepad"
private val ROUTE_CAR_NOTEPAD_PERSONAL = "pages/book/car/notepad-personal/notepad/notepad"
private val CREATE_CORE_RETRY_DELAY_MS = 600L

/**
 * Lets other pages record that they changed this page's bill locally; it only forwards to
 * CreatePageStateCache.
 */
internal fun markCarCreateLocalChildUpdated() {
    CreatePageStateCache.markLocalChildUpdated()
}

/**
 * 销毁新建车辆页状态。
 */
internal fun releaseCarCreatePageState(billId: Long) {
    // The service is looked up in the page store first, then the registry, then the shared
    // instance, so its bill id can differ from the id passed in.
    val translatedService = CreatePageBillServiceStore.findByBillId(billId)
        ?: serviceRegistry.getBillService(billId)
        ?: BillService.getInstance()
    val translatedBillId = translatedService.getBill().billId
    // The album session is keyed by the passed id when it is positive, otherwise by the service's
    // bill id: passing 0 while the service holds bill 42 releases session 42.
    releaseCarAlbumUploadSession(billId.takeIf { it > 0L } ?: translatedBillId)
    // Zero and negative ids are dropped and duplicates merged, so passing 42 while the service
    // also holds 42 clears each per-id store only once.
    val ids = listOf(billId, translatedBillId)
        .filter { it > 0L }
        .distinct()
    // Clearing the snapshot cache means a later composition of the page finds nothing to restore
    // and does a full load.
    CreatePageStateCache.clear()
    ids.forEach { id ->
        clearPendingCarCostLocalUpdate(id)
        clearPendingCarSaleLocalUpdate(id)
        serviceRegistry.removeBillService(id)
    }
    // Only a saved bill has a server id that can be refreshed elsewhere; a draft is skipped.
    if (translatedBillId > 0L) {
        billRefreshService.refreshBill(translatedBillId)
    }
    // The bill id was already read above, before the service is reset and removed from the page
    // store.
    translatedService.clearAutoClipboardVinOnPageExit()
    translatedService.reset()
    CreatePageBillServiceStore.removeService(translatedService)
}

/** 页面入口 */
@Composable
fun Create(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Create, CreatePage and CarCreateCreatePage all forward the same arguments to
    // BookCarCreateCreatePage, which uses its default modifier.
    BookCarCreateCreatePage(params = params, onBack = onBack, onNavigate = onNavigate)
}


/** 页面入口 */
@Composable
fun CreatePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarCreateCreatePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/** 页面入口 */
@Composable
fun CarCreateCreatePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    BookCarCreateCreatePage(params = params, onBack = onBack, onNavigate = onNavigate)
}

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
    // Wrapping the callbacks in updated state lets effects, modal callbacks and coroutines that
    // outlive a recomposition call the newest onBack and onNavigate.
    val latestOnBack = rememberUpdatedState(onBack)
    @Suppress("UNCHECKED_CAST")
    val latestOnNavigate = rememberUpdatedState<(String, Map<String, Any?>) -> Unit> { route, routeParams -> onNavigate(route, routeParams as Map<String, Any>) }
    // Keyed on params, so a new route map recomputes whether this is a duplicate-VIN preview.
    val duplicateCarNumberPreview = remember(params) {
        asCreateBoolean(params["duplicateCarNumberPreview"], false)
    }
    val duplicateTempRouteBillId = remember(params) {
        asCreateLong(params["__carCreatePageInstanceId"])
    }
    // A preview with an instance id gets a stored service for that id, a preview without one gets
    // a fresh page instance, and the normal page uses the shared BillService instance; only
    // non-preview pages share one bill.
    val billService = remember(duplicateTempRouteBillId, duplicateCarNumberPreview) {
        if (duplicateCarNumberPreview && duplicateTempRouteBillId > 0L) {
            CreatePageBillServiceStore.getOrCreate(duplicateTempRouteBillId)
        } else if (duplicateCarNumberPreview) {
            BillService.createPageInstance()
        } else {
            BillService.getInstance()
        }
    }
    // Collected as Compose state so the save button and prompt block recompute when the service
    // enters or leaves its modify flow.
    val isModifyBillFlow = billService.isModifyBillFlow().collectAsState().value
    // Each asCreateLong uses the next lookup as its default, so the order is billId, id,
    // routeBillId, bill.billId, bill.id. E.g. {id: 5, bill: {billId: 9}} gives 5. A key that is
    // present and parses stops the chain, so billId 0 returns 0 without reading id.
    val requestedRouteBillId = remember(params) {
        val requestedBill = asCreateMap(params["bill"]) ?: emptyMap()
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
    // A missing or malformed target map yields 0; the load effect then falls back to the runtime
    // user, and snapshots are matched against this 0.
    val requestedTargetUserId = remember(params) {
        val requestedTarget = asCreateMap(params["target"]) ?: emptyMap()
        asCreateLong(requestedTarget["userId"])
    }
    // Read once, with no keys. A cached snapshot is accepted only if the requested id (when any)
    // matches the snapshot or the live bill, the live bill is still the cached one (same positive
    // id, or no server id for a draft), and the target user is the same.
    val snapshot = remember {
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
        // A service without a target counts as user 0, which matches a route that passes no
        // target.
        val currentBillId = billService.getBill().billId
        val currentTargetUserId = billService.getTarget()?.userId ?: 0L
        // The strongest known id decides: the route's id, else the snapshot's positive id, else
        // the bill must still be unsaved.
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
    // A negative timestamp is the routing id of an unsaved bill, so it can never equal a positive
    // server id. A negative id from the snapshot is kept, so registry entries keyed on it stay
    // valid after recreation.
    val tempRouteBillId = remember {
        snapshot?.routeBillId?.takeIf { it < 0L } ?: -System.currentTimeMillis()
    }
    // The price callback key uses the temporary id without its minus sign, e.g. -123 gives
    // car_create_top_price_cb_123.
    val carPriceCallbackId = remember {
        "car_create_top_price_cb_" + tempRouteBillId.toString().removePrefix("-")
    }
    // A restorable page starts without the skeleton; otherwise the skeleton shows until the load
    // effect finishes.
    val isLoadingState = remember { mutableStateOf(!canRestoreRetainedPage) }
    val initErrorState = remember { mutableStateOf<CreateInitErrorType?>(null) }
    val initRetryVersionState = remember { mutableIntStateOf(0) }
    // Tab 1 is the basic info page; the pager below maps 0 to menus, 1 to basic info, 2 to costs
    // and 3 to sales.
    val currentTabState = remember { mutableIntStateOf(snapshot?.currentTabIndex ?: 1) }
    // Changing this version recreates the pager state from the current tab through the key block
    // below.
    val pagerResetVersionState = remember { mutableIntStateOf(0) }
    val bodyToggleState = remember { mutableStateOf(false) }
    // Top menus are shown unless the snapshot or the route's topMenus flag says otherwise.
    val topMenusState = remember { mutableStateOf(snapshot?.topMenus ?: asCreateBoolean(params["topMenus"], true)) }
    val routeBillIdState = remember { mutableLongStateOf(snapshot?.routeBillId ?: 0L) }
    val renderVersionState = remember { mutableIntStateOf(0) }
    val carSystemTagCarSystemState = remember {
        // Tag fields come from a non-blank snapshot value, else from the live bill only when the
        // page is restorable, else start empty until the load effect calls refreshRender.
        mutableStateOf(snapshot?.carSystemTagCarSystem?.takeIf { it.isNotBlank() } ?: if (canRestoreRetainedPage) billService.getBill().carSystem else "")
    }
    val carSystemTagTipState = remember {
        mutableStateOf(snapshot?.carSystemTagTip?.takeIf { it.isNotBlank() } ?: if (canRestoreRetainedPage) buildCarSystemTagTip(billService.getBill()) else "")
    }
    val carSystemTagClosedState = remember {
        mutableStateOf(snapshot?.carSystemTagClosed ?: if (canRestoreRetainedPage) billService.getBill().closed else false)
    }
    val topMenuDataState = remember {
        // An empty cached menu list counts as missing and is rebuilt from the bill, with a bill
        // lacking a server id treated as a draft.
        mutableStateOf<List<List<BillMenuItem>>>(snapshot?.topMenuData?.takeIf { it.isNotEmpty() } ?: if (canRestoreRetainedPage) {
            resolveBillMenus(billService.getBill(), billService.getBill().billId <= 0L, billService)
        } else {
            emptyList()
        })
    }
    // Scroll positions and the modify flag are restored from the snapshot, so returning from a
    // child keeps what the user saw.
    val modifyFlagState = remember { mutableStateOf(snapshot?.isModifyBill ?: false) }
    val topMenuScrollState = rememberScrollState(snapshot?.topMenuScrollOffset ?: 0)
    val menuScrollIndexState = remember { mutableIntStateOf(snapshot?.basicScrollIndex ?: 0) }
    val menuScrollOffsetState = remember { mutableIntStateOf(snapshot?.basicScrollOffset ?: 0) }
    // Basic info starts expanded for a saved bill, a requested bill id or recognized OCR data,
    // unless the snapshot or isShowMore says otherwise; e.g. a new car with recognizeData starts
    // expanded.
    val basicShowMoreState = remember {
        mutableStateOf(snapshot?.basicShowMore ?: asCreateBoolean(
            params["isShowMore"],
            billService.getBill().billId > 0L || requestedRouteBillId > 0L || asCreateMap(params["recognizeData"]) != null
        ))
    }
    val carCostScrollIndexState = remember { mutableIntStateOf(snapshot?.costScrollIndex ?: 0) }
    val carCostScrollOffsetState = remember { mutableIntStateOf(snapshot?.costScrollOffset ?: 0) }
    val carSoldScrollIndexState = remember { mutableIntStateOf(snapshot?.saleScrollIndex ?: 0) }
    val carSoldScrollOffsetState = remember { mutableIntStateOf(snapshot?.saleScrollOffset ?: 0) }
    // Counters PageBasic watches: each increment asks it to open the VIN entry, or to query the
    // entered VIN immediately.
    val vinAutoOpenVersionState = remember { mutableIntStateOf(0) }
    val vinAutoQueryVersionState = remember { mutableIntStateOf(0) }
    val initializedState = remember { mutableStateOf(false) }
    val updatingViewState = remember { mutableStateOf(false) }
    val isSaveDialogVisibleState = remember { mutableStateOf(false) }
    val contractActionRunningState = remember { mutableStateOf(false) }
    val pendingOcrDuplicateNavigationState = remember { mutableStateOf(false) }

    // The save button is enabled by the service given either the page's own modify flag or the
    // service's modify flow.
    val isEditingCarInfo = billService.isSaveButtonEnabled(modifyFlagState.value || isModifyBillFlow)
    val promptBlockOwner = rememberPromptBlockOwner("car-create")
    // Leaving is blocked with a prompt only after the first load finished, while not loading, and
    // while there are edits to save.
    val shouldBlockPrompt = initializedState.value && !isLoadingState.value && isEditingCarInfo

    PromptBlockEffect(
        owner = promptBlockOwner,
        blocked = shouldBlockPrompt,
        reason = "车辆信息编辑中"
    )

    val routeIsAssess = asCreateBoolean(params["isAssess"], false)
    // Any of three route flags marks the sell-car flow, which skips the deleted and no-authority
    // exits during loading.
    val routeIsSellCar = asCreateBoolean(params["isSellCar"], false) ||
        asCreateBoolean(params["sellCar"], false) ||
        asCreateBoolean(params["fromSellCar"], false)
    // Lets the lifecycle observer read whether the first load has finished without the observer
    // being re-created.
    val latestHasInitialLoadCompleted = rememberUpdatedState(initializedState.value)

    // Reruns for new params and for each retry bump; the error page and the resume observer both
    // bump the retry version.
    LaunchedEffect(params, initRetryVersionState.intValue) {
        initErrorState.value = null
        initializedState.value = false
        updatingViewState.value = false
        // Overview permission is true only when the book service grants it (a throwing call counts
        // as granted) and the route does not pass overviewAuth false.
        val overviewAuth = runCatching { getBookService().overviewAuth() }.getOrDefault(true) &&
            asCreateBoolean(params["overviewAuth"], true)
        // Handed to the service so later lookups of route parameters see the resolved
        // overviewAuth.
        val routeParams = params + ("overviewAuth" to overviewAuth)
        billService.setPageRouteParams(routeParams)
        // Rechecked here rather than reusing canRestoreRetainedPage, because child-navigation
        // state can change between composition and this effect.
        // A page kept composed under its child (navigatingToChild still set) is retained as well.
        val restoreFromChild = canRestoreFromChild(canRestoreRetainedPage || navigatingToChildState.value)
        isLoadingState.value = !restoreFromChild
        val bookId = currentBookId(params)
        // The route's target user is used when positive, else the runtime user; without a book id
        // or any user id the page cannot load and shows the parameter error.
        val targetUserId = requestedTargetUserId.takeIf { it > 0L } ?: getUserService().getRuntimeUserId()
        if (bookId <= 0L || targetUserId <= 0L) {
            initErrorState.value = CreateInitErrorType.Parameter
            isLoadingState.value = false
            return@LaunchedEffect
        }
        if (restoreFromChild) {
            // A child page may have requested the basic section to be expanded on return; the
            // request is consumed here so it applies once.
            if (CreatePageStateCache.consumeBasicExpandRequested()) {
                basicShowMoreState.value = true
            }
            // Both child-navigation flags are cleared before anything else, so the next resume is
            // handled as an ordinary resume.
            CreatePageStateCache.clearChildNavigating()
            navigatingToChildState.value = false
            registerBillService(billService, tempRouteBillId, routeBillIdState)
            // A pending OCR result is applied first, then cost and sale payloads; their return
            // values decide below whether a server refresh may overwrite the bill.
            val appliedOcrResult = applyPendingOcrResult(
                pendingOcrDuplicateNavigationState, billService, navigatingToChildState, routeBillIdState,
                tempRouteBillId, modifyFlagState, topMenuScrollState, currentTabState, topMenusState,
                carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState, topMenuDataState,
                menuScrollIndexState, menuScrollOffsetState, basicShowMoreState, carCostScrollIndexState,
                carCostScrollOffsetState, carSoldScrollIndexState, carSoldScrollOffsetState, latestOnNavigate
            )
            // Set by the duplicate-VIN navigation inside applyPendingOcrResult: the page has just
            // opened another child, so the rest of the restore is skipped.
            if (pendingOcrDuplicateNavigationState.value) return@LaunchedEffect
            val appliedCostSaleUpdates = applyPendingCostSaleUpdates(
                requestedRouteBillId, billService, tempRouteBillId, routeBillIdState, modifyFlagState
            )
            billService.normalizeCostSaleLocalState()
            // The page stays in modify mode if either the snapshot or the service records unsaved
            // edits.
            val isModifyBill = snapshot?.isModifyBill == true || billService.isModifyBill()
            modifyFlagState.value = isModifyBill
            isLoadingState.value = false
            initializedState.value = true
            refreshRender(
                billService, carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState,
                topMenuDataState, renderVersionState
            )
            // A server refresh runs only when no OCR or cost/sale data was applied, no child asked
            // to skip it, and no edits are pending, so local changes are never replaced by the
            // server copy; forceReload true bypasses the service's own modify check inside
            // refreshBillFromServer.
            val skipServerRefresh = CreatePageStateCache.consumeSkipNextServerRefresh()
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
        // Waits grow linearly, 600, 1200 … 3600 ms after the first six failures (12.6 s in total);
        // the seventh failure ends the loop without waiting.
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
        // Every attempt failed; the network error page offers a retry that reruns this effect.
        if (detail == null) {
            initErrorState.value = CreateInitErrorType.Network
            isLoadingState.value = false
            return@LaunchedEffect
        }
        // The route can force assess mode onto the loaded detail before it is registered and
        // rendered.
        if (routeIsAssess) {
            detail.isAssess = true
        }
        // Registering before the deleted and authority checks keeps the route id and registry in
        // step with the loaded bill.
        registerBillService(billService, tempRouteBillId, routeBillIdState, detail)
        // Deleted or unauthorized cars show a modal and leave once it is confirmed, except in the
        // sell-car flow; the modify flag is cleared so leaving does not ask to save.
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
        // A saved car is shown once the member's rights and the menus are read (a failure keeps the car): shown
        // before them, its rows were drawn again when they came, and a tap on a row just then did nothing.
        if (detail.billId > 0L) {
            withContext(Dispatchers.IO) { runCatching { billService.loadBillExtras() } }
        }
        // Normalizing first means the baseline used for later unsaved-change checks is captured
        // from the normalized bill.
        billService.normalizeCostSaleLocalState()
        billService.captureCurrentBillBaseline()
        modifyFlagState.value = billService.isModifyBill()
        topMenusState.value = billService.getTopMenus()
        // A saved bill opens on the tab chosen by route flags (see resolveInitialEditTabIndex); a
        // new bill opens on basic info.
        currentTabState.intValue = if (detail.billId > 0L) resolveInitialEditTabIndex(params) else 1
        isLoadingState.value = false
        initializedState.value = true
        refreshRender(
            billService, carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState,
            topMenuDataState, renderVersionState
        )
        // Route flags such as toHeche, toAlarm, toPrice and toChuru open their pages shortly after
        // the first render.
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
        // Marks the background stage in which a new bill loads defaults after the page is already
        // visible.
        updatingViewState.value = true
        try {
            // New bills load defaults, render them and then ask the basic page to open the VIN
            // entry.
            if (detail.billId <= 0L) {
                coroutineScope {
                    billService.loadCreateDefaults()
                    refreshRender(
                        billService, carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState,
                        topMenuDataState, renderVersionState
                    )
                    vinAutoOpenVersionState.intValue += 1
                }
                // queryVinImmediately triggers a query only when the loaded detail already carries
                // a VIN.
                if (asCreateBoolean(routeParams["queryVinImmediately"], false) && detail.carVIN.isNotBlank()) {
                    vinAutoQueryVersionState.intValue += 1
                }
            }
            // Identity check: if another load replaced the service's bill while defaults were
            // loading, this stale detail must not take a baseline or render.
            if (billService.getBill() === detail) {
                billService.normalizeCostSaleLocalState()
                // The baseline is retaken only when nothing has been edited yet, so edits made
                // during the background stage stay marked as unsaved.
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
            // Only the run that still owns the bill clears the flag; a newer run keeps its own
            // flag.
            if (billService.getBill() === detail) {
                updatingViewState.value = false
            }
        }
    }

    DisposableEffect(lifecycleOwner) {
        // Resume redraws from the service only after the first load and not while a child page is
        // open. A return from a child page is handled by the restore path in the load effect, which
        // reruns here when the page stayed composed under the child.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                latestHasInitialLoadCompleted.value &&
                !navigatingToChildState.value
            ) {
                refreshRender(
                    billService, carSystemTagCarSystemState, carSystemTagTipState, carSystemTagClosedState,
                    topMenuDataState, renderVersionState
                )
            } else if (event == Lifecycle.Event.ON_RESUME && CreatePageStateCache.isChildNavigating() && navigatingToChildState.value) {
                // Back from a child while this page stayed composed: bumping the retry version
                // reruns the load effect, which then takes the restore path.
                initRetryVersionState.intValue += 1
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Keyed on the route id, so when the id changes (e.g. a draft gets its server id) or the page
    // leaves, the previous id is released, except while a child page is being opened.
    DisposableEffect(routeBillIdState.longValue) {
        val disposedRouteBillId = routeBillIdState.longValue
        onDispose {
            if (!navigatingToChildState.value) {
                billService.releaseRouteBill(disposedRouteBillId)
            }
        }
    }

    // A preview's stored service is removed when the page leaves, but kept while a child page is
    // open so the return can find it.
    DisposableEffect(Unit) {
        onDispose {
            if (duplicateCarNumberPreview && duplicateTempRouteBillId > 0L && !navigatingToChildState.value) {
                CreatePageBillServiceStore.remove(duplicateTempRouteBillId, billService)
            }
        }
    }

    // Reading the render version recomposes the page after each render refresh.
    renderVersionState.intValue
    val bill = billService.getBill()
    // The page counts as creating only when neither the live bill nor the route carries a server
    // id.
    val isCreating = bill.billId <= 0L && requestedRouteBillId <= 0L
    val isAssessBill = routeIsAssess || bill.isAssess

    // The pager is recreated when the reset version changes, starting at the current tab clamped
    // to 0..3.
    val pagerState = key(pagerResetVersionState.intValue) {
        val tabIndex = currentTabState.intValue.coerceIn(0, 3)
        rememberPagerState(initialPage = tabIndex, pageCount = { 4 })
    }

    // System back goes through the same unsaved-changes check as the nav bar back button.
    BackHandler(enabled = true) {
        requestLeavePage(
            billService, modifyFlagState, isLeavingPageState, navigatingToChildState, latestOnBack,
            isSaveDialogVisibleState, scope, tempRouteBillId, routeBillIdState, params, routeIsAssess,
            latestOnNavigate
        )
    }

    // Tab clicks animate the pager; the guard skips animating to the page already shown.
    LaunchedEffect(currentTabState.intValue) {
        if (pagerState.currentPage != currentTabState.intValue) {
            pagerState.animateScrollToPage(currentTabState.intValue)
        }
    }

    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.isScrollInProgress to pagerState.settledPage }
            .distinctUntilChanged()
            .collect { (scrolling, settledPage) ->
                // Written back once the scroll has ended: while a tab's animateScrollToPage runs, the old settled
                // page would otherwise take the tab back and cancel the scroll.
                if (!scrolling) currentTabState.intValue = settledPage
            }
    }

    // While loading, only the skeleton is shown; its back button still runs the unsaved-changes
    // check.
    if (isLoadingState.value) {
        CreateSkeletonPage(
            modifier = modifier,
            onBackClick = {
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
            onBackClick = {
                requestLeavePage(
                    billService, modifyFlagState, isLeavingPageState, navigatingToChildState, latestOnBack,
                    isSaveDialogVisibleState, scope, tempRouteBillId, routeBillIdState, params, routeIsAssess,
                    latestOnNavigate
                )
            },
            rightButton = navBarRight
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

/**
 * Callbacks that do nothing, for callers that need a handler.
 */
fun noOpAction() = Unit

fun noOpMapAction(action: String, data: Map<String, Any?>) = Unit

/**
 * Copies the service bill's car system, tag tip, closed flag and menu rows into page state,
 * writing each only when the value differs, so unchanged states do not trigger recomposition.
 */
fun refreshRender(
    service: BillService,
    carSystemState: MutableState<String>,
    tipTextState: MutableState<String>,
    isClosedState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    renderTickState: MutableIntState,
) {
    val nextCarSystem = service.bill.carSystem
    val nextTip = buildCarSystemTagTip(service.bill)
    val nextClosed = service.bill.closed
    if (carSystemState.value != nextCarSystem) {
        carSystemState.value = nextCarSystem
    }
    if (tipTextState.value != nextTip) {
        tipTextState.value = nextTip
    }
    if (isClosedState.value != nextClosed) {
        isClosedState.value = nextClosed
    }
    // A bill without a server id is still being created.
    val nextMenus = resolveBillMenus(service.bill, service.bill.billId <= 0L, service)
    if (menusState.value != nextMenus) {
        menusState.value = nextMenus
    }
    // The tick is bumped even when nothing differed: the composable reads it to pick up in-place
    // changes to the bill object that state equality would miss.
    renderTickState.intValue = renderTickState.intValue + 1
}

/**
 * Marks both the service and the page as modified; the setter lambda lets callers pass whichever
 * flag they hold.
 */
fun markBillModified(
    service: BillService,
    modifiedStateSet: (Boolean) -> Unit,
) {
    service.markModified()
    modifiedStateSet(true)
}

/**
 * Puts the page back at its starting position: tab 1, zero scroll indexes and offsets, "show more"
 * recomputed with the same default rule as the composable, and the reset counter bumped for
 * anything keyed on it.
 */
private fun resetPagePosition(
    params: Map<String, Any?>,
    service: BillService,
    carId: Long,
    stepIndexState: MutableIntState,
    pageIndexAState: MutableIntState,
    pageIndexBState: MutableIntState,
    showMoreState: MutableState<Boolean>,
    pageIndexCState: MutableIntState,
    pageIndexDState: MutableIntState,
    pageIndexEState: MutableIntState,
    pageIndexFState: MutableIntState,
    resetCountState: MutableIntState,
) {
    stepIndexState.intValue = 1
    pageIndexAState.intValue = 0
    pageIndexBState.intValue = 0
    showMoreState.value =
        params["isShowMore"].asCreateBoolean(
            defaultValue = service.bill.billId > 0L || carId > 0L || params["recognizeData"].asCreateMap() != null,
        )
    pageIndexCState.intValue = 0
    pageIndexDState.intValue = 0
    pageIndexEState.intValue = 0
    pageIndexFState.intValue = 0
    resetCountState.intValue = resetCountState.intValue + 1
}

/**
 * Fills default parameters for a new bill only; a bill with a server id returns false at once. The
 * service call runs on IO with the given attempt cap. If it applied values the page is
 * re-rendered, and a clipboard VIN bumps the attempt counter the basic page watches. Returns
 * whether anything was applied.
 */
suspend fun initializeCreateBillParameters(
    service: BillService,
    autoClipboardVinAttemptState: MutableIntState,
    carSystemState: MutableState<String>,
    tipTextState: MutableState<String>,
    isClosedState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    renderTickState: MutableIntState,
    maxAttempts: Int,
): Boolean {
    if (service.bill.billId > 0L) {
        return false
    }
    val result = withContext(Dispatchers.IO) {
        service.initializeCreateBillParameters(maxAttempts)
    }
    if (result.applied) {
        if (result.autoClipboardVinApplied) {
            autoClipboardVinAttemptState.intValue = autoClipboardVinAttemptState.intValue + 1
        }
        refreshRender(
            service = service,
            carSystemState = carSystemState,
            tipTextState = tipTextState,
            isClosedState = isClosedState,
            menusState = menusState,
            renderTickState = renderTickState,
        )
    }
    return result.applied
}

// Registers the service under the bill's id and drops the entry kept under a previous id.
private fun registerBillService(
    service: BillService,
    fallbackBillId: Long,
    billIdState: MutableLongState,
    bill: BillDetail = service.bill,
) {
    val oldBillId = billIdState.longValue
    // A saved bill is registered under its server id, a draft under the fallback id. E.g. a draft
    // with fallback -123 registers under -123; after a save returns id 42, 42 is registered and
    // -123 removed.
    val resolvedBillId = if (bill.billId > 0L) bill.billId else fallbackBillId
    billIdState.longValue = resolvedBillId
    serviceRegistry.setBillService(resolvedBillId, service)
    // 0 means nothing was registered yet, so there is no old entry to remove.
    if (oldBillId != 0L && oldBillId != resolvedBillId) {
        serviceRegistry.removeBillService(oldBillId)
    }
}

/**
 * Parameter names are generic: callers pass the current tab as stepIndexState, the top-menus flag
 * as modifiedFlagState, and the basic, cost and sale scroll positions as pageIndexA to F, which is
 * the order the composable reads back from the snapshot.
 */
private fun savePageSnapshot(
    carId: Long,
    service: BillService,
    scrollState: ScrollState,
    stepIndexState: MutableIntState,
    modifiedFlagState: MutableState<Boolean>,
    billIdState: MutableLongState,
    modifiedState: MutableState<Boolean>,
    carSystemState: MutableState<String>,
    tipTextState: MutableState<String>,
    isClosedState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    pageIndexAState: MutableIntState,
    pageIndexBState: MutableIntState,
    showMoreState: MutableState<Boolean>,
    pageIndexCState: MutableIntState,
    pageIndexDState: MutableIntState,
    pageIndexEState: MutableIntState,
    pageIndexFState: MutableIntState,
) {
    val target = service.target
    // The route id falls back to carId while the state still holds 0, and the saved modify flag is
    // ORed with the service's so a restore keeps the save prompt.
    CreatePageStateCache.save(
        CreatePageSnapshot(
            stepIndexState.intValue,
            modifiedFlagState.value,
            billIdState.longValue.takeIf { it != 0L } ?: carId,
            target?.userId ?: 0L,
            modifiedState.value || service.isModifyBill(),
            carSystemState.value,
            tipTextState.value,
            isClosedState.value,
            menusState.value,
            scrollState.value,
            pageIndexAState.intValue,
            pageIndexBState.intValue,
            showMoreState.value,
            pageIndexCState.intValue,
            pageIndexDState.intValue,
            pageIndexEState.intValue,
            pageIndexFState.intValue,
        ),
    )
}

/**
 * Every child page opens through here. The page flag set below keeps the route bill and preview
 * service from being released on dispose, and the cache flag lets the load effect take its restore
 * path on return.
 */
fun navigateToChild(
    service: BillService,
    pageReadyState: MutableState<Boolean>,
    billIdState: MutableLongState,
    carId: Long,
    modifiedState: MutableState<Boolean>,
    scrollState: ScrollState,
    stepIndexState: MutableIntState,
    modifiedFlagState: MutableState<Boolean>,
    carSystemState: MutableState<String>,
    tipTextState: MutableState<String>,
    isClosedState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    pageIndexAState: MutableIntState,
    pageIndexBState: MutableIntState,
    showMoreState: MutableState<Boolean>,
    pageIndexCState: MutableIntState,
    pageIndexDState: MutableIntState,
    pageIndexEState: MutableIntState,
    pageIndexFState: MutableIntState,
    navigateAction: (String, Map<String, Any?>) -> Unit,
    route: String,
    params: Map<String, Any?>,
) {
    // True when the page held no positive id yet but the service bill now has one, i.e. the bill
    // was saved since; read before registerBillService updates the id.
    val serviceJustInitialized = billIdState.longValue <= 0L && service.bill.billId > 0L
    CreatePageStateCache.markChildNavigating()
    pageReadyState.value = true
    registerBillService(service, carId, billIdState)
    // A bill that was just saved and has no new edits clears the page flag, so the restored page
    // does not prompt to save.
    if (serviceJustInitialized && !service.isModifyBill()) {
        modifiedState.value = false
    }
    // The snapshot is saved before navigating, because the restore path on return reads it.
    savePageSnapshot(
        carId = carId,
        service = service,
        scrollState = scrollState,
        stepIndexState = stepIndexState,
        modifiedFlagState = modifiedFlagState,
        billIdState = billIdState,
        modifiedState = modifiedState,
        carSystemState = carSystemState,
        tipTextState = tipTextState,
        isClosedState = isClosedState,
        menusState = menusState,
        pageIndexAState = pageIndexAState,
        pageIndexBState = pageIndexBState,
        showMoreState = showMoreState,
        pageIndexCState = pageIndexCState,
        pageIndexDState = pageIndexDState,
        pageIndexEState = pageIndexEState,
        pageIndexFState = pageIndexFState,
    )
    navigateAction(route, params)
}

fun navigateFromBasic(
    service: BillService,
    pageReadyState: MutableState<Boolean>,
    billIdState: MutableLongState,
    carId: Long,
    modifiedState: MutableState<Boolean>,
    scrollState: ScrollState,
    stepIndexState: MutableIntState,
    modifiedFlagState: MutableState<Boolean>,
    carSystemState: MutableState<String>,
    tipTextState: MutableState<String>,
    isClosedState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    pageIndexAState: MutableIntState,
    pageIndexBState: MutableIntState,
    showMoreState: MutableState<Boolean>,
    pageIndexCState: MutableIntState,
    pageIndexDState: MutableIntState,
    pageIndexEState: MutableIntState,
    pageIndexFState: MutableIntState,
    navigateAction: (String, Map<String, Any?>) -> Unit,
    route: String,
    params: Map<String, Any?>,
) {
    // These six routes from the basic page edit the bill locally, so they record a local child
    // update before the ordinary child navigation.
    val localChildRoute = when (route) {
        "pages/book/car/procedure/procedure",
        "pages/book/car/kaipiao/kaipiao",
        "pages/book/car/customer/customer/customer",
        "pages/book/car/getcar/getcar",
        "pages/book/car/carport/carport",
        "pages/common/location/location",
        -> true
        else -> false
    }
    if (localChildRoute) {
        CreatePageStateCache.markLocalChildUpdated()
    }
    navigateToChild(
        service = service,
        pageReadyState = pageReadyState,
        billIdState = billIdState,
        carId = carId,
        modifiedState = modifiedState,
        scrollState = scrollState,
        stepIndexState = stepIndexState,
        modifiedFlagState = modifiedFlagState,
        carSystemState = carSystemState,
        tipTextState = tipTextState,
        isClosedState = isClosedState,
        menusState = menusState,
        pageIndexAState = pageIndexAState,
        pageIndexBState = pageIndexBState,
        showMoreState = showMoreState,
        pageIndexCState = pageIndexCState,
        pageIndexDState = pageIndexDState,
        pageIndexEState = pageIndexEState,
        pageIndexFState = pageIndexFState,
        navigateAction = navigateAction,
        route = route,
        params = params,
    )
}

/**
 * The guard makes repeated back presses, or a modal callback after a back press, leave only once.
 * Clearing page visibility comes before the leave action.
 */
fun leavePage(
    leaveInProgressStateGet: () -> Boolean,
    leaveInProgressStateSet: (Boolean) -> Unit,
    pageVisibleStateSet: (Boolean) -> Unit,
    leaveAction: () -> Unit,
) {
    if (leaveInProgressStateGet()) {
        return
    }
    leaveInProgressStateSet(true)
    pageVisibleStateSet(false)
    leaveAction()
}

/**
 * Adapts page state to the lambda form: isLeavingPage is the guard, and navigatingToChild is set
 * false so the dispose effects release the route bill and preview service.
 */
fun leavePage(isLeavingPage: MutableState<Boolean>, navigatingToChild: MutableState<Boolean>, latestOnBack: State<() -> Unit>) =
    leavePage({ isLeavingPage.value }, { isLeavingPage.value = it }, { navigatingToChild.value = it }, { latestOnBack.value() })

// A retained page is restored only on the way back from a child page.
private fun canRestoreFromChild(canRestoreRetainedPage: Boolean): Boolean =
    canRestoreRetainedPage && CreatePageStateCache.isChildNavigating()

/**
 * Book id order is params.bookId, then bill.bookId, then the book service's current book.
 * Unparseable values fall through; a present 0 is returned as 0.
 */
fun currentBookId(params: Map<String, Any?>): Long {
    val bill = params["bill"].asCreateMap() ?: emptyMap()
    return params["bookId"].asCreateLong(bill["bookId"].asCreateLong(bookService.bookId))
}

/**
 * Resolves the routing id like registerBillService (server id, else fallback) and registers it,
 * but never removes an old entry; used to build child route parameters.
 */
private fun currentRouteBillId(service: BillService, fallbackBillId: Long, billIdState: MutableLongState): Long {
    var id = fallbackBillId
    if (service.bill.billId > 0) {
        id = service.bill.billId
    }
    billIdState.longValue = id
    serviceRegistry.setBillService(id, service)
    return id
}

/**
 * Consumes the cost and sale payloads that child pages left for this bill; consuming removes them,
 * so each applies at most once. Returns whether any payload existed.
 */
fun applyPendingCostSaleUpdates(preferredBillId: Long, service: BillService, billIdParam: Long, billIdState: MutableLongState, modified: MutableState<Boolean>): Boolean {
    var applied = false
    // The first non-zero id wins: explicit id, the service's bill, the remembered id, then the parameter.
    val finalBillId = preferredBillId.takeIf { it != 0L }
        ?: service.bill.billId.takeIf { it != 0L }
        ?: billIdState.longValue.takeIf { it != 0L }
        ?: billIdParam
    consumePendingCarCostLocalUpdate(finalBillId)?.let { payload ->
        // Payloads already applied locally to this bill are not applied again.
        val payloadBillId = payload.asCreateMap()?.get("localAppliedBillId").asCreateLong()
        if (payloadBillId != finalBillId) {
            applyCarCostLocalUpdateToBillService(service, payload = payload)
        }
        // Counted as applied even when skipped, so the caller still suppresses the server refresh
        // that would replace the local change.
        applied = true
    }
    consumePendingCarSaleLocalUpdate(finalBillId)?.let { payload ->
        val payloadBillId = payload.asCreateMap()?.get("localAppliedBillId").asCreateLong()
        if (payloadBillId != finalBillId) {
            applyCarSaleLocalUpdateToBillService(service, payload = payload)
        }
        applied = true
    }
    // A draft has no server copy, so it is marked modified to prompt saving; either way the
    // service is re-registered under the current id.
    if (applied) {
        if (service.bill.billId <= 0) {
            service.markModified()
            modified.value = true
        }
        registerBillService(service, billIdParam, billIdState)
    }
    return applied
}

/**
 * Reads the sticky OCR event, which is consumed so it applies once. Parameter names are generic:
 * the composable passes the pending-duplicate flag, then the same states navigateToChild takes in
 * its order, with the temporary route id as bookId. Returns true whenever a payload existed.
 */
suspend fun applyPendingOcrResult(ocrBusy: MutableState<Boolean>, service: BillService, childOpen: MutableState<Boolean>, billIdState: MutableLongState, bookId: Long, modified: MutableState<Boolean>, scrollState: ScrollState, masterScrollIndex: MutableIntState, saveEnabled: MutableState<Boolean>, vinText: MutableState<String>, vinSource: MutableState<String>, dirty: MutableState<Boolean>, menuSections: MutableState<List<List<BillMenuItem>>>, selectedTab: MutableIntState, selectedSub: MutableIntState, hasChild: MutableState<Boolean>, cursorA: MutableIntState, cursorB: MutableIntState, cursorC: MutableIntState, cursorD: MutableIntState, navigator: State<(String, Map<String, Any?>) -> Unit>): Boolean {
    EventUtil.consumeSticky("car-create.ocr")?.let { payload ->
        val ocrVin = extractCarCreateOcrVin(payload)
        // Cleared before the check so an earlier duplicate navigation does not stop this restore;
        // only the check's navigation callback sets it again.
        ocrBusy.value = false
        // The duplicate-VIN check decides whether to continue; when it opens another page, it does
        // so as a child navigation and flags ocrBusy for the caller.
        val proceed = checkDuplicateVinForCarCreate(
            billService = service,
            nextVin = ocrVin,
            onNavigate = { routeName, routeParams ->
                ocrBusy.value = true
                navigateToChild(
                    service = service,
                    pageReadyState = childOpen,
                    billIdState = billIdState,
                    carId = bookId,
                    modifiedState = modified,
                    scrollState = scrollState,
                    stepIndexState = masterScrollIndex,
                    modifiedFlagState = saveEnabled,
                    carSystemState = vinText,
                    tipTextState = vinSource,
                    isClosedState = dirty,
                    menusState = menuSections,
                    pageIndexAState = selectedTab,
                    pageIndexBState = selectedSub,
                    showMoreState = hasChild,
                    pageIndexCState = cursorA,
                    pageIndexDState = cursorB,
                    pageIndexEState = cursorC,
                    pageIndexFState = cursorD,
                    navigateAction = navigator.value,
                    route = routeName,
                    params = routeParams
                )
            }
        )
        // The result is handled even when the duplicate check stops it from being applied.
        if (!proceed) return true
        // On continue, the payload fills the form, both service and page are marked modified, and
        // a local child update is recorded.
        applyCarCreateOcrPayload(service, payload)
        service.markModified()
        modified.value = true
        CreatePageStateCache.markLocalChildUpdated()
        return true
    }
    return false
}

// Flows of the create-bill page that reload the bill from the server, and the handlers that apply
// detection report updates to the bill form.
private fun refreshBillFromServer(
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
    forceReload: Boolean = false,
) {
    // Registering first makes the id read below and the registry agree.
    registerBillService(service, tempRouteBillId, routeBillId)
    val billId = service.bill.billId
    // Skipped for drafts, for bills with unsaved edits unless forced, and while a load or another
    // refresh runs, so refreshes never overlap and edits are not replaced.
    if (billId <= 0 || (!forceReload && service.isModifyBill) || isLoading.value || isRefreshingPage.value) {
        return
    }
    scope.launch {
        isRefreshingPage.value = true
        try {
            withContext(Dispatchers.IO) {
                service.loadBill(billId)
            }
            // The reloaded bill becomes the new unsaved-change baseline, and the page's modify
            // flag is cleared.
            service.captureCurrentBillBaseline()
            isModifyBill.value = false
            // Losing view permission on reload leaves the page after the modal, except in the
            // sell-car flow.
            if (service.bill.noAuthority && !routeIsSellCar) {
                isModifyBill.value = false
                Uni.showModal(
                    content = "您暂无权限查看该车辆信息！如需查看请联系账本管理员给您开通查看权限。",
                    showCancel = false,
                    success = {
                        leavePage(isLeavingPage, navigatingToChild, latestOnBack)
                    }
                )
            } else {
                registerBillService(service, tempRouteBillId, routeBillId)
                refreshRender(service, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
            }
        } catch (e: Throwable) {
            // Failures are ignored; the refreshing flag is cleared below either way.
        }
        isRefreshingPage.value = false
    }
}

/**
 * Book fields and permissions as a plain map for child routes; a missing book yields blanks and
 * false flags with the requested id. createAssess comes from getAssess and customItem from
 * addItem.
 */
private fun currentBookMap(map: Map<String, Any?>): Map<String, Any?> {
  val bookId = currentBookId(map)
  val book = bookService.getBook(bookId)
  return mapOf<String, Any?>(
    "bookId" to bookId,
    "bookName" to (book?.bookName ?: ""),
    "bookRole" to (book?.bookRole ?: ""),
    "roleName" to (book?.roleName ?: ""),
    "managerRole" to (book?.managerRole ?: false),
    "carAuthority" to (book?.carAuthority ?: false),
    "carProfit" to (book?.carProfit ?: false),
    "carAlarm" to (book?.carAlarm ?: false),
    "carCreate" to (book?.carCreate ?: false),
    "createAssess" to (book?.getAssess ?: false),
    "customItem" to (book?.addItem ?: false),
    "bookDetails" to (book?.bookDetails ?: false),
    "owner" to mapOf<String, Any?>(
      "vip" to (book?.owner?.vip ?: ""),
      "phone" to (book?.owner?.phone ?: "")
    )
  )
}

/**
 * Common parameters for child pages. The id is resolved and registered through currentRouteBillId,
 * so a draft passes its negative temporary id as billId; the bill and its authority are flattened
 * into plain maps, and target is added only when the service has one.
 */
private fun currentBaseParams(
  service: BillService,
  tempRouteBillId: Long,
  routeBillId: MutableLongState,
  isAssess: Boolean,
  map: Map<String, Any?>
): Map<String, Any?> {
  val bill = service.bill
  val billId = currentRouteBillId(service, tempRouteBillId, routeBillId)
  return buildMap {
    put("billId", billId)
    put("routeBillId", billId)
    put("bookId", currentBookId(map))
    put("bill", toCreatePlainMap(bill))
    put("billAuthority", toCreatePlainMap(bill.billAuthority))
    put("book", currentBookMap(map))
    put("closed", bill.closed)
    put("isAssess", isAssess || bill.isAssess)
    put("overviewAuth", service.overviewAuth())
    service.targetParams()?.let { put("target", it) }
  }
}

private fun showReadonlyTip(service: BillService) {
  service.showReadonlyTip()
}

/**
 * Edits need overviewAuth; a denial shows the read-only tip and the caller stops.
 */
private fun ensureOverviewAuthForEdit(service: BillService): Boolean {
  if (service.overviewAuth()) return true
  showReadonlyTip(service)
  return false
}

/**
 * Sorting checks routeOverviewAuth, while editing checks overviewAuth.
 */
private fun ensureOverviewAuthForSort(service: BillService): Boolean {
  if (service.routeOverviewAuth()) return true
  showReadonlyTip(service)
  return false
}

private fun canModifyInfo(service: BillService): Boolean {
  return service.canModifyInfo()
}

private fun tabbarCanModifyInfo(service: BillService): Boolean {
  return service.canModifyInfo()
}

/**
 * Add buttons need overview permission plus the specific add right.
 */
private fun showCostAddBtn(service: BillService): Boolean {
  return service.overviewAuth() && service.canAddCost()
}

private fun showSaleAddBtn(service: BillService): Boolean {
  return service.overviewAuth() && service.canAddSale()
}

/**
 * callbackId takes precedence over saveEvent, and blank names fire nothing. The customer update
 * always fires. Assess bills fire a reload and an update whose bookId comes from the route or the
 * current book. exitStatus 1 fires the exit reload.
 */
private fun saveSuccessEvents(
  map: Map<String, Any?>,
  isAssess: Boolean,
  detail: BillDetail
) {
  val callbackId = asCreateString(map["callbackId"]).trim()
  val saveEvent = callbackId.ifBlank { asCreateString(map["saveEvent"]).trim() }
  if (saveEvent.isNotBlank()) EventUtil.fire(saveEvent, detail)
  EventUtil.fire("customer.updateCustomer", detail)
  val citywideEvent = asCreateString(map["citywideEvent"]).trim()
  if (citywideEvent.isNotBlank()) EventUtil.fire(citywideEvent, detail)
  if (detail.isAssess || isAssess) {
    EventUtil.fire("assess.reload", detail)
    EventUtil.fire(
      "assess.bill.updated",
      mapOf(
        "billId" to detail.billId,
        "bookId" to asCreateLong(map["bookId"], bookService.bookId),
        "estPrice" to detail.estPrice,
        "servCosts" to detail.servCosts,
        "assessPrice" to detail.assessPrice,
        "assessDate" to detail.assessDate,
        "assessStatus" to true
      )
    )
  }
  if (detail.exitStatus == 1) {
    EventUtil.fire("exit.reload", detail)
  }
}

/**
 * Waits 600 ms after the success toast. Without goHome the page simply leaves through the guarded
 * leavePage.
 */
private suspend fun finishSaveNavigation(
  map: Map<String, Any?>,
  isLeavingPage: MutableState<Boolean>,
  navigatingToChild: MutableState<Boolean>,
  latestOnBack: State<() -> Unit>,
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
  detail: BillDetail
) {
  delay(600)
  if (!asCreateBoolean(map["goHome"], false)) {
    leavePage(isLeavingPage, navigatingToChild, latestOnBack)
    return
  }
  // Go back to the main page, then switch to the tab matching the sale status.
  navigatingToChild.value = false
  // Releasing clears the snapshot and registry entries, so opening this car again later starts
  // with a full load.
  releaseCarCreatePageState(detail.billId)
  latestOnNavigate.value("pages/MainPage", mapOf("index" to 0))
  // The book tab is switched 500 ms after opening the main page: index 3 for a sold car, 2
  // otherwise.
  delay(500)
  EventUtil.fire(
    "book.tabIndex",
    mapOf("index" to if (detail.saleStatus == "已售") 3 else 2)
  )
}

/**
 * Needs overview permission and either info or person modify rights. saveBill runs on IO behind a
 * loading dialog; a failure shows the message (or a default) and keeps the page open. On success
 * the modify flag is cleared, the saved bill is re-registered under its server id, events fire,
 * and the page leaves.
 */
internal fun onSaveClick(
  service: BillService,
  scope: CoroutineScope,
  modifyBillState: MutableState<Boolean>,
  tempRouteBillId: Long,
  routeBillId: MutableLongState,
  params: Map<String, Any?>,
  routeIsAssess: Boolean,
  navigatingToChild: MutableState<Boolean>,
  isLeavingPage: MutableState<Boolean>,
  latestOnBack: State<() -> Unit>,
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
  if (!ensureOverviewAuthForEdit(service)) return
  if (!canModifyInfo(service) && !service.canModifyPerson()) {
    Uni.showModal(content = "您暂无权限修改车辆基础信息，请联系账本管理员开通权限", showCancel = false)
    return
  }
  scope.launch {
    Uni.showLoading(title = "正在保存账单")
    val result = withContext(Dispatchers.IO) {
      service.saveBill(service.bill, true)
    }
    Uni.hideLoading()
    if (!result.success) {
      Uni.showFailToast(result.message.ifBlank { "保存失败" })
      return@launch
    }

    modifyBillState.value = false
    // A success without a returned bill skips registration and events; navigation then uses the
    // service's bill.
    result.bill?.let { savedBill ->
      registerBillService(
        service = service,
        fallbackBillId = tempRouteBillId,
        billIdState = routeBillId,
        bill = savedBill
      )
      saveSuccessEvents(params, routeIsAssess, savedBill)
    }
    Uni.showSuccessToast("保存成功")
    finishSaveNavigation(
      map = params,
      navigatingToChild = navigatingToChild,
      isLeavingPage = isLeavingPage,
      latestOnBack = latestOnBack,
      latestOnNavigate = latestOnNavigate,
      detail = result.bill ?: service.bill
    )
  }
}

/**
 * Closes both keyboards, then leaves at once when the service reports nothing unsaved. Otherwise a
 * save prompt appears: save runs onSaveClick, which leaves on success; don't-save clears both
 * modify flags and leaves.
 */
private fun requestLeavePage(
  service: BillService,
  modifyBillState: MutableState<Boolean>,
  isLeavingPage: MutableState<Boolean>,
  navigatingToChild: MutableState<Boolean>,
  latestOnBack: State<() -> Unit>,
  leaveDialogShowing: MutableState<Boolean>,
  scope: CoroutineScope,
  tempRouteBillId: Long,
  routeBillId: MutableLongState,
  params: Map<String, Any?>,
  routeIsAssess: Boolean,
  latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
  Uni.hideKeyboard()
  EventUtil.fire("keyboard.close.global", Unit)
  val panelModified = modifyBillState.value || service.isModifyBill()
  if (!service.hasUnsavedChanges(panelModified)) {
    modifyBillState.value = false
    leavePage(isLeavingPage, navigatingToChild, latestOnBack)
    return
  }
  // Back press and nav bar back can both arrive; only one prompt is shown at a time.
  if (leaveDialogShowing.value) return
  leaveDialogShowing.value = true
  Uni.showModal(
    content = "需要保存此次修改吗？",
    showCancel = true,
    cancelText = "不保存",
    confirmText = "保存",
    success = { res ->
      // The dialog has closed, so the next back request may ask again.
      leaveDialogShowing.value = false
      if (res.confirm) {
        onSaveClick(
          service = service,
          scope = scope,
          modifyBillState = modifyBillState,
          tempRouteBillId = tempRouteBillId,
          routeBillId = routeBillId,
          params = params,
          routeIsAssess = routeIsAssess,
          navigatingToChild = navigatingToChild,
          isLeavingPage = isLeavingPage,
          latestOnBack = latestOnBack,
          latestOnNavigate = latestOnNavigate
        )
      } else if (res.cancel) {
        modifyBillState.value = false
        service.clearModified()
        leavePage(isLeavingPage, navigatingToChild, latestOnBack)
      }
    }
  )
}

// Action handlers of the car create page: assess to stock, delete bill, exit stock, sale status,
// price, and contract selection or authentication.

private fun onAssessToStockClick(
  service: BillService,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  saving: MutableState<Boolean>,
  onRefresh: State<() -> Unit>
) {
  // Sending needs the book's carCreate right, and the send runs in handleAssessToStock after
  // confirmation. Callers pass the leaving flag, the child-navigation flag and the back callback
  // as loading, saving and onRefresh.
  if (!ensureOverviewAuthForEdit(service)) return
  val book = service.currentBook()
  val canSend = book?.carCreate == true
  if (!canSend) {
    Uni.showModal(content = "您暂无权限发送到账本里！如有需要，请联系账本管理员给您开通上架车辆权限即可。", showCancel = false)
    return
  }
  Uni.showModal(
    content = "确定发送到库存吗？",
    confirmText = "确定",
    success = { confirmRes ->
      if (confirmRes.confirm) scope.launch { handleAssessToStock(service, loading, saving, onRefresh) }
    }
  )
}

private fun onDeleteBillClick(
  service: BillService,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  saving: MutableState<Boolean>,
  onRefresh: State<() -> Unit>
) {
  if (!ensureOverviewAuthForEdit(service)) return
  val bill = service.bill
  // Deleting needs the service's delete right and a confirmation; handleDeleteBill receives the
  // same leave states as the other stock actions.
  if (!service.canDeleteCar()) {
    Uni.showModal(content = "您暂无权限删除账单，请联系账本管理员开通权限", showCancel = false)
    return
  }
  Uni.showModal(
    content = "确定删除此车所有信息吗？",
    confirmText = "确定删除",
    success = { confirmRes ->
      if (confirmRes.confirm) {
        scope.launch { handleDeleteBill(service, loading, saving, onRefresh) }
      }
    }
  )
}

private fun onExitStockClick(
  service: BillService,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  saving: MutableState<Boolean>,
  onRefresh: State<() -> Unit>
) {
  if (!ensureOverviewAuthForEdit(service)) return
  // Info modify rights are required, and staff are refused even when they have them.
  if (!service.canModifyInfo()) {
    Uni.showModal(content = "您暂无权限退库，请联系账本管理员开通权限", showCancel = false)
    return
  }
  if (service.isStaff()) {
    Uni.showModal(content = "抱歉！您暂无权限退库", showCancel = false)
    return
  }
  val bill = service.bill
  // exitStatus 0 means the car is in stock and will be exited; any other value restores it. A
  // blank sale status counts as stock. E.g. exitStatus 0 with sale status 已售 warns that exiting is
  // not the same as changing to stock.
  val isExitStock = bill.exitStatus == 0
  val content =
    if (isExitStock) {
      val st = bill.saleStatus.ifBlank { "库存" }
      if (st == "已售") {
        "“退库”不等于“改成库存”车辆，如需改成库存车辆请选择“改成库存”；确定退库吗？"
      } else {
        "退库的车辆统一在账本首页右上角“更多”→“退库车辆”里，确定退库吗？"
      }
    } else {
      "确定还原成${bill.saleStatus.ifBlank { "库存" }}吗？"
    }
  Uni.showModal(
    content = content,
    confirmText = if (isExitStock) "确定退库" else "确定还原",
    success = { confirmRes ->
      if (confirmRes.confirm) {
        scope.launch { exitStockClick(isExitStock, service, loading, saving, onRefresh) }
      }
    }
  )
}

private fun openSaleStatusPage(
  billService: BillService,
  scope: CoroutineScope,
  stockActionBusy: MutableState<Boolean>,
  navigatingToChild: MutableState<Boolean>,
  latestOnDone: State<() -> Unit>,
  tempRouteBillId: Long,
  routeBillId: MutableLongState,
  routeParams: Map<String, Any?>,
  isModifyBill: MutableState<Boolean>,
  topMenuScrollState: ScrollState,
  currentTabIndex: MutableIntState,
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
  if (!ensureOverviewAuthForEdit(billService)) return
  val bill = billService.bill
  // True means the user may not switch status; the message names the status the car would move to.
  val isChangeStock = !billService.canSwitchSaleStatus()
  // A blank status counts as stock, so the next status is sold; any other status goes back to
  // stock.
  val nextStatus = if (bill.saleStatus.ifBlank { "库存" } == "库存") "已售" else "库存"
  if (isChangeStock) {
    Uni.showModal(content = "您暂无权限把车辆改成$nextStatus，请联系账本管理员开通权限", showCancel = false)
    return
  }
  // A sold car returns to stock after a confirmation via confirmSaleStatus; a stock car opens the
  // sale page so sale details can be entered.
  val isToStock = bill.saleStatus.ifBlank { "库存" } != "库存"
  if (isToStock) {
    Uni.showModal(
      content = "确定改成库存车辆吗？",
      confirmText = "确定",
      success = { confirmRes ->
        if (confirmRes.confirm) {
          scope.launch { confirmSaleStatus(billService, stockActionBusy, navigatingToChild, latestOnDone) }
        }
      }
    )
  } else {
    // The sale route uses the registered route id, so a draft passes its temporary id.
    val finalRouteBillId = currentRouteBillId(billService, tempRouteBillId, routeBillId)
    val finalBookId = currentBookId(routeParams)
    val route =
      CreateMenuRouteParams.buildSaleRouteParams(
        billService,
        finalRouteBillId,
        finalBookId
      )
    navigateToChild(
      billService, navigatingToChild, routeBillId, tempRouteBillId,
      isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed,
      topMenuData, basicScrollIndex, basicScrollOffset, basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset, latestOnNavigate.value,
      "pages/book/car/sale/sale",
      route
    )
  }
}

/**
 * Callers pass the route parameters as bookMap and the assess flag as isHidePrice, so prices are
 * hidden on assess routes; the callback id is passed both as event and as callbackId.
 */
private fun openCarPricePage(
  service: BillService,
  billId: Long,
  bookMap: Map<String, Any?>,
  isHidePrice: Boolean,
  callbackId: String,
  loading: MutableState<Boolean>,
  routeBillId: MutableLongState,
  readOnly: MutableState<Boolean>,
  scrollState: ScrollState,
  tabIndex: MutableIntState,
  showPopup: MutableState<Boolean>,
  title: MutableState<String>,
  subtitle: MutableState<String>,
  showBottomBar: MutableState<Boolean>,
  menuItems: MutableState<List<List<BillMenuItem>>>,
  menuSelection: MutableIntState,
  menuPage: MutableIntState,
  showConfirm: MutableState<Boolean>,
  scrollTarget: MutableIntState,
  pendingIndex: MutableIntState,
  anchorIndex: MutableIntState,
  focusIndex: MutableIntState,
  navigate: State<(String, Map<String, Any?>) -> Unit>
) {
  val bill = service.bill
  // A draft falls back to the passed temporary id.
  val finalBillId = if (bill.billId > 0) bill.billId else billId
  val routeOverviewAuth = service.routeOverviewAuth()
  // Register the service so the price page can reach it by bill id
  serviceRegistry.setBillService(finalBillId, service)
  navigateToChild(
    service, loading, routeBillId, billId,
    readOnly, scrollState, tabIndex, showPopup, title, subtitle, showBottomBar,
    menuItems, menuSelection, menuPage, showConfirm, scrollTarget, pendingIndex, anchorIndex, focusIndex, navigate.value,
    "pages/book/car/price/price",
    mapOf(
      "bookId" to bookMap["bookId"].asCreateLong(bookService.bookId),
      "billId" to finalBillId,
      "modifyPrice" to service.canModifyPrice(),
      "canModifyBasicInfo" to service.canModifyBasicInfo(),
      "canModifyInfo" to service.canModifyInfo(),
      "modifyMaintenance" to service.canModifyMaintenance(),
      "showSaleMoney" to true,
      "showPrice" to ((!service.isStaff() || bill.billId <= 0) && !isHidePrice),
      "overviewAuth" to routeOverviewAuth,
      "closed" to bill.closed,
      "bill" to bill,
      "target" to service.targetParams(),
      "event" to callbackId,
      "callbackId" to callbackId
    )
  )
}

/**
 * Confirming launches showContractAuthFlow with the same child-navigation states the contract page
 * received.
 */
private fun showContractAuthDialog(
  scope: CoroutineScope,
  map: Map<String, Any?>,
  service: BillService,
  loading: MutableState<Boolean>,
  routeBillId: MutableLongState,
  billId: Long,
  readOnly: MutableState<Boolean>,
  scrollState: ScrollState,
  tabIndex: MutableIntState,
  showPopup: MutableState<Boolean>,
  title: MutableState<String>,
  subtitle: MutableState<String>,
  showBottomBar: MutableState<Boolean>,
  menuItems: MutableState<List<List<BillMenuItem>>>,
  menuSelection: MutableIntState,
  menuPage: MutableIntState,
  showConfirm: MutableState<Boolean>,
  scrollTarget: MutableIntState,
  pendingIndex: MutableIntState,
  anchorIndex: MutableIntState,
  focusIndex: MutableIntState,
  navigate: State<(String, Map<String, Any?>) -> Unit>
) {
  Uni.showModal(
    content = "您暂未实名认证电子合同，请先认证之后再使用！",
    confirmText = "去认证",
    success = { confirmRes ->
      if (confirmRes.confirm) {
        scope.launch {
          showContractAuthFlow(
            map,
            service, loading, routeBillId, billId,
            readOnly, scrollState, tabIndex, showPopup, title, subtitle, showBottomBar,
            menuItems, menuSelection, menuPage, showConfirm, scrollTarget, pendingIndex, anchorIndex, focusIndex, navigate
          )
        }
      }
    }
  )
}

/**
 * Opens contract selection with the runtime user id when positive (else the logged-in id), the
 * permissions from the access check, the book and the bill.
 */
private fun openContractSelectPage(
  service: BillService,
  map: Map<String, Any?>,
  loading: MutableState<Boolean>,
  routeBillId: MutableLongState,
  billId: Long,
  readOnly: MutableState<Boolean>,
  scrollState: ScrollState,
  tabIndex: MutableIntState,
  showPopup: MutableState<Boolean>,
  title: MutableState<String>,
  subtitle: MutableState<String>,
  showBottomBar: MutableState<Boolean>,
  menuItems: MutableState<List<List<BillMenuItem>>>,
  menuSelection: MutableIntState,
  menuPage: MutableIntState,
  showConfirm: MutableState<Boolean>,
  scrollTarget: MutableIntState,
  pendingIndex: MutableIntState,
  anchorIndex: MutableIntState,
  focusIndex: MutableIntState,
  navigate: State<(String, Map<String, Any?>) -> Unit>,
  permissions: List<String>
) {
  val bill = service.bill
  navigateToChild(
    service, loading, routeBillId, billId,
    readOnly, scrollState, tabIndex, showPopup, title, subtitle, showBottomBar,
    menuItems, menuSelection, menuPage, showConfirm, scrollTarget, pendingIndex, anchorIndex, focusIndex, navigate.value,
    "pages/book/contract/select/select",
    mapOf(
      "userId" to (userService.runtimeUserId.takeIf { it > 0 } ?: userService.user.userId),
      "permissions" to permissions,
      "bookId" to currentBookId(map),
      "billId" to bill.billId,
      "book" to currentBookMap(map),
      "target" to service.targetParams(),
      "closed" to bill.closed
    )
  )
}

private fun openContractPage(
    billService: BillService,
    scope: CoroutineScope,
    contractLoading: MutableState<Boolean>,
    routeParams: Map<String, Any?>,
    navigatingToChild: MutableState<Boolean>,
    routeBillId: MutableLongState,
    tempRouteBillId: Long,
    isModifyBill: MutableState<Boolean>,
    topMenuScrollState: ScrollState,
    currentTabIndex: MutableIntState,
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
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    renderVersion: MutableIntState
) {
    // Re-entry guard: the flag is set before launching and reset in finally, so taps during the
    // check are ignored.
    if (contractLoading.value) {
        return
    }

    val bill = billService.bill
    // Order of checks: a saved bill, a VIN, user and book ids, then authentication, permissions, a
    // save of pending edits, and finally navigation.
    if (bill.billId <= 0L) {
        Uni.showToast("请先保存车辆之后才能设置")
        return
    }
    if (bill.carVIN.isBlank()) {
        Uni.showToast("请先填写车架号")
        return
    }

    // Prefer the runtime user id; fall back to the logged-in user's id
    val user = getUserService()
    val userId = user.runtimeUserId.takeIf { it > 0L } ?: user.user.userId
    val bookId = currentBookId(routeParams)
    if (userId <= 0L || bookId <= 0L) {
        Uni.showFailToast("参数错误")
        return
    }

    contractLoading.value = true
    scope.launch {
        try {
            Uni.showLoading("加载中...")
            val checkParams = mapOf(
                "userId" to userId,
                "bookId" to bookId
            )
            // Permissions are fetched only after authentication passes; a failed authentication
            // short-circuits with an empty list.
            val result = runCatching {
                val fadadaResult = withContext(Dispatchers.IO) { contractAuthResponse(checkParams) }
                if (!asCreateFadadaPassed(fadadaResult["data"])) {
                    ContractAccessCheck(authPassed = false, permissions = emptyList())
                } else {
                    val permissionResult = withContext(Dispatchers.IO) { contractPermissionResponse(checkParams) }
                    ContractAccessCheck(
                        authPassed = true,
                        permissions = toCreateStringList(permissionResult["data"])
                    )
                }
            }

            result.onSuccess { check ->
                Uni.hideLoading()
                if (!check.authPassed) {
                    showContractAuthDialog(
                        scope,
                        routeParams,
                        billService,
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
                        latestOnNavigate
                    )
                    return@launch
                }

                // An authenticated user without any contract permission gets a notice and no page.
                if (check.permissions.isEmpty()) {
                    Uni.showModal(
                        content = "您暂无电子合同使用权限，如需使用请联系该账本管理员开通权限",
                        showCancel = false
                    )
                    return@launch
                }

                // Pending edits are saved before opening the contract page; a failed save stops
                // here with its message.
                if (billService.isModifyBill) {
                    Uni.showLoading("正在保存账单")
                    val billResult = withContext(Dispatchers.IO) { billService.saveBill(billService.bill, true) }
                    Uni.hideLoading()
                    if (!billResult.success) {
                        Uni.showFailToast(billResult.message.ifBlank { "保存失败" })
                        return@launch
                    }
                    val savedBill = billResult.bill
                    // If the save succeeds but returns no bill, the billService is not re-registered
                    // and the tabs are not refreshed. Navigation still continues.
                    if (savedBill != null) {
                        registerBillService(billService, tempRouteBillId, routeBillId, savedBill)
                        refreshRender(
                            billService,
                            carSystemTagCarSystem,
                            carSystemTagTip,
                            carSystemTagClosed,
                            topMenuData,
                            renderVersion
                        )
                    }
                }

                openContractSelectPage(
                    billService,
                    routeParams,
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
                    check.permissions
                )
            }.onFailure {
                Uni.hideLoading()
                Uni.showFailToast("网络异常，请稍后再试")
            }
        } finally {
            Uni.hideLoading()
            contractLoading.value = false
        }
    }
}

private fun applyHecheListChanged(
    service: BillService,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    currentTabIndex: MutableIntState,
    result: Any?
) {
    // The event result may be a map, JSON or another object; a missing data entry becomes an empty
    // map.
    val resultMap = result.asCreateEventMap()
    val dataMap = resultMap["data"].asCreateEventMap()
    // The list may come at the top level or under "data", keyed "hecheList" or "list".
    val hecheList = resultMap["hecheList"]
        ?: dataMap["hecheList"]
        ?: resultMap["list"]
        ?: dataMap["list"]
    // The list is flattened with nulls dropped, and an absent list passes an empty one. The last
    // state argument is the render tick despite its name; callers pass renderVersion.
    service.applyHecheList(hecheList.toCreatePlainList(), true)
    registerBillService(service, tempRouteBillId, routeBillId)
    // Recording a local child update tells the restore path that this bill already holds the
    // child's change.
    CreatePageStateCache.markLocalChildUpdated()
    refreshRender(service, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, currentTabIndex)
}

// Sends the chosen bill menu entry to its page, callback or background load.
private fun openBillMenu(
    billService: BillService,
    scope: CoroutineScope,
    routeIsAssess: Boolean,
    routeParams: Map<String, Any?>,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    navigatingToChild: MutableState<Boolean>,
    isModifyBill: MutableState<Boolean>,
    topMenuScrollState: ScrollState,
    currentTabIndex: MutableIntState,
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
    latestOnNavigate: State<((String, Map<String, Any?>) -> Unit)>,
    renderVersion: MutableIntState,
    contractLoading: MutableState<Boolean>,
    stockActionBusy: MutableState<Boolean>,
    latestOnDone: State<(() -> Unit)>,
    carPriceType: String,
    menuName: String,
) {
    val b = billService.bill
    val id = b.billId
    val bookId = currentBookId(routeParams)
    val book = bookService.getBook(bookId)
    val bookRole = billService.currentBookRole()
    // A draft allows only the menus isCreateBillMenuAllowed lists; any other menu shows the
    // save-first tip. Saved bills pass every name.
    if (!isCreateBillMenuAllowed(id, routeIsAssess, b, billService, menuName)) {
        Uni.showToast("请先保存车辆之后才能设置")
        return
    }
    // Menus are matched by their display names, as resolveBillMenus and the sort page produce
    // them.
    when (menuName) {
        "计算器" ->
            {
                // Index 2 opens the plain calculator without car data; the loan and insurance
                // calculators below pass indexes 0 and 1 with the car's data.
                navigateToChild(
                    billService,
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
                    latestOnNavigate.value,
                    "pages/discover/calculator/calculator",
                    mapOf("index" to 2, "price" to "")
                )
            }

        "车贷计算" ->
            {
                navigateToChild(
                    billService,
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
                    latestOnNavigate.value,
                    "pages/discover/calculator/calculator",
                    calculatorRouteParams(b, 0),
                )
            }

        "车险计算" ->
            {
                navigateToChild(
                    billService,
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
                    latestOnNavigate.value,
                    "pages/discover/calculator/calculator",
                    calculatorRouteParams(b, 1),
                )
            }

        "车辆标价" ->
            {
                openCarPricePage(
                    billService,
                    tempRouteBillId,
                    routeParams,
                    routeIsAssess,
                    carPriceType,
                    navigatingToChild,
                    routeBillId,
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
                )
            }

        "出险记录" ->
            run {
                // The callback is registered before navigating, so the child can send its value
                // back once through the key it receives.
                val eventKey = registerRecordCallback(
                    billService = billService,
                    tempRouteBillId = tempRouteBillId,
                    routeBillId = routeBillId,
                    carSystemTagCarSystem = carSystemTagCarSystem,
                    carSystemTagTip = carSystemTagTip,
                    carSystemTagClosed = carSystemTagClosed,
                    topMenuData = topMenuData,
                    renderVersion = renderVersion,
                    prefix = "car_create_claimSettlement_cb",
                    arrayValueKeys = listOf("claimSettlement", "value"),
                    applyFromArray = billService::applyClaimSettlementFromPage
                )
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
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
                    "pages/book/car/claim_settlement/claim_settlement",
                    mapOf(
                        "type" to "修改",
                        "billId" to b.billId,
                        "carSystem" to CreateMenuRouteParams.buildMaintenanceCarTip(b),
                        "isXny" to CreateMenuRouteParams.isNewEnergyCar(b),
                        "claimSettlement" to b.claimSettlement,
                        "canModifyInfo" to billService.canModifyInfo(),
                        "modifyMaintenance" to billService.canModifyMaintenance(),
                        "event" to eventKey,
                        "callbackId" to eventKey,
                    )
                )
            }

        "电池报告" ->
            run {
                val eventKey = registerRecordCallback(
                    billService = billService,
                    tempRouteBillId = tempRouteBillId,
                    routeBillId = routeBillId,
                    carSystemTagCarSystem = carSystemTagCarSystem,
                    carSystemTagTip = carSystemTagTip,
                    carSystemTagClosed = carSystemTagClosed,
                    topMenuData = topMenuData,
                    renderVersion = renderVersion,
                    prefix = "car_create_batteryReport_cb",
                    arrayValueKeys = listOf("batteryReport", "value"),
                    applyFromArray = billService::applyBatteryReportFromPage
                )
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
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
                    "pages/book/car/battery_report/battery_report",
                    mapOf(
                        "type" to "修改",
                        "billId" to b.billId,
                        "carSystem" to b.carSystem,
                        "isXny" to CreateMenuRouteParams.isNewEnergyCar(b),
                        "batteryReport" to b.batteryReport,
                        "canModifyInfo" to billService.canModifyInfo(),
                        "modifyMaintenance" to billService.canModifyMaintenance(),
                        "event" to eventKey,
                        "callbackId" to eventKey,
                    )
                )
            }

        "维保记录" ->
            run {
                val eventKey = registerRecordCallback(
                    billService = billService,
                    tempRouteBillId = tempRouteBillId,
                    routeBillId = routeBillId,
                    carSystemTagCarSystem = carSystemTagCarSystem,
                    carSystemTagTip = carSystemTagTip,
                    carSystemTagClosed = carSystemTagClosed,
                    topMenuData = topMenuData,
                    renderVersion = renderVersion,
                    prefix = "car_create_maintenance_cb",
                    arrayValueKeys = listOf("maintenanceUrl", "maintenance", "value"),
                    applyFromArray = billService::applyMaintenanceFromPage
                )
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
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
                    "pages/book/car/maintenance/maintenance",
                    mapOf(
                        "type" to "修改",
                        "billId" to b.billId,
                        "carSystem" to CreateMenuRouteParams.buildMaintenanceCarTip(b),
                        "isXny" to CreateMenuRouteParams.isNewEnergyCar(b),
                        "maintenanceUrl" to b.maintenanceUrl,
                        "canModifyInfo" to billService.canModifyInfo(),
                        "modifyMaintenance" to billService.canModifyMaintenance(),
                        "event" to eventKey,
                        "callbackId" to eventKey,
                    )
                )
            }

        "里程记录" ->
            run {
                val eventKey = registerRecordCallback(
                    billService = billService,
                    tempRouteBillId = tempRouteBillId,
                    routeBillId = routeBillId,
                    carSystemTagCarSystem = carSystemTagCarSystem,
                    carSystemTagTip = carSystemTagTip,
                    carSystemTagClosed = carSystemTagClosed,
                    topMenuData = topMenuData,
                    renderVersion = renderVersion,
                    prefix = "car_create_mileagerecord_cb",
                    arrayValueKeys = listOf("mileagerecord", "value"),
                    applyFromArray = billService::applyMileageRecordFromPage
                )
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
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
                    "pages/book/car/mileagerecord/mileagerecord",
                    mapOf(
                        "type" to "修改",
                        "billId" to b.billId,
                        "carSystem" to b.carSystem,
                        "isXny" to CreateMenuRouteParams.isNewEnergyCar(b),
                        "mileagerecord" to b.mileagerecord,
                        "canModifyInfo" to billService.canModifyInfo(),
                        "modifyMaintenance" to billService.canModifyMaintenance(),
                        "event" to eventKey,
                        "callbackId" to eventKey,
                    )
                )
            }

        "改成库存", "改成已售" ->
            openSaleStatusPage(
                billService = billService,
                scope = scope,
                stockActionBusy = stockActionBusy,
                navigatingToChild = navigatingToChild,
                latestOnDone = latestOnDone,
                tempRouteBillId = tempRouteBillId,
                routeBillId = routeBillId,
                routeParams = routeParams,
                isModifyBill = isModifyBill,
                topMenuScrollState = topMenuScrollState,
                currentTabIndex = currentTabIndex,
                topMenus = topMenus,
                carSystemTagCarSystem = carSystemTagCarSystem,
                carSystemTagTip = carSystemTagTip,
                carSystemTagClosed = carSystemTagClosed,
                topMenuData = topMenuData,
                basicScrollIndex = basicScrollIndex,
                basicScrollOffset = basicScrollOffset,
                basicShowMore = basicShowMore,
                costScrollIndex = costScrollIndex,
                costScrollOffset = costScrollOffset,
                saleScrollIndex = saleScrollIndex,
                saleScrollOffset = saleScrollOffset,
                latestOnNavigate = latestOnNavigate,
            )
        "发送到库存" ->
            onAssessToStockClick(
                billService,
                scope,
                stockActionBusy,
                navigatingToChild,
                latestOnDone
            )

        "退库" ->
            onExitStockClick(
                billService,
                scope,
                stockActionBusy,
                navigatingToChild,
                latestOnDone
            )

        "开发票" -> {
            // Denial returns from the whole menu handler, not just this branch.
            if (!ensureOverviewAuthForEdit(billService)) return
            navigateWithBase(
                billService,
                tempRouteBillId,
                routeBillId,
                routeIsAssess,
                routeParams,
                navigatingToChild,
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
                "pages/book/fapiao/select/select",
                mapOf(
                    "bill" to b.toCreatePlainMap(),
                    "book" to currentBookMap(routeParams)
                )
            )
        }

        "发送车辆" ->
            if (ensureOverviewAuthForEdit(billService)) {
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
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
                    "pages/book/car/share/share/share",
                    mapOf("isExit" to (!routeIsAssess && !b.isAssess))
                )
            }

        "签合同" ->
            openContractPage(
                billService = billService,
                scope = scope,
                contractLoading = contractLoading,
                routeParams = routeParams,
                navigatingToChild = navigatingToChild,
                routeBillId = routeBillId,
                tempRouteBillId = tempRouteBillId,
                isModifyBill = isModifyBill,
                topMenuScrollState = topMenuScrollState,
                currentTabIndex = currentTabIndex,
                topMenus = topMenus,
                carSystemTagCarSystem = carSystemTagCarSystem,
                carSystemTagTip = carSystemTagTip,
                carSystemTagClosed = carSystemTagClosed,
                topMenuData = topMenuData,
                basicScrollIndex = basicScrollIndex,
                basicScrollOffset = basicScrollOffset,
                basicShowMore = basicShowMore,
                costScrollIndex = costScrollIndex,
                costScrollOffset = costScrollOffset,
                saleScrollIndex = saleScrollIndex,
                saleScrollOffset = saleScrollOffset,
                latestOnNavigate = latestOnNavigate,
                renderVersion = renderVersion,
            )

        "成员收支" ->
            navigateWithBase(
                billService,
                tempRouteBillId,
                routeBillId,
                routeIsAssess,
                routeParams,
                navigatingToChild,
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
                "pages/book/car/profit-details/profit-details"
            )

        "设置利润" ->
            if (canOpenProfitPage(bookRole, book)) {
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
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
                    "pages/book/car/profit/profit",
                    mapOf("carSystem" to b.carSystem, "staffPrice" to billService.staffPriceValue(), "realIncome" to true)
                )
            }

        "设置提醒" ->
            if (canOpenAlarmPage(bookRole, book)) {
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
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
                    "pages/book/car/alarm/alarm"
                )
            }

        "违章查询" ->
            navigateWithBase(
                billService,
                tempRouteBillId,
                routeBillId,
                routeIsAssess,
                routeParams,
                navigatingToChild,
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
                "pages/discover/break-rules2/break-rules"
            )

        "公共便签" ->
            run {
                // The notepad listener is registered first so the child can send the edited
                // notepad back through callbackId.
                val eventKey = registerNotepadCallback(
                    billService,
                    isModifyBill,
                    tempRouteBillId,
                    routeBillId,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    renderVersion,
                    isPersonal = false
                )
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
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
                    "pages/book/car/notepad/notepad/notepad",
                    mapOf(
                        "type" to "common",
                        "billId" to if (b.billId > 0) b.billId else 0L,
                        "title" to b.carSystem,
                        "notepad" to b.notepad.toCreatePlainMap(),
                        "canModifyInfo" to billService.canModifyInfo(),
                        "callbackId" to eventKey
                    )
                )
            }

        "个人便签" ->
            run {
                val eventKey = registerNotepadCallback(
                    billService,
                    isModifyBill,
                    tempRouteBillId,
                    routeBillId,
                    carSystemTagCarSystem,
                    carSystemTagTip,
                    carSystemTagClosed,
                    topMenuData,
                    renderVersion,
                    isPersonal = true
                )
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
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
                    "pages/book/car/notepad-personal/notepad/notepad",
                    mapOf(
                        "type" to "personal",
                        "billId" to if (b.billId > 0) b.billId else 0L,
                        "title" to b.carSystem,
                        "notepad" to b.personalNotepad.toCreatePlainMap(),
                        "canModifyInfo" to billService.canModifyInfo(),
                        "callbackId" to eventKey
                    )
                )
            }

        "历史存根" ->
            if (!billService.isStaff()) {
                // Staff are refused; everyone else opens the stub records in view mode for the
                // current id.
                navigateToChild(
                    billService,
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
                    latestOnNavigate.value,
                    "pages/book/car/records/records",
                    mapOf("type" to "查看", "billId" to id)
                )
            } else {
                Uni.showModal(content = "您暂无权限查看记账存根")
            }

        "出入库申请" ->
            navigateWithBase(
                billService,
                tempRouteBillId,
                routeBillId,
                routeIsAssess,
                routeParams,
                navigatingToChild,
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
                "pages/book/car/churu/churu"
            )

        "车辆账单" ->
            if (billService.isStaff()) {
                Uni.showModal(content = "您暂无权限查看车辆账单")
            } else {
                // The export runs on IO behind a loading dialog; a null payload shows a failure,
                // otherwise the payload itself becomes the route parameters.
                scope.launch {
                    Uni.showLoading("加载中...")
                    val payload = withContext(Dispatchers.IO) { billService.exportCarData() }
                    Uni.hideLoading()
                    if (payload == null) {
                        Uni.showFailToast("获取失败")
                    } else {
                        navigateToChild(
                            billService,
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
                            latestOnNavigate.value,
                            "pages/book/car/export-car/export-car",
                            payload
                        )
                    }
                }
            }

        "功能排序" ->
            if (!ensureOverviewAuthForSort(billService)) return
            else {
                // A unique event name per open; the listener removes itself on its first call,
                // whatever it receives.
                val eventName = "car_create_menu_sort_cb_${System.currentTimeMillis()}"
                var eventKey: String? = null
                val sortItems = resolveCreateMenuSortItems(billService)
                // Arguments may be a list, array or single value, with blanks dropped. The ids
                // themselves are not used: any non-empty result reloads the modified bill, backs
                // it up and re-renders.
                eventKey = EventUtil.on(eventName) { arguments ->
                    val orderIds = if (arguments == null) emptyList<String>() else when (arguments) {
                        is List<*> -> arguments.mapNotNull { it?.toString() }
                        is Array<*> -> arguments.mapNotNull { it?.toString() }
                        else -> listOf(arguments.toString())
                    }.filter { it.isNotBlank() }
                    if (orderIds.isNotEmpty()) {
                        scope.launch {
                            billService.refreshBillByModify()
                            billService.backupBill()
                            refreshRender(billService, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
                        }
                    }
                    eventKey?.let { EventUtil.off(eventName, it) }
                }
                // Sort items are passed as both list and menuList; the sort page reports back on
                // eventName.
                navigateToChild(
                    billService,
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
                    latestOnNavigate.value,
                    "pages/book/common/custom/sort",
                    mapOf(
                        "list" to sortItems,
                        "menuList" to sortItems,
                        "bookId" to bookId,
                        "title" to "功能排序",
                        "event" to eventName
                    )
                )
            }

        "删除车辆" ->
            onDeleteBillClick(
                billService,
                scope,
                stockActionBusy,
                navigatingToChild,
                latestOnDone
            )

        "员工权限" ->
            if (canOpenAuthorityPage(bookRole, book)) {
                // The authority page is opened in set mode for a draft and modify mode for a saved
                // bill.
                navigateWithBase(
                    billService,
                    tempRouteBillId,
                    routeBillId,
                    routeIsAssess,
                    routeParams,
                    navigatingToChild,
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
                    "pages/book/car/authority/authority",
                    mapOf("type" to if (id <= 0) "设置" else "修改")
                )
            }

        "临时合车" ->
            if (!billService.canViewHeche()) {
                Uni.showModal(content = "您暂无权限查看临时合车")
            } else {
                scope.launch {
                    // Reload a saved bill first so the page gets the latest heche list
                    if (b.billId > 0) {
                        try {
                            withContext(Dispatchers.IO) { billService.loadBill(b.billId) }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // A failed reload stops before navigating, so the heche page never
                            // opens with an outdated list.
                            Uni.showFailToast("网络异常，请稍后再试")
                            return@launch
                        }
                        registerBillService(billService, tempRouteBillId, routeBillId)
                        refreshRender(billService, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
                    }
                    val latestBill = billService.bill
                    val latestBook = bookService.getBook(currentBookId(routeParams))
                    val eventKey = "car_create_heche_cb_${System.currentTimeMillis()}"
                    var eventKeyName: String? = null
                    // The listener removes itself before applying, so a second event from the same
                    // page is ignored.
                    eventKeyName = EventUtil.on(eventKey) { arguments ->
                        eventKeyName?.let { EventUtil.off(eventKey, it) }
                        applyHecheListChanged(
                            billService,
                            tempRouteBillId,
                            routeBillId,
                            carSystemTagCarSystem,
                            carSystemTagTip,
                            carSystemTagClosed,
                            topMenuData,
                            renderVersion,
                            arguments
                        )
                    }
                    // put returns the pair stored for the previous heche page, whose listener is
                    // switched off here.
                    pendingChildCallbacks.put("car_create_heche_cb", eventKey to eventKeyName)?.let { (key, id) -> EventUtil.off(key, id) }
                    navigateWithBase(
                        billService,
                        tempRouteBillId,
                        routeBillId,
                        routeIsAssess,
                        routeParams,
                        navigatingToChild,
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
                        "pages/book/car/heche/heche/heche",
                        mapOf(
                            "hecheList" to latestBill.hecheList,
                            "carSystem" to latestBill.carSystem,
                            "callbackId" to eventKey,
                            "modifyHeche" to billService.canModifyHeche(),
                            "canModifyInfo" to billService.canModifyInfo()
                        )
                    )
                }
            }

        else ->
            Uni.showToast("该功能页面暂未接入")
    }
}

/**
 * calculatorEntryId joins bill id, calculator index and the current time, e.g. bill_42_1_<millis>,
 * so each open is distinct; a blank car type defaults to 私家车.
 */
private fun calculatorRouteParams(detail: BillDetail, index: Int): Map<String, Any?> {
    return mapOf(
        "index" to index,
        "price" to "",
        "calculatorEntryId" to "bill_${detail.billId}_${index}_${System.currentTimeMillis()}",
        "car" to mapOf(
            "carSystem" to detail.carSystem,
            "carMotor" to detail.carMotor,
            "carGearbox" to detail.carGearbox,
            "carBrandId" to detail.carBrandId,
            "carSeriesId" to detail.carSeriesId,
            "carId" to detail.carId,
            "carPrice" to "",
            "zuowei" to "",
            "carType" to detail.carType.ifBlank { "私家车" }
        )
    )
}

/**
 * Saved bills allow every menu; a draft gets a whitelist built from stock mode and config.
 * openBillMenu passes routeIsAssess as isStock. E.g. an assess draft allows 发送到库存, both notepads,
 * the break-rules query when enabled, and the calculators, but not 改成已售 or 临时合车.
 */
private fun isCreateBillMenuAllowed(
    billId: Long,
    isStock: Boolean,
    detail: BillDetail,
    service: BillService,
    itemName: String
): Boolean {
    if (billId > 0) return true
    val allowed = linkedSetOf<String>()
    // An exited draft (exitStatus 1) cannot be switched to sold.
    if (!isStock && detail.exitStatus != 1) {
        allowed += "改成已售"
    }
    allowed += if (isStock) "发送到库存" else "发送车辆"
    allowed += "公共便签"
    if (!isStock) allowed += "临时合车"
    if (service.canViewMaintenance() && !isStock) {
        allowed += "维保记录"
        allowed += "出险记录"
        // configContext flags default to enabled when missing; the battery report also needs a
        // new-energy car.
        val maintenanceConfig = asCreateMap(service.routeParamsWithTarget()["configContext"])
        val batteryReport = asCreateBoolean(maintenanceConfig?.get("batteryReport"), true)
        if (CreateMenuRouteParams.isNewEnergyCar(detail) && batteryReport) {
            allowed += "电池报告"
        }
        allowed += "里程记录"
    }
    allowed += "个人便签"
    val configContext = asCreateMap(service.routeParamsWithTarget()["configContext"])
    val breakrules = asCreateBoolean(configContext?.get("breakrules"), true)
    if (breakrules) {
        allowed += "违章查询"
    }
    allowed += "车险计算"
    allowed += "车贷计算"
    allowed += "计算器"
    return itemName in allowed
}

/**
 * Base parameters are merged with the extras, and the extras win on duplicate keys because they
 * are added last. Parameter names are generic: callers pass the states navigateToChild takes in
 * its order, with isStock receiving routeIsAssess.
 */
private fun navigateWithBase(
    service: BillService,
    billId: Long,
    billIdState: MutableLongState,
    isStock: Boolean,
    baseParams: Map<String, Any?>,
    showDialog: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    scrollState: ScrollState,
    selectedTab: MutableIntState,
    showLoading: MutableState<Boolean>,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    showConfirm: MutableState<Boolean>,
    menuItems: MutableState<List<List<BillMenuItem>>>,
    stepIndex: MutableIntState,
    pageIndex: MutableIntState,
    showEditor: MutableState<Boolean>,
    indexA: MutableIntState,
    indexB: MutableIntState,
    indexC: MutableIntState,
    indexD: MutableIntState,
    callbackRegistry: State<(String, Map<String, Any?>) -> Unit>,
    routeName: String,
    extraParams: Map<String, Any?> = emptyMap()
) {
    navigateToChild(
        service = service,
        pageReadyState = showDialog,
        billIdState = billIdState,
        carId = billId,
        modifiedState = showMenu,
        scrollState = scrollState,
        stepIndexState = selectedTab,
        modifiedFlagState = showLoading,
        carSystemState = title,
        tipTextState = subtitle,
        isClosedState = showConfirm,
        menusState = menuItems,
        pageIndexAState = stepIndex,
        pageIndexBState = pageIndex,
        showMoreState = showEditor,
        pageIndexCState = indexA,
        pageIndexDState = indexB,
        pageIndexEState = indexC,
        pageIndexFState = indexD,
        navigateAction = callbackRegistry.value,
        route = routeName,
        params = currentBaseParams(service, billId, billIdState, isStock, baseParams) + extraParams
    )
}

// Values a record page (claim settlement, battery report, maintenance, mileage) sends back to the bill.
private fun BillService.applyClaimSettlementFromPage(value: String) { bill.claimSettlement = value }
private fun BillService.applyBatteryReportFromPage(value: String) { bill.batteryReport = value }
private fun BillService.applyMaintenanceFromPage(value: String) { bill.maintenanceUrl = value }
private fun BillService.applyMileageRecordFromPage(value: String) { bill.mileagerecord = value }

// The last listener registered for each child page; one its page left without a result is removed
// when that page is opened again.
private val pendingChildCallbacks = mutableMapOf<String, Pair<String, String>>()

// One-shot listener: passes on the value of the first key found in the event or its data,
// refreshes the page and then unregisters itself.
private fun registerRecordCallback(
    billService: BillService,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    renderVersion: MutableIntState,
    prefix: String,
    arrayValueKeys: List<String>,
    applyFromArray: (String) -> Unit
): String {
    // The millisecond suffix keeps keys distinct per open; the key is also the callback id handed
    // to the child.
    val callbackKey = "${prefix}_${System.currentTimeMillis()}"
    var callbackId = ""
    callbackId = EventUtil.on(callbackKey, { message: Any? ->
        val event = asCreateEventMap(message)
        val data = asCreateEventMap(event["data"])
        // Keys are tried in order, each at the top level before under data; e.g. maintenance tries
        // maintenanceUrl, then maintenance, then value. A key present with a null value moves on
        // to the next key.
        val value = arrayValueKeys.firstNotNullOfOrNull { key ->
            when {
                event.containsKey(key) -> event[key]
                data.containsKey(key) -> data[key]
                else -> null
            }
        }
        // With no key found, the message itself is used when it is a string, number or boolean;
        // otherwise an empty string is applied.
        applyFromArray(asCreateString(value, asCreateString(message)))
        CreatePageStateCache.markLocalChildUpdated()
        registerBillService(billService, tempRouteBillId, routeBillId)
        refreshRender(billService, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
        EventUtil.off(callbackKey, callbackId)
    })
    // A new listener with the same prefix replaces the previous one, which is switched off.
    pendingChildCallbacks.put(prefix, callbackKey to callbackId)?.let { (key, id) -> EventUtil.off(key, id) }
    return callbackKey
}

/**
 * Parameter names are generic: callers pass the modify flag, the temporary id, the route id state,
 * the three tag states, the menu rows and the render tick.
 */
private fun registerNotepadCallback(
    service: BillService,
    showFlag: MutableState<Boolean>,
    billId: Long,
    billIdState: MutableLongState,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    showNotes: MutableState<Boolean>,
    menuItems: MutableState<List<List<BillMenuItem>>>,
    selectedTab: MutableIntState,
    isPersonal: Boolean
): String {
    // Personal and common notepads use different key prefixes, so both can be open without sharing
    // a listener.
    val callbackKey = if (isPersonal) {
        "car_create_personal_notepad_cb_${System.currentTimeMillis()}"
    } else {
        "car_create_notepad_cb_${System.currentTimeMillis()}"
    }
    var callbackId = ""
    callbackId = EventUtil.on(callbackKey, { message: Any? ->
        val event = asCreateEventMap(message)
        // A close action only unsubscribes; any other event applies the notepad and then
        // unsubscribes.
        if (asCreateString(event["action"]) == "close") {
            EventUtil.off(callbackKey, callbackId)
        } else {
            val data = asCreateEventMap(event["data"])
            // The notepad is read from event.notepad, then data.notepad, else the whole message; a
            // non-map value becomes a notepad holding only its content.
            val notepad = asCreateNotepad(
                when {
                    event.containsKey("notepad") -> event["notepad"]
                    data.containsKey("notepad") -> data["notepad"]
                    else -> message
                }
            )
            if (isPersonal) {
                service.bill.personalNotepad = notepad
            } else {
                service.bill.notepad = notepad
            }
            // Only a draft is marked modified here, in the service and on the page.
            if (service.bill.billId <= 0L) {
                service.markModified()
                showFlag.value = true
            }
            CreatePageStateCache.markLocalChildUpdated()
            registerBillService(service, billId, billIdState)
            refreshRender(service, title, subtitle, showNotes, menuItems, selectedTab)
            EventUtil.off(callbackKey, callbackId)
        }
    })
    return callbackKey
}

/**
 * 管理员 is always allowed; 合伙人 also needs the book's carAuthority. Denials show a modal.
 */
private fun canOpenAuthorityPage(role: String, book: Book?): Boolean {
    val allowed = role == "管理员" || (role == "合伙人" && asCreateBoolean(book?.carAuthority, false))
    if (!allowed) {
        Uni.showModal(content = "您暂无权限设置员工权限，请联系账本管理员开通权限", showCancel = false)
    }
    return allowed
}

private fun canOpenProfitPage(role: String, book: Book?): Boolean {
    // 管理员 is always allowed; 合伙人 also needs carProfit enabled on the book.
    val allowed = role == "管理员" || (role == "合伙人" && book?.carProfit == true)
    if (!allowed) {
        Uni.showModal(content = "您暂无权限设置利润，请联系账本管理员开通权限", showCancel = false)
    }
    return allowed
}

private fun canOpenAlarmPage(role: String, book: Book?): Boolean {
    // Allowed for 管理员, for a book with managerRole, or when carAlarm is enabled, whatever the
    // role.
    val allowed = role == "管理员" || book?.managerRole == true || book?.carAlarm == true
    if (!allowed) {
        Uni.showModal(content = "您暂无权限设置车辆提醒，请联系账本管理员开通权限", showCancel = false)
    }
    return allowed
}

/**
 * toSale wins with tab 3; otherwise toCost gives 2, then shenpi gives 2, else 1. E.g. {shenpi:
 * true} gives 2, {toCost: true, toSale: true} gives 3.
 */
private fun resolveInitialEditTabIndex(map: Map<String, Any?>): Int {
    val daishou = asCreateBoolean(map["toSale"], false)
    val shenpi = asCreateBoolean(map["shenpi"], false)
    val acquisitionIndex = if (shenpi) if (daishou) 3 else 2 else 1
    val initialTabIndex = if (asCreateBoolean(map["toCost"], false)) 2 else acquisitionIndex
    return if (daishou) 3 else initialTabIndex
}

// After a short pause, opens the page matching each route flag found in the incoming parameters.
private fun openInitialEditDestinations(
    params: Map<String, Any>,
    scope: CoroutineScope,
    billService: BillService,
    routeIsAssess: Boolean,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    navigatingToChild: MutableState<Boolean>,
    isModifyBill: MutableState<Boolean>,
    topMenuScrollState: ScrollState,
    currentTabIndex: MutableIntState,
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
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    renderVersion: MutableIntState,
    contractActionRunning: MutableState<Boolean>,
    isLeavingPage: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
    carPriceCallbackId: String,
) {
    // Each flag launches its own delayed coroutine, so several flags open several pages; 出入库申请
    // waits 350 ms, the others 300 ms.
    if (params["toHeche"].asCreateBoolean(false)) {
        scope.launch {
            delay(300L)
            openBillMenu(
                billService, scope, routeIsAssess, params, tempRouteBillId, routeBillId, navigatingToChild,
                isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem,
                carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset,
                basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset,
                latestOnNavigate, renderVersion, contractActionRunning, isLeavingPage, latestOnBack,
                carPriceCallbackId, "临时合车"
            )
        }
    }

    if (params["toAlarm"].asCreateBoolean(false)) {
        scope.launch {
            delay(300L)
            openBillMenu(
                billService, scope, routeIsAssess, params, tempRouteBillId, routeBillId, navigatingToChild,
                isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem,
                carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset,
                basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset,
                latestOnNavigate, renderVersion, contractActionRunning, isLeavingPage, latestOnBack,
                carPriceCallbackId, "设置提醒"
            )
        }
    }

    if (params["toPrice"].asCreateBoolean(false)) {
        scope.launch {
            delay(300L)
            // Only saved bills reach this function, so the price page opens without the draft
            // whitelist.
            openCarPricePage(
                billService, tempRouteBillId, params, routeIsAssess, carPriceCallbackId, navigatingToChild,
                routeBillId, isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem,
                carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset,
                basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset,
                latestOnNavigate
            )
        }
    }

    if (params["toChuru"].asCreateBoolean(false)) {
        scope.launch {
            delay(350L)
            openBillMenu(
                billService, scope, routeIsAssess, params, tempRouteBillId, routeBillId, navigatingToChild,
                isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem,
                carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset,
                basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset,
                latestOnNavigate, renderVersion, contractActionRunning, isLeavingPage, latestOnBack,
                carPriceCallbackId, "出入库申请"
            )
        }
    }
}

private fun BillService.applyAssessPriceRemarks(value: String) {
    bill.assessPriceRemarks = value
}

private fun BillService.applyOwnerPriceRemarks(value: String) {
    bill.ownerPriceRemarks = value
}

// Launches the refresh when the page resumes and a refresh is requested.
private fun resumeRefreshObserver(
    scope: CoroutineScope,
    refreshOnResume: State<Boolean>,
    onResume: suspend CoroutineScope.() -> Unit,
) = LifecycleEventObserver { _, event ->
    if (event == Lifecycle.Event.ON_RESUME && refreshOnResume.value) {
        scope.launch(block = onResume)
    }
}

// Page 2 keeps mode 2, every other page switches to mode 3.
internal fun bookCarCreateCreateViewLambda226(modeState: MutableIntState, it: Int): Unit {
    modeState.intValue = if (it != 2) 3 else 2
    return Unit
}


internal fun bookCarCreateCreateViewLambda228(modeState: MutableIntState, it: Int): Unit {
    modeState.intValue = if (it != 2) 3 else 2
    return Unit
}


/**
 * Thin forwards to the service's per-item view and modify checks for costs and sales.
 */
private fun canViewCostItem(
    service: BillService,
    lifecycleItem: CommonCostItem
): Boolean {
    return service.ensureViewCostItemPermission(lifecycleItem)
}

private fun canModifyCostItem(
    service: BillService,
    lifecycleItem: CommonCostItem
): Boolean {
    return service.canModifyCostItem(lifecycleItem)
}

private fun canViewSaleItem(
    service: BillService,
    lifecycleItem: CommonSaleItem
): Boolean {
    return service.ensureViewSaleItemPermission(lifecycleItem)
}

private fun canModifySaleItem(
    service: BillService,
    lifecycleItem: CommonSaleItem
): Boolean {
    return service.canModifySaleItem(lifecycleItem)
}

private fun canModifySalePerson(
    service: BillService,
    lifecycleItem: CommonSaleItem
): Boolean {
    return service.canModifySalePerson(lifecycleItem)
}

@Composable
private fun CustomerSellCarSendBar(
    onSendAssess: () -> Unit,
    onSendStock: () -> Unit
) {
    // Two equal-width red buttons in a 50 dp white bar: send to assessment and send to stock.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CustomerSellCarSendButton(
            text = "发至评估车辆",
            modifier = Modifier.weight(1f),
            onClick = onSendAssess
        )
        CustomerSellCarSendButton(
            text = "发送到库存",
            modifier = Modifier.weight(1f),
            onClick = onSendStock
        )
    }
}

@Composable
private fun CustomerSellCarSendButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(colorResource(id = R.color.color_C40000))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The font size goes through the display service from a base of 15.
        Text(
            text = text,
            color = colorResource(id = R.color.color_FFFFFF),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

// Statistics card: a fixed-height clickable column with a tinted title strip on top
// and a bordered value strip below it.
@Composable
private fun CreateStatisticsCard(
    item: CreateStatisticsItem,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .height(44.dp)
            .clickable(onClick = onClick),
    ) {
        // The 18 dp title strip and the 26 dp value strip fill the 44 dp card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(18.dp)
                .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                .background(item.color),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = item.title,
                color = colorResource(id = R.color.color_FFFFFF),
                fontSize = getDisplayService().getFontSize(11f).sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                .border(
                    width = 0.5.dp,
                    color = colorResource(id = R.color.color_DCDCDC),
                    shape = RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp),
                )
                .background(
                    color = colorResource(id = R.color.color_FFFFFF),
                    shape = RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = item.value,
                color = item.color,
                // Long values get a smaller font so they fit on one line
                fontSize = getDisplayService().getFontSize(if (item.value.length > 9) 14f else 16f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// Nav bar action of the create page: an assessed car is sent to stock, any other saved car opens
// its price page. A car that is still being created shows no action.
@Composable
private fun CreateNavBarActions(
    isAssessBill: Boolean,
    isCreating: Boolean,
    billService: BillService,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
    topMenuScrollState: ScrollState,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    params: Map<String, Any?>,
    routeIsAssess: Boolean,
    isLeavingPage: MutableState<Boolean>,
    navigatingToChild: MutableState<Boolean>,
    tempRouteBillId: Long,
    carPriceCallbackId: String,
    routeBillId: MutableLongState,
    isModifyBill: MutableState<Boolean>,
    currentTabIndex: MutableIntState,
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
) {
    // No action is drawn while the car is being created.
    if (isCreating) return
    Box(
        modifier = Modifier
            .height(44.dp)
            .pressEffectClickable(
                position = PressPosition.Right,
                onClick = {
                    if (isAssessBill) {
                        // The leave states are passed to onAssessToStockClick as its loading,
                        // saving and onRefresh arguments.
                        onAssessToStockClick(billService, scope, isLeavingPage, navigatingToChild, latestOnBack)
                    } else {
                        openCarPricePage(
                            billService, tempRouteBillId, params, routeIsAssess, carPriceCallbackId, navigatingToChild,
                            routeBillId, isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem,
                            carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset,
                            basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset,
                            latestOnNavigate
                        )
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (isAssessBill) "发送到库存" else "车辆标价",
            color = colorResource(R.color.color_C40000),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// Body of the create page: the init error page, or the car system tag, the top bill menus, the
// statistics, the pager (menus, basic info, costs, sales) and the tab bar. Tapping the body clears
// the current focus. Child pages are opened through navigateToChild, so the page state is kept for
// the way back.
@Composable
private fun CreatePageContent(
    focusManager: FocusManager,
    billService: BillService,
    isCreating: Boolean,
    canRestoreRetainedPage: Boolean,
    topMenuScrollState: ScrollState,
    params: Map<String, Any?>,
    routeIsAssess: Boolean,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>,
    isAssessBill: Boolean,
    bill: BillDetail,
    routeIsSellCar: Boolean,
    saveButtonEnabled: Boolean,
    initErrorType: MutableState<CreateInitErrorType?>,
    initRetryVersion: MutableIntState,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenus: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    navigatingToChild: MutableState<Boolean>,
    isModifyBill: MutableState<Boolean>,
    currentTabIndex: MutableIntState,
    basicScrollIndex: MutableIntState,
    basicScrollOffset: MutableIntState,
    basicShowMore: MutableState<Boolean>,
    costScrollIndex: MutableIntState,
    costScrollOffset: MutableIntState,
    saleScrollIndex: MutableIntState,
    saleScrollOffset: MutableIntState,
    renderVersion: MutableIntState,
    contractActionRunning: MutableState<Boolean>,
    isLeavingPage: MutableState<Boolean>,
    carPriceCallbackId: String,
    pagerState: PagerState,
    bodyToggle: MutableState<Boolean>,
    vinAutoOpenVersion: MutableIntState,
    vinAutoQueryVersion: MutableIntState,
    isLoading: MutableState<Boolean>,
) = Column(
    modifier = Modifier
        .fillMaxSize()
        .pointerInput(focusManager) { detectTapGestures(onTap = { focusManager.clearFocus() }) },
) {
    val errorType = initErrorType.value
    if (errorType != null) {
        // Retrying bumps the version the page's load effect is keyed on.
        CreateErrorPage(errorType) { initRetryVersion.intValue += 1 }
        return@Column
    }
    // Shared by the cost and sale pages and by the tab bar's add buttons, so all of them keep the
    // page state for the way back.
    val childNavigate: (String, Map<String, Any?>) -> Unit = { route, routeParams ->
        navigateToChild(
            billService, navigatingToChild, routeBillId, tempRouteBillId, isModifyBill, topMenuScrollState,
            currentTabIndex, topMenus, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData,
            basicScrollIndex, basicScrollOffset, basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex,
            saleScrollOffset, latestOnNavigate.value, route, routeParams
        )
    }
    val onMenuClick: (String) -> Unit = { menuName ->
        openBillMenu(
            billService, scope, routeIsAssess, params, tempRouteBillId, routeBillId, navigatingToChild,
            isModifyBill, topMenuScrollState, currentTabIndex, topMenus, carSystemTagCarSystem,
            carSystemTagTip, carSystemTagClosed, topMenuData, basicScrollIndex, basicScrollOffset,
            basicShowMore, costScrollIndex, costScrollOffset, saleScrollIndex, saleScrollOffset,
            latestOnNavigate, renderVersion, contractActionRunning, isLeavingPage, latestOnBack,
            carPriceCallbackId, menuName
        )
    }
    CarSystemTag(
        billService = billService,
        carSystem = carSystemTagCarSystem.value,
        carTip = carSystemTagTip.value,
        closed = carSystemTagClosed.value,
        isCreateBill = isCreating,
    )
    BillMenus(
        billService = billService,
        bill = bill,
        isCreateBill = isCreating,
        topMenus = topMenus.value,
        menusData = topMenuData.value,
        scrollState = topMenuScrollState,
        onMenuClick = onMenuClick,
    )
    // Tapping a statistic switches to the tab with that index.
    Statistics(billService = billService, bill = bill, onStatistics = { index -> currentTabIndex.intValue = index })
    // Page 0 shows menus, 1 basic info, 2 costs, and any other index sales; the pager has four
    // pages.
    HorizontalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
        when (page) {
            0 -> PageMenus(
                billService = billService,
                bill = bill,
                isCreateBill = isCreating,
                topMenus = topMenus.value,
                menusData = topMenuData.value,
                onTopMenusChange = { topMenus.value = it },
                onMenuClick = onMenuClick,
            )
            // PageBasic receives only initial positions and reports scroll and show-more changes
            // back, so the snapshot saved on navigation stores them.
            1 -> PageBasic(
                billService = billService,
                initialShowMore = basicShowMore.value,
                isSellCar = routeIsSellCar,
                initialScrollIndex = basicScrollIndex.intValue,
                initialScrollOffset = basicScrollOffset.intValue,
                dataVersion = renderVersion.intValue,
                vinAutoOpenVersion = vinAutoOpenVersion.intValue,
                vinAutoQueryVersion = vinAutoQueryVersion.intValue,
                onNavigate = { route, routeParams ->
                    navigateFromBasic(
                        billService, navigatingToChild, routeBillId, tempRouteBillId, isModifyBill, topMenuScrollState,
                        currentTabIndex, topMenus, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed,
                        topMenuData, basicScrollIndex, basicScrollOffset, basicShowMore, costScrollIndex,
                        costScrollOffset, saleScrollIndex, saleScrollOffset, latestOnNavigate.value, route, routeParams
                    )
                },
                onModified = { markBillModified(billService) { isModifyBill.value = it } },
                onShowMoreChange = { basicShowMore.value = it },
                onScrollPositionChange = { index, offset ->
                    basicScrollIndex.intValue = index
                    basicScrollOffset.intValue = offset
                },
            )
            2 -> PageCosts(
                billService = billService,
                initialScrollIndex = costScrollIndex.intValue,
                initialScrollOffset = costScrollOffset.intValue,
                currentTabIndex = currentTabIndex.intValue,
                onNavigate = childNavigate,
                onScrollPositionChange = { index, offset ->
                    costScrollIndex.intValue = index
                    costScrollOffset.intValue = offset
                },
            )
            else -> PageSales(
                billService = billService,
                initialScrollIndex = saleScrollIndex.intValue,
                initialScrollOffset = saleScrollOffset.intValue,
                currentTabIndex = currentTabIndex.intValue,
                onNavigate = childNavigate,
                onScrollPositionChange = { index, offset ->
                    saleScrollIndex.intValue = index
                    saleScrollOffset.intValue = offset
                },
            )
        }
    }
    BillTabbar(
        billService = billService,
        bill = bill,
        currentIndex = currentTabIndex.intValue,
        isModifyBill = saveButtonEnabled,
        onTabClick = { index -> currentTabIndex.intValue = index },
        onAddCostClick = {
            PageCreateRoutes.openCostPage(
                billService, currentRouteBillId(billService, tempRouteBillId, routeBillId), params, childNavigate
            )
        },
        onAddSaleClick = {
            PageCreateRoutes.openSalePage(
                billService, currentRouteBillId(billService, tempRouteBillId, routeBillId), params, childNavigate
            )
        },
        onSaveClick = {
            onSaveClick(
                billService, scope, isModifyBill, tempRouteBillId, routeBillId, params, routeIsAssess,
                navigatingToChild, isLeavingPage, latestOnBack, latestOnNavigate
            )
        },
    )
}

/**
 * Placeholder while loading: a title bar with a working back button and shimmer blocks for menus,
 * statistics and list rows.
 */
@Composable
private fun CreateSkeletonPage(
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit = {},
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 标题区骨架
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                contentAlignment = Alignment.Center,
            ) {
                Skeleton(width = 170.dp, height = 18.dp, radius = 2.dp, durationMillis = 1200)

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(44.dp, 44.dp)
                            .pressEffectClickable(PressPosition.Left, onClick = onBackClick),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon("\uEAB4", 20f, colorResource(R.color.color_333333), FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    Skeleton(
                        modifier = Modifier.padding(end = 10.dp),
                        width = 70.dp,
                        height = 18.dp,
                        radius = 2.dp,
                        durationMillis = 1200,
                    )
                }
            }
        }

        // 列表区骨架
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SkeletonRow(count = 5, width = 58.dp, height = 10.dp)
            SkeletonRow(count = 3, width = 38.dp, height = 8.dp)
            SkeletonRow(count = 4, width = 54.dp, height = 8.dp)

            // Twenty 41 dp shimmer rows stand in for the list.
            repeat(20) {
                Skeleton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, top = 8.dp, end = 10.dp),
                    height = 41.dp,
                    radius = 0.dp,
                    durationMillis = 1200,
                )
            }

            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

@Composable
private fun SkeletonRow(count: Int, width: Dp, height: Dp) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 8.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // count blocks of the given size, left-aligned, with the rest of the row empty.
        repeat(count) {
            Skeleton(width = width, height = height, radius = 2.dp)
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}

private fun createSkeletonPageLambda308(): Unit {
}

@Composable
// 创建页初始化失败时显示的错误页
private fun CreateErrorPage(errorType: CreateInitErrorType, onRetry: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (errorType == CreateInitErrorType.Parameter) "参数错误" else "网络加载失败",
                color = Color(0xFF272727),
                fontSize = displayService.getFontSize(14f).sp,
            )
            // Only network errors offer a retry; a parameter error cannot be fixed by reloading.
            if (errorType == CreateInitErrorType.Network) {
                Text(
                    text = "点击重新加载",
                    modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp).pressEffectClickable { onRetry() },
                    color = Color(0xFF272727),
                    fontSize = displayService.getFontSize(14f).sp,
                )
            }
        }
    }
}

/**
 * "--" passes through unchanged; otherwise the name without commas is parsed, falling back to the
 * numeric value, and formatted with 2 decimals. E.g. "1,234.5" is formatted from 1234.5.
 */
private fun formatMoneyDisplay(info: MoneyInfo): String {
    val raw = info.name.trim()
    if (raw == "--") return raw
    val value = raw.replace(",", "").toDoubleOrNull() ?: info.value
    return FormatUtil.formatStatAmount(value, 2)
}

/**
 * Zero and positive profits share one color, negative profits get another.
 */
private fun profitColor(value: Double): Color = if (value >= 0) Color(0xFFA98B27) else Color(0xFF279F45)

/**
 * Each item's id, sort and index are its position in billMenuList, so duplicate names still get
 * distinct ids.
 */
private fun resolveCreateMenuSortItems(billService: BillService): List<Map<String, Any>> {
    return billService.billMenuList.mapIndexed { index, item ->
        mapOf(
            "id" to index.toLong(),
            "itemId" to index.toLong(),
            "itemName" to item,
            "name" to item,
            "sort" to index,
            "index" to index,
        )
    }
}

// 把任意对象转换成普通 Map
fun Any?.toCreatePlainMap(): Map<String, Any?> {
    // null becomes an empty map; maps and JSON objects are converted entry by entry with nested
    // values flattened.
    if (this == null) return emptyMap()
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, mapValue) -> key.toString() to mapValue.toCreatePlainValue() }
        is org.json.JSONObject -> this.keys().asSequence().associateWith { key -> this.opt(key).toCreatePlainValue() }
        else -> {
            val result = linkedMapOf<String, Any?>()
            // Other objects are read by reflection over the non-static fields declared on their
            // own class (not superclasses); a field that fails to read is skipped.
            this.javaClass.declaredFields.forEach { field ->
                if (field.modifiers and java.lang.reflect.Modifier.STATIC == 0) {
                    runCatching {
                        field.isAccessible = true
                        result[field.name] = field.get(this@toCreatePlainMap).toCreatePlainValue()
                    }
                }
            }
            result
        }
    }
}

// Top-level helpers of the create screen. They turn loosely typed JSON-like values into plain
// maps, lists, strings, numbers, booleans and notepad records.

@JvmName("toCreatePlainMapOf")
private fun toCreatePlainMap(value: Any?): Map<String, Any?> = value.toCreatePlainMap()
@JvmName("toCreatePlainValueOf")
private fun Any?.toCreatePlainValue(): Any? = toCreatePlainValue(this)
@JvmName("toCreatePlainListOf")
private fun Any?.toCreatePlainList(): List<Any?> = toCreatePlainList(this)
/**
 * JSONObject.NULL becomes null, scalars pass through, and unknown objects are flattened by
 * reflection. Lists keep null elements here, unlike toCreatePlainList.
 */
private fun toCreatePlainValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is String, is Number, is Boolean -> value
        is Map<*, *> -> value.entries.associate { (key, inner) ->
            key.toString() to toCreatePlainValue(inner)
        }
        is Iterable<*> -> value.map(::toCreatePlainValue)
        is Array<*> -> value.map(::toCreatePlainValue)
        is JSONObject -> toCreatePlainMap(value)
        is JSONArray -> buildList(value.length()) {
            for (i in 0 until value.length()) {
                add(toCreatePlainValue(value.opt(i)))
            }
        }
        else -> toCreatePlainMap(value)
    }
}
// The same readers in receiver form, as most of the page calls them.
@JvmName("asCreateEventMapOf")
private fun Any?.asCreateEventMap(): Map<String, Any?> = asCreateEventMap(this)
@JvmName("asCreateLongOf")
internal fun Any?.asCreateLong(defaultValue: Long = 0L): Long = asCreateLong(this, defaultValue)
@JvmName("asCreateBooleanOf")
internal fun Any?.asCreateBoolean(defaultValue: Boolean = false): Boolean = asCreateBoolean(this, defaultValue)
@JvmName("asCreateStringOf")
internal fun Any?.asCreateString(defaultValue: String = ""): String = asCreateString(this, defaultValue)
@JvmName("asCreateMapOf")
internal fun Any?.asCreateMap(): Map<String, Any?>? = asCreateMap(this)

/**
 * Shallow form: map and JSON values are copied without converting nested values, while other
 * objects go through reflection.
 */
private fun asCreateEventMap(value: Any?): Map<String, Any?> {
    return when (value) {
        null, JSONObject.NULL -> emptyMap()
        is Map<*, *> -> value.entries.associate { (key, inner) -> key.toString() to inner }
        is JSONObject -> value.keys().asSequence().associateWith { key -> value.opt(key) }
        else -> toCreatePlainMap(value)
    }
}
/**
 * The first positive of billId, id and data.billId wins; data.id is returned as it stands,
 * possibly 0 or negative.
 */
private fun parseCreateEventBillId(value: Any?): Long {
    val map = asCreateEventMap(value)
    val direct = asCreateLong(map["billId"])
    if (direct > 0L) return direct
    val id = asCreateLong(map["id"])
    if (id > 0L) return id
    val nested = asCreateEventMap(map["data"])
    val nestedBillId = asCreateLong(nested["billId"])
    if (nestedBillId > 0L) return nestedBillId
    return asCreateLong(nested["id"])
}
/**
 * Any non-zero top-level reportId wins, including negatives; otherwise data.reportId is used.
 */
private fun parseCreateEventReportId(value: Any?): Long {
    val map = asCreateEventMap(value)
    val direct = asCreateLong(map["reportId"])
    if (direct != 0L) return direct
    return asCreateLong(asCreateEventMap(map["data"])["reportId"])
}
/**
 * Strings must be whole numbers: " 12 " gives 12, "12.5" gives the default. Numbers truncate (12.9
 * gives 12), and booleans map to 1 and 0.
 */
internal fun asCreateLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}
/**
 * Numbers are truncated first, so 0.5 gives false. Strings outside the two word lists, e.g.
 * "maybe", give the default.
 */
internal fun asCreateBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes", "y", "是" -> true
            "0", "false", "no", "n", "否" -> false
            else -> default
        }
        else -> default
    }
}
/**
 * Maps, lists, null and other types give the default.
 */
internal fun asCreateString(value: Any?, default: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }
}
/**
 * Keys are turned into strings; non-map values give null so callers can chain with ?:.
 */
internal fun asCreateMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, inner) -> key.toString() to inner }
        is JSONObject -> value.keys().asSequence().associateWith { key -> value.opt(key) }
        else -> null
    }
}
private fun asCreateNotepad(value: Any?): BillDetailNotepad {
    // A non-map value becomes a notepad with only its content, which is empty unless the value is
    // a string, number or boolean.
    val map = asCreateMap(value) ?: return BillDetailNotepad(content = asCreateString(value))
    val personMap = asCreateMap(map["person"])
    return BillDetailNotepad(
        id = asCreateLong(map["id"]),
        content = asCreateString(map["content"]),
        imgList = asCreateStringList(map["imgList"]),
        person = BillDetailNotepadPerson(
            name = asCreateString(personMap?.get("name")),
            userId = asCreateLong(personMap?.get("userId"))
        ),
        date = asCreateString(map["date"])
    )
}
/**
 * Blank entries are dropped. A string starting with [ is parsed as a JSON array, and malformed
 * JSON gives an empty list; any other non-blank string becomes a one-item list.
 */
private fun asCreateStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { asCreateString(it).trim().takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (i in 0 until value.length()) {
                asCreateString(value.opt(i)).trim().takeIf(String::isNotBlank)?.let { add(it) }
            }
        }
        is String -> {
            val text = value.trim()
            when {
                text.startsWith("[") -> runCatching { asCreateStringList(JSONArray(text)) }.getOrDefault(emptyList())
                text.isBlank() -> emptyList()
                else -> listOf(text)
            }
        }
        else -> emptyList()
    }
}
internal fun createResponseCode(map: Map<String, Any?>): Int {
    // status wins whenever present, even when 0; code is read only without status.
    return if (map["status"] != null) asCreateInt(map["status"]) else asCreateInt(map["code"])
}
internal fun createResponseMessage(map: Map<String, Any?>, default: String): String {
    return asCreateString(map["msg"]).ifBlank { asCreateString(map["message"]) }.ifBlank { default }
}
/**
 * Strings parse as a decimal and then truncate, so "3.7" gives 3.
 */
private fun asCreateInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}
/**
 * Passed when the value itself is truthy, or when it is a map whose data, passed or result field
 * is truthy.
 */
private fun asCreateFadadaPassed(value: Any?): Boolean {
    if (asCreateBoolean(value)) return true
    val map = asCreateMap(value) ?: return false
    return asCreateBoolean(map["data"]) ||
        asCreateBoolean(map["passed"]) ||
        asCreateBoolean(map["result"])
}
/**
 * Nulls are dropped. Strings count only when they are JSON arrays, and maps are unwrapped through
 * hecheList, list, rows or data in that order.
 */
private fun toCreatePlainList(value: Any?): List<Any?> {
    return when (value) {
        null, JSONObject.NULL -> emptyList()
        is JSONArray -> buildList {
            for (i in 0 until value.length()) {
                add(toCreatePlainValue(value.opt(i)))
            }
        }.filterNotNull()
        is Iterable<*> -> value.mapNotNull(::toCreatePlainValue)
        is Array<*> -> value.mapNotNull(::toCreatePlainValue)
        is String -> {
            val text = value.trim()
            if (!text.startsWith("[")) emptyList() else runCatching {
                val arr = JSONArray(text)
                buildList {
                    for (i in 0 until arr.length()) {
                        add(toCreatePlainValue(arr.opt(i)))
                    }
                }.filterNotNull()
            }.getOrDefault(emptyList())
        }
        else -> {
            val map = asCreateMap(value) ?: return emptyList()
            toCreatePlainList(map["hecheList"] ?: map["list"] ?: map["rows"] ?: map["data"])
        }
    }
}
/**
 * Entries are trimmed and blanks dropped. A plain non-array string is a one-item list, and maps
 * are unwrapped through permissions, list, rows or data in that order.
 */
private fun toCreateStringList(value: Any?): List<String> {
    return when (value) {
        null, JSONObject.NULL -> emptyList()
        is JSONArray -> (0 until value.length()).map { asCreateString(value.opt(it)).trim() }.filter(String::isNotBlank)
        is Iterable<*> -> value.mapNotNull { asCreateString(it).trim().takeIf(String::isNotBlank) }
        is Array<*> -> value.mapNotNull { asCreateString(it).trim().takeIf(String::isNotBlank) }
        is String -> {
            val text = value.trim()
            if (!text.startsWith("[")) {
                listOf(text).filter(String::isNotBlank)
            } else {
                runCatching {
                    val arr = JSONArray(text)
                    (0 until arr.length()).map { asCreateString(arr.opt(it)).trim() }.filter(String::isNotBlank)
                }.getOrDefault(emptyList())
            }
        }
        else -> {
            val map = asCreateMap(value) ?: return emptyList()
            toCreateStringList(map["permissions"] ?: map["list"] ?: map["rows"] ?: map["data"])
        }
    }
}
