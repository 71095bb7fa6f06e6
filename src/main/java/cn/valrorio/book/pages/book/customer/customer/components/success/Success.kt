package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterStateStore
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

private const val API_GET_SOLD_DATA = "customer/get/soldData?"
private const val API_GET_SOLD_CUSTOMERS = "customer/get/soldCustomers?"
private const val API_SEARCH_SOLD_CUSTOMERS = "customer/search/soldCustomers?"
private const val API_GET_PERSONS = "customer/get/persons"
private const val API_BIND_CUSTOMER = "customer/get/customer"
private const val API_GET_SOLD_ALARMS = "customer/get/sold/alarms"
/**
 * Normal pages load 15 items and search pages load 10.
 */
private const val PAGE_SIZE = 15
private const val SEARCH_PAGE_SIZE = 10
private const val ITEM_HEIGHT = 90
private const val DATE_SALE = "销售日期"
private const val DATE_GETCAR = "收车日期"
private const val DEFAULT_SORT = "销售日期从近到远"
private const val RELOAD_KEY_SUCCESS = "customer-page-reload-3"

private const val ROUTE_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_CUSTOMER_CREATE = "pages/book/customer/create/create"
private const val ROUTE_CUSTOMER_TIP = "pages/book/customer/customer_tip/customer_tip"
private const val ROUTE_MUTI_CONTACT = "pages/book/common/muti_contact/muti_contact"
private const val ROUTE_CUSTOMER_FILTER = "pages/book/common/customer_filter/customer_filter"
private const val ROUTE_CARSYSTEM = "pages/common/carsystem/carsystem"
private const val ROUTE_SEARCH_SELECTOR = "pages/book/common/search_selector/search_selector"
private const val ROUTE_SELECTOR_CONTACT = "pages/book/common/selector_contact/selector_contact"

/**
 * Also the default for filterStateTabType, so filter keys use tab 3 unless the caller overrides
 * it.
 */
private const val TAB_TYPE_SUCCESS = 3

/**
 * Rows are keyed by item.id, so an item keeps its identity across reloads as long as its id is
 * unchanged.
 */
private fun createSuccessSmoothList(pageSize: Int): SmoothPagedListDataSource<CustomerListItem> {
    return SmoothPagedListDataSource(
        pageSize = pageSize,
        enableRecycle = true,
        useStableKey = true
    ) { item -> item.id }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Success(
    selected: Boolean = false,
    bookId: Long = 0L,
    initialSalePersons: List<SuccessPersonInfo>? = null,
    initialDateType: String? = null,
    initialStartDate: String? = null,
    initialEndDate: String? = null,
    bindMode: Boolean = false,
    bindCallbackId: String = "",
    showStatistics: Boolean = true,
    tipMode: Boolean = false,
    preserveFilterState: Boolean = false,
    filterStateTabType: Int = TAB_TYPE_SUCCESS,
    externalReloadToken: Long = 0L,
    listUiState: CustomerListUiState = CustomerListUiState(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onOpenFilter: (SuccessFilterResultData, (SuccessFilterResultData) -> Unit) -> Unit = { _, _ -> },
    onOpenDateRange: (SuccessDateRangeResult, (SuccessDateRangeResult) -> Unit) -> Unit = { _, _ -> },
    onOpenBrand: (SuccessBrandInfo, (SuccessBrandInfo) -> Unit) -> Unit = { _, _ -> },
    onOpenPersonList: (String, List<SuccessPersonInfo>, List<SuccessPersonInfo>, (List<SuccessPersonInfo>) -> Unit) -> Unit = { _, _, _, _ -> },
    onOpenFollowPerson: (List<SuccessPersonInfo>, SuccessPersonInfo, (SuccessPersonInfo) -> Unit) -> Unit = { _, _, _ -> },
    onOpenSort: (List<String>, String, (String) -> Unit) -> Unit = { _, _, _ -> }
) {
    val logger = remember { Logger("CustomerSuccess") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val icArrowDown = painterResource(R.drawable.book_down)
    val icSearch = painterResource(R.drawable.search)
    val icToTop = painterResource(R.drawable.totop)
    val density = LocalDensity.current
    val defaultFlingBehavior = ScrollableDefaults.flingBehavior()
    val maxFlingVelocity = with(density) { 3500.dp.toPx() }

    // 限制最大甩动速度，避免快速滑动时一次滚过太多项。
    val cappedFlingBehavior = remember(defaultFlingBehavior, maxFlingVelocity) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float =
                with(defaultFlingBehavior) {
                    // The clamp is symmetric, so flings in either direction are capped. At density
                    // 3.0, 3500.dp is 10500 px/s, and a 15000 px/s fling runs at 10500.
                    performFling(initialVelocity.coerceIn(-maxFlingVelocity, maxFlingVelocity))
                }
        }
    }
    // Prefetches 0.75 of the viewport ahead and keeps 1.0 behind.
    val cacheWindow = remember { LazyLayoutCacheWindow(0.75f, 1.0f) }

    // 列表滚动位置从 listUiState 恢复，重组或返回时仍能回到原位置。
    val listState = rememberLazyListState(
        cacheWindow,
        listUiState.firstVisibleItemIndex,
        listUiState.firstVisibleItemScrollOffset
    )
    // Effects and click handlers read these delegates, so they always call the latest lambdas
    // without restarting when the caller passes new ones.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val currentOnOpenFilter by rememberUpdatedState(onOpenFilter)
    val currentOnOpenDateRange by rememberUpdatedState(onOpenDateRange)
    val currentOnOpenBrand by rememberUpdatedState(onOpenBrand)
    val currentOnOpenPersonList by rememberUpdatedState(onOpenPersonList)
    val currentOnOpenFollowPerson by rememberUpdatedState(onOpenFollowPerson)
    val currentOnOpenSort by rememberUpdatedState(onOpenSort)
    val handledCallbacks = remember { mutableMapOf<String, Any?>() }
    // All page data lives in the store entry for this listUiState. Passing a different listUiState
    // switches every state read below to another entry.
    val pageState = remember(listUiState) { SuccessPageStateStore.get(listUiState) }
    val smoothListState = pageState.smoothListState
    var book by pageState.bookState
    var params by pageState.paramState
    val conditionState = pageState.conditionState
    val soldDataState = pageState.soldDataState
    var dataList by pageState.dataListState
    val selectedListState = pageState.selectedListState
    // These flags are remembered per pageState, so they reset to false whenever the store entry
    // changes.
    var reloadPending by remember(pageState) { mutableStateOf(false) }
    // Starts true only when nothing is cached and the list was never loaded. A restored page with
    // data skips the initial loading state.
    var initialLoading by remember(pageState, listUiState) {
        mutableStateOf(dataList.isEmpty() && !listUiState.loadedOnce)
    }
    var isRefreshing by remember(pageState) { mutableStateOf(false) }
    var loadingMore by remember(pageState) { mutableStateOf(false) }
    var filterReloadPending by remember(pageState) { mutableStateOf(false) }
    var loadFinished by remember(pageState) { mutableStateOf(false) }
    var showGoTop by pageState.isShowGoTopState
    val keywordState = pageState.keywordState
    val alarmNumState: MutableIntState = pageState.alarmNumState
    val errIndexState: MutableIntState = pageState.errIndexState
    val lastBookIdState = pageState.lastBookIdState

    // The key includes user id, book id and tab type. Switching book therefore yields a new key
    // and re-runs the effect keyed on it.
    val filterStateKey = if (preserveFilterState) {
        CustomerFilterStateStore.callbackKey(
            getUserService().getUser().userId, book.bookId, filterStateTabType
        )
    } else {
        ""
    }

    // 不保留筛选状态时不生成回传 key。
    fun persistentCallbackKey(type: String): String {
        // Each type gets its own key, so the five callback kinds below never share a slot.
        return if (preserveFilterState) {
            CustomerFilterStateStore.callbackKey(
                getUserService().getUser().userId, book.bookId, filterStateTabType, type
            )
        } else {
            ""
        }
    }

    val brandCallbackKey = persistentCallbackKey("brand")
    val getcarPersonCallbackKey = persistentCallbackKey("getcarPerson")
    val salePersonCallbackKey = persistentCallbackKey("salePerson")
    val sortCallbackKey = persistentCallbackKey("sort")
    val followPersonCallbackKey = persistentCallbackKey("followPerson")

    LaunchedEffect(context) {
    }

    // Declared as a no-op var and assigned further down. Lambdas created in between capture the
    // variable and see the later assignment when they run.
    var loadSuccessList: (Boolean) -> Unit = {}

    LaunchedEffect(reloadPending, filterReloadPending) {
    }

    loadSuccessList = { _: Boolean ->
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    DisposableEffect(filterStateKey) {
        onDispose { }
    }

    // A change to any one key disposes and re-runs this effect for all five.
    DisposableEffect(
        brandCallbackKey, getcarPersonCallbackKey, salePersonCallbackKey, sortCallbackKey, followPersonCallbackKey
    ) {
        onDispose { }
    }

    // Any change to one of these fields cancels the running coroutine and starts it again.
    LaunchedEffect(
        book.bookId,
        params.types,
        params.levels,
        params.customerSources,
        params.links,
        params.followPerson,
        params.followPersonInfo,
        params.dateType,
        params.startDate,
        params.endDate,
        params.search,
        params.positive,
        params.brand,
        params.brandInfo,
        params.getcarPersons,
        params.salePersons
    ) {
    }

    LaunchedEffect(bookId, bindMode, initialSalePersons, initialDateType, initialStartDate, initialEndDate) {
    }

    // Only a new token value relaunches this effect. Passing the same token again does nothing.
    LaunchedEffect(externalReloadToken, book.bookId) {
    }

    LaunchedEffect(context, dataList) {
    }

    LaunchedEffect(dataList.size, listUiState.positionRestorePending) {
    }

    LaunchedEffect(listState) {
    }

    val onItemSelected = { _: Long ->
    }

    Column(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            Refresher(
                isRefreshing,
                {
                },
                modifier = Modifier.fillMaxSize()
            ) {
            }
            if (showGoTop) {
                Image(
                    painter = icToTop,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 70.dp)
                        .size(42.5.dp)
                        .clip(CircleShape)
                        .clickable {
                            // The scroll runs in a coroutine while the button hides at once,
                            // without waiting for the animation to finish.
                            scope.launch { listState.animateScrollToItem(0) }
                            showGoTop = false
                        }
                )
            }
        }
    }
}
