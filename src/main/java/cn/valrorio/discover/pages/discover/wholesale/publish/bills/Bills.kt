/*
 * Shows the stock vehicles of one book so the user can pick one to publish as a wholesale listing.
 * The screen reads the book id from the route params and loads the first page of bills through the
 * book manager and stock bill services. It renders them under a top bar of receive-person, sort,
 * filter and brand pickers and a search box. Every picker, chip and search change builds a new
 * StockFilterParams and goes through loadFirstPage, which stores the params in page state, a
 * per-book cache and the shared stock service before reloading. Before any child page opens, the
 * screen saves its params, condition, list and scroll position in PageReturnStateStore; on return
 * it restores that snapshot and reads pending picker results from sticky events keyed by the book
 * id. Tapping a bill posts a wholesale check, and the returned code decides whether the user is
 * offered publishing, editing the car or viewing the existing wholesale.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.runtime.Composable
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.core.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.userService
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.R as CommonR
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.StockItemBig
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.responseCode
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList

private const val WHOLESALE_PUBLISH_ROUTE = "pages/discover/wholesale/wholesale_info/wholesale_info"
private const val WHOLESALE_DETAIL_ROUTE = "pages/discover/wholesale/details/details"
private const val CAR_CREATE_ROUTE = "pages/book/car/create/create"
private const val ROUTE_SEARCH_FILTER = "pages/book/common/search_filter/search_filter"
private const val ROUTE_SEARCH_SELECTOR = "pages/book/common/search_selector/search_selector"
private const val ROUTE_MUTI_CONTACT = "pages/book/common/muti_contact/muti_contact"
private const val ROUTE_CAR_SYSTEM = "pages/common/carsystem/carsystem"
private const val PAGE_SIZE = 50
/**
 * The brand and sort defaults here hold the same texts that buildSelectedFilters treats as
 * "nothing selected" and that the reset code writes back.
 */
private const val DEFAULT_BRAND_TEXT = "全部"
private const val DEFAULT_SORT_TEXT = "收车日期从近到远"

private val logger = Logger("WholesalePublishBillsPage")
/**
 * Last params per book id, kept at file level so they outlive the screen: a fresh entry for a book
 * that was filtered before starts from those filters. Values are stored as copies made by
 * copyStockParams, so later edits to page state do not reach the cache.
 */
private val wholesalePublishBillsStockParamsCache = mutableMapOf<Long, StockFilterParams>()

// The most recent first-page load, cancelled when a newer load starts.
private var wholesalePublishBillsLoadJob: Job? = null

/**
 * Public entry for the screen; the two aliases below forward here, so all three take the same
 * route params, from which toBillsPageParams reads the book id.
 */
@Composable
fun DiscoverWholesalePublishBillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    WholesalePublishBillsScreen(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * 转发到 DiscoverWholesalePublishBillsPage 的别名入口。
 */
@Composable
fun WholesalePublishBillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    DiscoverWholesalePublishBillsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * 转发到 DiscoverWholesalePublishBillsPage 的别名入口。
 */
@Composable
fun BillsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    DiscoverWholesalePublishBillsPage(params = params, onBack = onBack, onNavigate = onNavigate)
}


/**
 * Screen for picking the stock vehicles of a wholesale publish: restores the saved page state,
 * keeps the filter and list state, and shows the top bar with the bill list or a status message.
 */
@Composable
private fun WholesalePublishBillsScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // Launches loads and picker setup; as a remembered composition scope, the jobs it starts are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on params so a new route map re-parses the book id; every state below is in turn keyed
    // on that id.
    val billsParams = remember(params) { params.toBillsPageParams() }
    val targetBookId = billsParams.targetBookId
    // One saved-state slot per book: book 12 gives "wholesale-publish-bills|12", and the four
    // sticky event keys below append a suffix to it, such as "wholesale-publish-bills|12|person".
    val returnStateKey = remember(targetBookId) { "wholesale-publish-bills|$targetBookId" }
    // Non-null only when a snapshot was stored under this key before a child page opened; that
    // value decides below whether the list is restored or loaded.
    val returnState = remember(returnStateKey) {
        PageReturnStateStore.take(returnStateKey) as WholesalePublishBillsReturnSnapshot?
    }
    val personStickyKey = remember(returnStateKey) { "$returnStateKey|person" }
    val sortStickyKey = remember(returnStateKey) { "$returnStateKey|sort" }
    val filterStickyKey = remember(returnStateKey) { "$returnStateKey|filter" }
    val brandStickyKey = remember(returnStateKey) { "$returnStateKey|brand" }
    // Restores the scroll position captured by saveReturnState, or starts at the top on a fresh
    // entry.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = returnState?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = returnState?.listOffset ?: 0
    )
    val pageBg = colorResource(R.color.color_FFFFFF)
    val bodyBg = colorResource(R.color.color_F0F0F0)
    val titleColor = colorResource(R.color.color_333333)
    val hintColor = colorResource(R.color.color_A9A9A9)
    // Each state is keyed on the book id, so switching books discards the previous book's list,
    // error and filters rather than mixing them.
    val billList = remember(targetBookId) { mutableStateOf(returnState?.billList ?: emptyList()) }
    // A fresh entry starts in the loading state because the effect below always launches a load
    // then; a restored entry shows its saved list at once.
    val loading = remember(targetBookId) { mutableStateOf(returnState == null) }
    val errorText = remember(targetBookId) { mutableStateOf(returnState?.errorText.orEmpty()) }
    val stockParams = remember(targetBookId) {
        mutableStateOf(returnState?.stockParams ?: StockFilterParams())
    }
    val stockCondition = remember(targetBookId) { mutableStateOf(returnState?.stockCondition ?: StockCondition()) }
    // The search box starts from the stored keyword; typing changes only this state, and the
    // params change only on submit.
    val searchText = remember(targetBookId) { mutableStateOf(stockParams.value.search) }
    // A fresh entry loads the first page; coming back from a picker applies its pending selections.
    LaunchedEffect(targetBookId) {
        Uni.hideKeyboard()
        // Each sticky key holds the result a picker posted while this screen was away, and each
        // apply function reloads only if that result changes the params. Because loadFirstPage
        // writes stockParams synchronously before launching, a later selection here builds on an
        // earlier one, and each reload cancels the load started before it.
        if (returnState != null) {
            EventUtil.consumeSticky(personStickyKey)?.let { event ->
                applyPersonSelection(
                    stockParams, targetBookId, scope, loading, errorText, searchText, billList, stockCondition, event
                )
            }
            EventUtil.consumeSticky(sortStickyKey)?.let { event ->
                applySortSelection(
                    stockParams, targetBookId, scope, loading, errorText, searchText, billList, stockCondition, event
                )
            }
            EventUtil.consumeSticky(filterStickyKey)?.let { event ->
                applyFilterSelection(
                    stockParams, targetBookId, scope, loading, errorText, searchText, billList, stockCondition, event
                )
            }
            EventUtil.consumeSticky(brandStickyKey)?.let { event ->
                applyBrandSelection(
                    stockParams, targetBookId, scope, loading, errorText, searchText, billList, stockCondition, event
                )
            }
            // With a snapshot and no pending selection, the restored list is shown as it was and
            // no request is made.
            return@LaunchedEffect
        }
        // Fresh entry: resume from the cached params for this book, or from default params if none
        // were cached.
        val currentParams = wholesalePublishBillsStockParamsCache[targetBookId]
            ?: StockFilterParams()
        // The load starts over from the first page with the given params.
        loadFirstPage(
            targetBookId, scope, stockParams, loading, errorText, searchText, billList, stockCondition, currentParams
        )
    }
    // Consumes any picker values still pending under the four keys when the screen leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            EventUtil.consumeSticky(personStickyKey)
            EventUtil.consumeSticky(sortStickyKey)
            EventUtil.consumeSticky(filterStickyKey)
            EventUtil.consumeSticky(brandStickyKey)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bodyBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Back goes through exitPage, which drops the saved snapshot so the next entry for this
        // book loads afresh.
        NavBar(
            title = "选择批发车辆",
            navBackgroundColor = pageBg,
            titleColor = titleColor,
            backIconColor = titleColor,
            onBackClick = { exitPage(returnStateKey, onBack) }
        )
        val currentSearchText = searchText.value
        // Chips are rebuilt from the params on every recomposition, in the order
        // buildSelectedFilters adds them.
        val selectedFilterItems = selectedFilters(stockParams)
        StockTopBar(
            currentSearchText,
            selectedFilterItems,
            Modifier
                .fillMaxWidth()
                .background(pageBg),
            { searchText.value = it },
            {
                // Submitting compares the keyword with the stored params, not with the box text,
                // and reloads only on a change.
                onWholesalePublishBillsSearch(it, stockParams) { next ->
                    reloadWithParams(targetBookId, scope, stockParams, loading, errorText, searchText, billList, stockCondition, next)
                }
            },
            {
                onGetcarPersonFilterClick(
                    scope = scope,
                    personEvent = personStickyKey,
                    targetBookId = targetBookId,
                    stockParams = stockParams,
                    loading = loading,
                    errorText = errorText,
                    searchText = searchText,
                    billList = billList,
                    stockCondition = stockCondition,
                    onNavigate = onNavigate,
                    returnStateKey = returnStateKey,
                    listState = listState
                )
            },
            {
                onSortFilterClick(
                    sortStickyKey, stockCondition, stockParams, targetBookId, scope, loading, errorText, searchText, billList,
                    onNavigate, returnStateKey, listState
                )
            },
            {
                onSearchFilterClick(
                    scope, filterStickyKey, stockParams, targetBookId, loading, errorText, searchText, billList, stockCondition,
                    onNavigate, returnStateKey, listState
                )
            },
            {
                onBrandFilterClick(
                    brandStickyKey, stockParams, targetBookId, scope, loading, errorText, searchText, billList, stockCondition,
                    onNavigate, returnStateKey, listState
                )
            },
            {
                // Removing a chip or clearing all always reloads, even when the params end up
                // equal to the current ones.
                removeSelectedFilter(
                    stockParams, targetBookId, scope, loading, errorText, searchText, billList, stockCondition, it
                )
            },
            {
                clearSelectedFilters(
                    stockParams, targetBookId, scope, loading, errorText, searchText, billList, stockCondition
                )
            }
        )
        // Loading takes precedence over an error and an error over an empty list, so the old list
        // stays hidden while a reload runs.
        when {
            loading.value -> {
                CenterMessage(
                    text = "正在加载车辆...",
                    color = hintColor
                )
            }
            errorText.value.isNotBlank() -> {
                CenterMessage(
                    text = errorText.value,
                    color = hintColor
                )
            }
            billList.value.isEmpty() -> {
                CenterMessage(
                    text = "暂无库存车辆",
                    color = hintColor
                )
            }
            else -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(bodyBg)
                        .padding(top = 8.dp),
                    state = listState
                ) {
                    // Each row starts the wholesale check for its bill; the footer adds 20dp of
                    // space after the last row.
                    wholesalePublishBillsItems(billList, footer = { Spacer(modifier = Modifier.height(20.dp)) }) { bill ->
                        StockBillItem(bill) {
                            clickBill(scope, onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText, bill)
                        }
                    }
                }
            }
        }
    }
}



/**
 * Captures what the screen needs to come back without a reload: a copy of the params, the
 * condition, a copy of the list, the value of searchState and the first visible item and its
 * offset. Params and list are copied so later changes to the live states do not alter the stored
 * snapshot.
 */
private fun saveReturnState(
    pageId: String,
    listState: LazyListState,
    stockParamsState: MutableState<StockFilterParams>,
    stockConditionState: MutableState<StockCondition>,
    listDataState: MutableState<List<Bill>>,
    searchState: MutableState<String>
) {
    PageReturnStateStore.put(
        pageId,
        WholesalePublishBillsReturnSnapshot(
            stockParamsState.value.copyStockParams(),
            stockConditionState.value,
            listDataState.value.toList(),
            searchState.value,
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset
        )
    )
}

/**
 * Child navigation goes through here so the snapshot is stored before the route changes; without
 * it, returning would find no snapshot and reload from scratch.
 */
private fun navigateChild(
    navigate: (String, Map<String, Any?>) -> Unit,
    pageId: String,
    listState: LazyListState,
    stockParamsState: MutableState<StockFilterParams>,
    stockConditionState: MutableState<StockCondition>,
    listDataState: MutableState<List<Bill>>,
    searchState: MutableState<String>,
    url: String,
    params: Map<String, Any?>
) {
    saveReturnState(pageId, listState, stockParamsState, stockConditionState, listDataState, searchState)
    navigate(url, params)
}

/**
 * Removes an earlier listener and pending sticky value for the token before adding the new
 * listener, so a stale result from a previous visit is not delivered and only one listener stays
 * registered. The callbacks passed in also call off on their first run, which makes them one-shot.
 */
private fun registerChildCallback(callbackToken: String, callback: (Any?) -> Unit) {
    EventUtil.off(callbackToken)
    EventUtil.consumeSticky(callbackToken)
    EventUtil.on(callbackToken, callback)
}

/**
 * Removing the snapshot first makes the next entry for this book a fresh load instead of a
 * restore.
 */
private fun exitPage(pageId: String, back: () -> Unit) {
    PageReturnStateStore.remove(pageId)
    back()
}

private fun selectedFilters(stockParamsState: MutableState<StockFilterParams>): List<SelectedFilterItem> =
    buildSelectedFilters(stockParamsState.value)

// Stores the params in the page state and the per-book cache; optionally pushes them to the shared stock service.
private fun applyStockParams(
    bookId: Long,
    stockParams: MutableState<StockFilterParams>,
    searchText: MutableState<String>,
    params: StockFilterParams,
    isSwitchedBook: Boolean = true
): StockFilterParams {
    // Two copies are made, one for page state and one for the cache, so the cache never shares
    // objects with the state the screen keeps editing.
    val nextParams = params.copyStockParams()
    stockParams.value = nextParams
    searchText.value = nextParams.search
    wholesalePublishBillsStockParamsCache[bookId] = nextParams.copyStockParams()
    // When false the shared service is left untouched here; loadFirstPage pushes the params itself
    // once the book switch succeeds.
    if (isSwitchedBook) {
        bookStockBillService.editStockParams { it.applyFrom(nextParams) }
    }
    return nextParams
}

/**
 * Replaces the list with the first page for the given params. It rejects invalid book ids, records
 * the params, then launches one tracked job that selects the book if needed, fetches on the IO
 * dispatcher, sorts the rows locally and publishes condition and list. A failure clears the list
 * and sets a message, and loading is cleared in finally on every outcome.
 */
private fun loadFirstPage(
    bookId: Long,
    scope: CoroutineScope,
    stockParams: MutableState<StockFilterParams>,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    params: StockFilterParams = stockParams.value,
    showLoading: Boolean = true
) {
    // A book id of 0 or below cannot be selected, so the error shows without any request.
    if (bookId <= 0L) {
        loading.value = false
        errorText.value = "账本参数错误，请重新选择"
        return
    }
    val nextParams = applyStockParams(
        bookId = bookId,
        stockParams = stockParams,
        searchText = searchText,
        params = params.copy(pageIndex = 1),
        isSwitchedBook = bookManagerService.currentBookId == bookId
    )
    loading.value = showLoading
    errorText.value = ""
    // Only one first-page load runs at a time: a newer request cancels the older one so a slow
    // earlier response cannot overwrite newer results.
    wholesalePublishBillsLoadJob?.cancel()
    wholesalePublishBillsLoadJob = scope.launch {
        try {
            // The target book must be the current one before its stock list can be requested.
            val isSelected = if (bookManagerService.currentBookId == bookId) {
                true
            } else {
                // The current id is checked again after selectBook reports success, so a switch
                // that ends on another book still counts as a failure.
                bookManagerService.selectBook(bookId) && bookManagerService.currentBookId == bookId
            }
            if (isSelected) {
                // Applied again after the switch so the shared service holds these params for the
                // selected book before the fetch starts.
                bookStockBillService.editStockParams { saved -> saved.applyFrom(nextParams) }
                val result = withContext(Dispatchers.IO) {
                    loadFirstPageResult()
                }
                stockCondition.value = result.condition
                // The fetched rows are sorted on the device by the selected sort text; for example
                // "成本价从低到高" orders them by allCost ascending.
                listData.value = result.list.applyLocalSort(nextParams.positive)
            } else {
                errorText.value = "账本切换失败，请重新选择"
                listData.value = emptyList()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.error("[WholesalePublishBillsPage] load stock list error", error.message)
            errorText.value = "车辆加载失败，请稍后重试"
            listData.value = emptyList()
        } finally {
            loading.value = false
        }
    }
}

/**
 * Wrapper that always shows the loading state; picker results, chip changes and search submits all
 * reload through it.
 */
private fun reloadWithParams(
    bookId: Long,
    scope: CoroutineScope,
    stockParams: MutableState<StockFilterParams>,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    params: StockFilterParams
) {
    loadFirstPage(
        bookId = bookId,
        scope = scope,
        stockParams = stockParams,
        loading = loading,
        errorText = errorText,
        searchText = searchText,
        listData = listData,
        stockCondition = stockCondition,
        params = params,
        showLoading = true
    )
}

/**
 * Applies a receive-person picker result: the value is parsed into person refs and the keyword is
 * cleared. A reload happens only when the resulting params differ from the current ones, so
 * confirming the same selection again makes no request.
 */
private fun applyPersonSelection(
    stockParams: MutableState<StockFilterParams>,
    bookId: Long,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    value: Any?
) {
    val nextStockParams = stockParams.value.copy(
        getcarPersons = value.toPersonFilterRefs(),
        search = ""
    )
    if (nextStockParams != stockParams.value) {
        reloadWithParams(bookId, scope, stockParams, loading, errorText, searchText, listData, stockCondition, nextStockParams)
    }
}

private fun applySortSelection(
    stockParams: MutableState<StockFilterParams>,
    bookId: Long,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    value: Any?
) {
    // A blank sort value leaves the params and list unchanged.
    val positive = asString(value)
    if (positive.isNotBlank()) {
        val nextStockParams = stockParams.value.copy(
            positive = positive,
            search = ""
        )
        if (nextStockParams != stockParams.value) {
            reloadWithParams(bookId, scope, stockParams, loading, errorText, searchText, listData, stockCondition, nextStockParams)
        }
    }
}

private fun applyFilterSelection(
    stockParams: MutableState<StockFilterParams>,
    bookId: Long,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    value: Any?
) {
    // Each of the four groups is replaced by the picker's values, which may arrive as a list, an
    // array or a string split on commas and bars by asStringList.
    val result = asMap(value) ?: emptyMap()
    val nextStockParams = stockParams.value.copy(
        carports = result["carports"].asStringList(),
        getcarChannels = result["getcarChannels"].asStringList(),
        filters = result["filters"].asStringList(),
        carLabels = result["carLabels"].asStringList(),
        search = ""
    )
    if (nextStockParams != stockParams.value) {
        reloadWithParams(bookId, scope, stockParams, loading, errorText, searchText, listData, stockCondition, nextStockParams)
    }
}

private fun applyBrandSelection(
    stockParams: MutableState<StockFilterParams>,
    bookId: Long,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    listData: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    value: Any?
) {
    // The brand text is derived from the picked brand and series by toBrandText; a result that is
    // not a map falls back to a default BrandFilterInfo.
    val newBrandInfo = asMap(value)?.toBrandFilterInfo() ?: BrandFilterInfo()
    val nextStockParams = stockParams.value.copy(
        brandInfo = newBrandInfo,
        brand = newBrandInfo.toBrandText(),
        search = ""
    )
    if (nextStockParams != stockParams.value) {
        reloadWithParams(bookId, scope, stockParams, loading, errorText, searchText, listData, stockCondition, nextStockParams)
    }
}

/**
 * Opens the car edit page for the bill in wholesale mode, saving the snapshot first so the list is
 * restored on return.
 */
private fun openEditCar(
    navigate: (String, Map<String, Any?>) -> Unit,
    pageId: String,
    listState: LazyListState,
    stockParamsState: MutableState<StockFilterParams>,
    stockConditionState: MutableState<StockCondition>,
    listDataState: MutableState<List<Bill>>,
    searchState: MutableState<String>,
    bill: Bill
) {
    navigateChild(
        navigate = navigate,
        pageId = pageId,
        listState = listState,
        stockParamsState = stockParamsState,
        stockConditionState = stockConditionState,
        listDataState = listDataState,
        searchState = searchState,
        url = "pages/book/car/create/create",
        params = mapOf(
            "title" to "修改车辆",
            "billId" to bill.billId,
            "goHome" to false,
            "isWholesale" to true
        )
    )
}


/**
 * Opens the wholesale info page in publish mode, passing the whole bill as the route map built by
 * toWholesaleInfoRouteMap.
 */
private fun openPublish(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    stockParams: MutableState<StockFilterParams>,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    errorText: MutableState<String>,
    bill: Bill
) {
    navigateChild(
        onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText,
        "pages/discover/wholesale/wholesale_info/wholesale_info",
        mapOf(
            "bill" to bill.toWholesaleInfoRouteMap(),
            "from" to "发布",
            "type" to "发布",
        ),
    )
}

private fun openWholesaleDetail(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    stockParams: MutableState<StockFilterParams>,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    errorText: MutableState<String>,
    wholesaleId: Long
) {
    // An id of 0 or below, including the 0 used when the check message is not numeric, opens
    // nothing.
    if (wholesaleId <= 0L) return
    navigateChild(
        onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText,
        "pages/discover/wholesale/details/details",
        mapOf("id" to wholesaleId),
    )
}

/**
 * Turns the check result into a dialog or a toast; every confirm path leaves through
 * navigateChild, so the list is restored when the user comes back.
 */
private fun handleCheckResult(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    stockParams: MutableState<StockFilterParams>,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    errorText: MutableState<String>,
    bill: Bill,
    result: CheckCarResult
) {
    // 200: the car may be wholesaled; 600: car info incomplete; 800: car already being wholesaled (message holds the
    // wholesale id); any other code is a failure, shown with the server's message
    when (result.code) {
        600 -> {
            Uni.showModal(
                title = "请补全以下信息之后再批发",
                content = result.message,
                confirmText = "去填写",
                cancelText = "取消",
                success = { if (it.confirm) openEditCar(onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText, bill) },
            )
        }

        // The message is parsed as the existing wholesale id; if it is not numeric the id becomes
        // 0 and openWholesaleDetail returns without navigating.
        800 -> {
            Uni.showModal(
                content = "此车辆已在批发中",
                confirmText = "去查看",
                cancelText = "取消",
                success = {
                    if (it.confirm) openWholesaleDetail(onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText, result.message.toLongOrNull() ?: 0L)
                },
            )
        }

        // Both buttons navigate here: confirm publishes, while the cancel button, labelled for
        // changing info, opens the edit page.
        200 -> {
            Uni.showModal(
                content = "确定批发此车吗？",
                confirmText = "立即批发",
                cancelText = "修改信息",
                success = { if (it.confirm) openPublish(onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText, bill) else openEditCar(onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText, bill) },
            )
        }

        else -> Uni.showFailToast(result.message.ifBlank { "车辆信息校验失败" })
    }
}

/**
 * Checks the user and bill locally, then asks the server whether the car may be wholesaled before
 * any dialog shows; a loading indicator covers the request.
 */
private fun clickBill(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
    stockParams: MutableState<StockFilterParams>,
    stockCondition: MutableState<StockCondition>,
    billList: MutableState<List<Bill>>,
    errorText: MutableState<String>,
    bill: Bill
) {
    // A user id of 0 or below is treated as not logged in, and no request is sent.
    val userId = userService.getUser().userId
    if (userId <= 0L) {
        Uni.showFailToast("用户信息异常，请重新登录")
        return
    }

    if (bill.billId <= 0L) {
        Uni.showFailToast("车辆信息异常，请稍后重试")
        return
    }

    scope.launch {
        Uni.showLoading("请稍候...")
        try {
            val checkResult = checkWholesaleCar(userId, bill.billId)
            // Loading is hidden before handleCheckResult opens its dialog; each of the three paths
            // hides it once.
            Uni.hideLoading()
            handleCheckResult(onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText, bill, checkResult)
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[WholesalePublishBillsPage] check wholesale car error", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Loads the contact list off the main thread, registers a one-shot listener for the picker's
 * answer, then opens the multi-contact page with all contacts and the currently selected ones as
 * name and userId maps. The same key is sent as event and callbackId and is also read as a sticky
 * event when the screen is restored, so the answer reaches applyPersonSelection either way.
 */
private fun onGetcarPersonFilterClick(
    scope: CoroutineScope,
    personEvent: String,
    targetBookId: Long,
    stockParams: MutableState<StockFilterParams>,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    searchText: MutableState<String>,
    billList: MutableState<List<Bill>>,
    stockCondition: MutableState<StockCondition>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    listState: LazyListState,
) {
    scope.launch {
        Uni.showLoading()
        val contactList = withContext(Dispatchers.IO) { loadContacts() }
        Uni.hideLoading()
        // Registering before navigating ensures the listener exists by the time the picker
        // answers.
        registerChildCallback(personEvent) { selection ->
            EventUtil.off(personEvent)
            applyPersonSelection(
                stockParams, targetBookId, scope, loading, errorText, searchText, billList, stockCondition, selection,
            )
        }
        val getcarList = stockParams.value.getcarPersons
        navigateChild(
            onNavigate, returnStateKey, listState, stockParams, stockCondition, billList, errorText,
            "pages/book/common/muti_contact/muti_contact",
            mapOf(
                "title" to "选择收车人",
                "itemList" to contactList.map { mapOf("name" to it.name, "userId" to it.userId) },
                "curList" to getcarList.map { mapOf("name" to it.name, "userId" to it.userId) },
                "event" to personEvent,
                "callbackId" to personEvent,
                "bookId" to targetBookId,
            ),
        )
    }
}

// Click handlers for the sort, search, brand and selected-filter controls of
// the wholesale bills screen.
private fun onSortFilterClick(
    s: String,
    state: MutableState<StockCondition>,
    state1: MutableState<StockFilterParams>,
    l: Long,
    scope: CoroutineScope,
    state2: MutableState<Boolean>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<List<Bill>>,
    function: (String, Map<String, Any?>) -> Unit,
    target: String,
    state6: LazyListState
) {
    // Used only when the stock condition supplies no sort options of its own.
    val defaultOptions = listOf(
        "收车日期从近到远",
        "收车日期从远到近",
        "成本价从高到低",
        "成本价从低到高",
        "首次上牌日期从近到远",
        "首次上牌日期从远到近",
    )
    val condition = state.value
    // condition.positive holds the sort texts offered by the stock condition; the picker also
    // receives the current params' sort value as its selected value.
    val list = condition.positive.takeIf { it.isNotEmpty() } ?: defaultOptions

    registerChildCallback(s) { value ->
        EventUtil.off(s)
        applySortSelection(state1, l, scope, state2, state3, state4, state5, state, value)
    }
    navigateChild(
        function, target, state6, state1, state, state5, state3,
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "选择排序方式",
            "list" to list,
            "value" to state1.value.positive,
            "event" to s,
            "callbackId" to s
        )
    )
}

/**
 * Loads the book's filter data on the IO dispatcher, then opens the filter page with two option
 * sources per group: the "List" keys come from the current stock condition and the "List2" keys
 * from the loaded filter data, along with the current selections. The brand and pay account
 * sections are hidden, and carType is the majority type of the loaded list.
 */
private fun onSearchFilterClick(
    scope: CoroutineScope,
    s: String,
    state: MutableState<StockFilterParams>,
    l: Long,
    state1: MutableState<Boolean>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<List<Bill>>,
    state5: MutableState<StockCondition>,
    function: (String, Map<String, Any?>) -> Unit,
    target: String,
    state6: LazyListState
) {
    scope.launch {
        Uni.showLoading()
        val filterBookData = withContext(Dispatchers.IO) { loadFilters() }
        Uni.hideLoading()
        registerChildCallback(s) { value ->
            EventUtil.off(s)
            applyFilterSelection(state, l, scope, state1, state2, state3, state4, state5, value)
        }
        navigateChild(
            function, target, state6, state, state5, state4, state2,
            "pages/book/common/search_filter/search_filter",
            mapOf(
                "title" to "筛选",
                "carportList" to state5.value.carport,
                "carportList2" to filterBookData.carport,
                "filterList" to state5.value.filter,
                "getcarChannelList" to state5.value.getcarChannel,
                "getcarChannelList2" to filterBookData.getcarChannel,
                "carLabelList" to state5.value.carLabel,
                "carLabelList2" to filterBookData.carLabel,
                "payAccountList2" to filterBookData.payAccounts,
                "carports" to state.value.carports,
                "filters" to state.value.filters,
                "getcarChannels" to state.value.getcarChannels,
                "carLabels" to state.value.carLabels,
                "payAccounts" to state.value.payAccounts,
                "showBrand" to false,
                "showPayAccount" to false,
                "event" to s,
                "callbackId" to s,
                "carType" to resolveCarType(state4.value)
            )
        )
    }
}

/**
 * Opens the car system picker at level 2 with the majority car type of the current list; the
 * answer reaches applyBrandSelection through the one-shot listener or the sticky key.
 */
private fun onBrandFilterClick(
    s: String,
    state: MutableState<StockFilterParams>,
    l: Long,
    scope: CoroutineScope,
    state1: MutableState<Boolean>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<List<Bill>>,
    state5: MutableState<StockCondition>,
    function: (String, Map<String, Any?>) -> Unit,
    target: String,
    state6: LazyListState
) {
    registerChildCallback(s) { value ->
        EventUtil.off(s)
        applyBrandSelection(state, l, scope, state1, state2, state3, state4, state5, value)
    }
    navigateChild(
        function, target, state6, state, state5, state4, state2,
        "pages/common/carsystem/carsystem",
        mapOf(
            "level" to 2,
            "event" to s,
            "callbackId" to s,
            "carType" to resolveCarType(state4.value)
        )
    )
}

// Drops the values of the removed chip from its filter group, clears the
// keyword and reloads the list.
private fun removeSelectedFilter(
    state: MutableState<StockFilterParams>,
    l: Long,
    scope: CoroutineScope,
    state1: MutableState<Boolean>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<List<Bill>>,
    state5: MutableState<StockCondition>,
    item: SelectedFilterItem
) {
    // Person and brand chips reset their whole group and the sort chip restores the default sort,
    // while list chips drop only the values in item.texts: removing a 收车渠道 chip with texts [a, b]
    // from [a, b, c] leaves [c].
    val currentParams = state.value
    var params = currentParams

    when (item.type) {
        "收车人" -> params = params.copy(getcarPersons = emptyList())
        "车库位置" -> params = params.copy(carports = currentParams.carports.filterNot { it in item.texts })
        "收车渠道" -> params = params.copy(getcarChannels = currentParams.getcarChannels.filterNot { it in item.texts })
        "车辆品牌" -> params = params.copy(brand = "全部", brandInfo = BrandFilterInfo())
        "车辆标签" -> params = params.copy(carLabels = currentParams.carLabels.filterNot { it in item.texts })
        "筛选" -> params = params.copy(filters = currentParams.filters.filterNot { it in item.texts })
        "排序方式" -> params = params.copy(positive = "收车日期从近到远")
    }

    // Every chip removal also clears the keyword, and a type matching none of the branches still
    // reloads with only that change.
    params = params.copy(search = "")
    reloadWithParams(l, scope, state, state1, state2, state3, state4, state5, params)
}

/**
 * Resets every group the chips show, plus payAccounts, to its default and clears the keyword; the
 * reload runs even when nothing was selected.
 */
private fun clearSelectedFilters(
    state: MutableState<StockFilterParams>,
    l: Long,
    scope: CoroutineScope,
    state1: MutableState<Boolean>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<List<Bill>>,
    state5: MutableState<StockCondition>
) {
    val params = state.value.copy(
        carports = emptyList(),
        filters = emptyList(),
        getcarChannels = emptyList(),
        carLabels = emptyList(),
        payAccounts = emptyList(),
        getcarPersons = emptyList(),
        brand = "全部",
        brandInfo = BrandFilterInfo(),
        search = "",
        positive = "收车日期从近到远"
    )
    reloadWithParams(l, scope, state, state1, state2, state3, state4, state5, params)
}

private fun onSearchTextChanged(state: MutableState<String>, text: String) {
    state.value = text
}

// Search callback: reloads with the new keyword (sorted by receive date, newest first) only when it changed.
internal fun onWholesalePublishBillsSearch(
    keyword: String,
    stockParams: MutableState<StockFilterParams>,
    reloadWithParams: (StockFilterParams) -> Unit
) {
    // An equal keyword skips the reload, so submitting the same text twice makes one request. A
    // new keyword also sets the sort to the fixed value written here.
    if (keyword != stockParams.value.search) {
        reloadWithParams(
            stockParams.value.copy(
                positive = "\u6536\u8f66\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc",
                search = keyword
            )
        )
    }
}

// List content: one row per bill, followed by a fixed footer item.
internal fun LazyListScope.wholesalePublishBillsItems(
    billsList: MutableState<List<Bill>>,
    footer: @Composable LazyItemScope.() -> Unit,
    billItem: @Composable LazyItemScope.(Bill) -> Unit
) {
    // Rows are keyed by book id, bill id, VIN and licence number, which keeps scroll position and
    // row state attached to the same bill across reloads; Compose requires these keys to be
    // distinct within the list.
    items(
        billsList.value,
        key = { item -> "${item.bookId}_${item.billId}_${item.carVIN}_${item.licenseNumber}" }
    ) { bill ->
        billItem(bill)
    }
    item(content = footer)
}

@Composable
private fun CenterMessage(text: String, color: Color) {
    // Status text placed 80dp below the top bar and centred horizontally.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 80.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = color, fontSize = 14.sp)
    }
}

// Top bar of the stock list: the filter buttons, the search box and,
// when filters are selected, a scrollable row of selected filter chips.
@Composable
private fun StockTopBar(
    searchText: String,
    selectedFilters: List<SelectedFilterItem>,
    modifier: Modifier = Modifier,
    onSearchTextChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onGetcarPersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onBrandClick: () -> Unit,
    onRemoveSelected: (SelectedFilterItem) -> Unit,
    onClearSelected: () -> Unit,
) {
    // The button row always shows; the chip row appears only when buildSelectedFilters returned at
    // least one item.
    Column(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the first button is marked as the left-edge button, with a 15dp content inset.
            StockTopBarButton(
                text = "收车人",
                position = PressPosition.Left,
                edgeContentInset = 15.dp,
                onClick = onGetcarPersonClick,
            )
            StockTopBarButton(
                text = "排序",
                onClick = onSortClick,
            )
            StockTopBarButton(
                text = "筛选",
                onClick = onFilterClick,
            )
            StockTopBarButton(
                text = "车型",
                onClick = onBrandClick,
            )
            // The search field takes the width left after the four buttons; submitting goes to
            // onSearchSubmit, and typing to onSearchTextChange.
            SearchInputBar(
                placeholder = "搜索库存",
                text = searchText,
                inputBarHeight = 32f,
                inputFontSize = 14f,
                placeholderFontSize = 14f,
                inputFontWeight = FontWeight.Bold,
                iconColor = colorResource(R.color.color_C40000),
                onTextChange = onSearchTextChange,
                onTextSubmit = remember(onSearchSubmit) {
                    { value: String -> onSearchSubmit(value) }
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 10.dp),
            )
        }
        if(selectedFilters.isNotEmpty()){
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(colorResource(R.color.color_F0F0F0))
                ,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Chips scroll horizontally inside the weighted row, while the clear button keeps
                // its fixed 30dp slot at the end.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState())
                    ,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each remove lambda is remembered per item and handler, so it is rebuilt only
                    // when either of them changes.
                    selectedFilters.forEach { item ->
                        StockSelectedChip(
                            item = item,
                            onRemove = remember(item, onRemoveSelected) {
                                { onRemoveSelected(item) }
                            },
                        )
                    }
                    Spacer(Modifier.width(30.dp))
                }
                // One tap here clears every selected filter through onClearSelected.
                Box(
                    modifier = Modifier
                        .width(30.dp)
                        .height(30.dp)
                        .background(colorResource(R.color.color_F0F0F0))
                        .clickable(onClick = onClearSelected),
                    contentAlignment = Alignment.Center,
                ){
                    Image(
                        painter = painterResource(CommonR.drawable.delete_old),
                        contentDescription = null,
                        modifier = Modifier
                            .width(14.dp)
                            .height(14.dp)
                    )
                }
            }

        }
    }
}

/**
 * Hides the keyboard before passing the value on.
 */
private fun setStockTopBarText(
    onValueChange: (String) -> Unit,
    value: String
) {
    Uni.hideKeyboard()
    onValueChange(value)
}

/**
 * Hides the keyboard before passing the submitted value on.
 */
private fun submitStockTopBarText(
    onValueChange: (String) -> Unit,
    value: String
) {
    Uni.hideKeyboard()
    onValueChange(value)
}

private fun removeSelectedFilter(
    onRemove: (SelectedFilterItem) -> Unit,
    item: SelectedFilterItem
) {
    onRemove(item)
}

/**
 * Drop-down style button: a label and a tinted arrow, with the press effect shaped by position and
 * inset.
 */
@Composable
private fun StockTopBarButton(
    text: String,
    modifier: Modifier = Modifier,
    position: PressPosition = PressPosition.Normal,
    edgeContentInset: Dp = 0.dp,
    onClick: () -> Unit
) {
    // A left-positioned button only shows the press effect on its right side
    val pressSides = if (position == PressPosition.Left) {
        setOf(PressSide.Right)
    } else {
        setOf(PressSide.Left, PressSide.Right)
    }
    Row(
        modifier = modifier
            .height(35.dp)
            .pressEffectClickable(
                position = position,
                tightSides = pressSides,
                edgeContentInset = edgeContentInset,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Clip
        )
        Image(
            painter = painterResource(CommonR.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .width(10.dp)
                .height(10.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
        )
    }
}

/**
 * Tapping anywhere on the chip, not only on the close icon, removes it.
 */
@Composable
private fun StockSelectedChip(
    item: SelectedFilterItem,
    onRemove: () -> Unit
) {
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .background(
                color = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(3.dp)
            )
            .padding(horizontal = 10.dp)
            .clickable(onClick = onRemove),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.displayText(),
            color = colorResource(R.color.color_000000),
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Image(
            painter = painterResource(CommonR.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .width(9.dp)
                .height(9.dp)
        )
    }
}

@Composable
internal fun StockBillItem(
    item: Bill,
    onClick: () -> Unit
) {
    // The role passed to the stock card falls back from the bill's role to the current book's
    // role, then to "成员".
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 使用 StockItemBig 组件显示详细信息
        StockItemBig(
            item = item,
            memberRole = item.bookRole.ifBlank { getBookManagerService().book.bookRole.ifBlank { "成员" } },
            modifier = Modifier.fillMaxWidth()
        )
        // The divider separates consecutive rows, since the list itself adds no spacing between
        // them.
        DividerLine()
    }
}

/**
 * Posts the user and bill ids to the wholesale check endpoint on the IO dispatcher and keeps only
 * the response code and the msg text, which handleCheckResult interprets.
 */
private suspend fun checkWholesaleCar(userId: Long, billId: Long): CheckCarResult {
    val res = withContext(Dispatchers.IO) {
        getHttpManager().post<Map<String, Any?>>(
            url = "wholesale/check/car",
            data = mapOf("userId" to userId, "billId" to billId)
        )
    }
    return CheckCarResult(code = res.responseCode(), message = res["msg"].asString())
}

/**
 * Route params may nest the fields under "data" or "params"; the first that is a map wins, else
 * the map itself is read. For example, a map whose "params" entry is a map with bookId 7 yields
 * bookId 7.
 */
private fun Map<String, Any?>.toBillsPageParams(): BillsPageParams {
    val data = this["data"].asMap()
    val payload = data ?: this["params"].asMap() ?: this
    return BillsPageParams(
        bookId = payload["bookId"].asLong(),
        bookName = payload["bookName"].asString()
    )
}

/**
 * The order of these checks is the chip order on screen. Sort and brand count only when they
 * differ from their defaults, and each list group becomes one chip carrying all its values.
 */
private fun buildSelectedFilters(params: StockFilterParams): List<SelectedFilterItem> {
    val items = mutableListOf<SelectedFilterItem>()
    if (params.getcarPersons.isNotEmpty()) items += SelectedFilterItem("收车人", persons = params.getcarPersons)
    if (params.positive != "收车日期从近到远") items += SelectedFilterItem("排序方式", text = params.positive)
    if (params.brand != "全部" && params.brand.isNotBlank()) items += SelectedFilterItem("车辆品牌", text = params.brand)
    if (params.filters.isNotEmpty()) items += SelectedFilterItem("筛选", texts = params.filters)
    if (params.getcarChannels.isNotEmpty()) items += SelectedFilterItem("收车渠道", texts = params.getcarChannels)
    if (params.carLabels.isNotEmpty()) items += SelectedFilterItem("车辆标签", texts = params.carLabels)
    if (params.carports.isNotEmpty()) items += SelectedFilterItem("车库位置", texts = params.carports)
    return items
}

/**
 * copy() alone would keep the same brandInfo and person objects as the source; these are rebuilt
 * so the copy holds fresh instances, while the string lists are still shared.
 */
private fun StockFilterParams.copyStockParams(): StockFilterParams {
    return copy(
        brandInfo = BrandFilterInfo(
            brand = brandInfo.brand,
            carBrandId = brandInfo.carBrandId,
            series = brandInfo.series,
            carSeriesId = brandInfo.carSeriesId
        ),
        getcarPerson = PersonFilterRef(name = getcarPerson.name, userId = getcarPerson.userId),
        getcarPersons = getcarPersons.map { PersonFilterRef(name = it.name, userId = it.userId) },
        hechePersons = hechePersons.map { PersonFilterRef(name = it.name, userId = it.userId) }
    )
}

/**
 * Overwrites the receiver field by field and is used inside editStockParams to update the
 * service's stored params in place; brandInfo and the person refs get fresh instances as in
 * copyStockParams. Fields of StockFilterParams not listed here keep the receiver's old values.
 */
private fun StockFilterParams.applyFrom(source: StockFilterParams) {
    pageIndex = source.pageIndex
    brand = source.brand
    brandInfo = BrandFilterInfo(
        brand = source.brandInfo.brand,
        carBrandId = source.brandInfo.carBrandId,
        series = source.brandInfo.series,
        carSeriesId = source.brandInfo.carSeriesId
    )
    location = source.location
    carport = source.carport
    carports = source.carports
    getcarChannel = source.getcarChannel
    getcarChannels = source.getcarChannels
    customerSources = source.customerSources
    payAccounts = source.payAccounts
    items = source.items
    filter = source.filter
    filters = source.filters
    getcarPerson = PersonFilterRef(name = source.getcarPerson.name, userId = source.getcarPerson.userId)
    getcarPersons = source.getcarPersons.map { PersonFilterRef(name = it.name, userId = it.userId) }
    hechePersons = source.hechePersons.map { PersonFilterRef(name = it.name, userId = it.userId) }
    churus = source.churus
    reports = source.reports
    profits = source.profits
    carLabels = source.carLabels
    saletype = source.saletype
    loan = source.loan
    links = source.links
    kaipiaos = source.kaipiaos
    positive = source.positive
    search = source.search
    dateType = source.dateType
    startDate = source.startDate
    endDate = source.endDate
    startInuseDate = source.startInuseDate
    endInuseDate = source.endInuseDate
}

// Unknown sort types fall back to "newest receive date first".
private fun List<Bill>.applyLocalSort(sortType: String): List<Bill> = when (sortType) {
    "收车日期从远到近" -> sortedBy { it.getCarDate.dateSortKey() }
    "首次上牌日期从近到远" -> sortedByDescending { it.firstLicenceDate.licenceDateSortKey() }
    "首次上牌日期从远到近" -> sortedBy { it.firstLicenceDate.licenceDateSortKey() }
    "成本价从高到低" -> sortedByDescending { it.allCost.value }
    "成本价从低到高" -> sortedBy { it.allCost.value }
    else -> sortedByDescending { it.getCarDate.dateSortKey() }
}

// Empty dates and "----/--/--" style placeholders sort as an empty key.
private fun String.dateSortKey(): String {
    val trimmed = trim()
    // Slashes become dashes so both separators compare alike; "yyyy/MM/dd" sorts as "yyyy-MM-dd".
    val clean = trimmed.replace("/", "-")
    // The empty key is the smallest string, so such bills come first in ascending and last in
    // descending order.
    return if (clean.isBlank() || trimmed == "----/--/--" || trimmed == "----/--") "" else clean
}

// Month-only licence dates are padded to the first day of that month.
private fun String.licenceDateSortKey(): String {
    val clean = dateSortKey()
    // A new car without plates also gets the empty key.
    if (clean.isBlank() || clean == "新车未上牌") return ""
    // A 7-character value such as "yyyy-MM" becomes "yyyy-MM-01" so it compares correctly with
    // full dates.
    return if (clean.length == 7) "$clean-01" else clean
}

// Picks the car type that occurs most often; ties keep the earlier of private car, truck, motorcycle.
private fun resolveCarType(list: List<Bill>): String {
    // Any type other than the two named ones, blank included, counts as a private car. Example: 4
    // trucks, 4 motorcycles and 1 other give truck, because motorcycles must strictly exceed both
    // other counts; an empty list gives "私家车".
    val commonCount = list.count { it.carType !in listOf("卡车货车", "摩托车") }
    val truckCount = list.count { it.carType == "卡车货车" }
    val motorcycleCount = list.count { it.carType == "摩托车" }

    return when {
        motorcycleCount > maxOf(truckCount, commonCount) -> "摩托车"
        truckCount > commonCount -> "卡车货车"
        else -> "私家车"
    }
}

/**
 * Example: a brand with a blank series gives the brand alone, and both blank give "全部".
 */
private fun BrandFilterInfo.toBrandText(): String =
    when {
        brand.isNotBlank() && series.isNotBlank() -> "$brand $series"
        brand.isNotBlank() -> brand
        series.isNotBlank() -> series
        else -> "全部"
    }

private fun Map<String, Any?>.toBrandFilterInfo(): BrandFilterInfo =
    BrandFilterInfo(
        get("brand").asString(),
        get("carBrandId").asString(),
        get("series").asString(),
        get("carSeriesId").asString()
    )

/**
 * Accepts the shapes picker results arrive in and drops blank entries; a string like "a, b|c"
 * becomes [a, b, c].
 */
private fun Any?.asStringList(): List<String> = when (this) {
    is List<*> -> mapNotNull { it.asString().takeIf(String::isNotBlank) }
    is Array<*> -> mapNotNull { it.asString().takeIf(String::isNotBlank) }
    is String -> split(",", "|").mapNotNull { it.trim().takeIf(String::isNotBlank) }
    else -> asString().takeIf(String::isNotBlank)?.let(::listOf).orEmpty()
}

/**
 * A single map becomes a one-element list; list or array entries that are not maps or hold no
 * usable person are skipped.
 */
private fun Any?.toPersonFilterRefs(): List<PersonFilterRef> = when (this) {
    is List<*> -> mapNotNull { it.asMap()?.toPersonFilterRef() }
    is Array<*> -> mapNotNull { it.asMap()?.toPersonFilterRef() }
    else -> asMap()?.toPersonFilterRef()?.let(::listOf).orEmpty()
}

private fun Map<String, Any?>.toPersonFilterRef(): PersonFilterRef? {
    val name = get("name").asString()
    val userId = get("userId").asLong(get("id").asLong())
    // A person is kept when it has a name or a positive id; with both missing the entry is
    // dropped.
    return if (name.isBlank() && userId <= 0L) null else PersonFilterRef(name, userId)
}

/**
 * carImg and carImage carry the same image map under two keys.
 */
private fun Bill.toWholesaleInfoRouteMap(): Map<String, Any?> =
    mapOf(
        "billId" to billId,
        "bookId" to bookId,
        "billType" to billType,
        "carId" to carId,
        "carBrand" to carBrand,
        "carBrandId" to carBrandId,
        "carSystem" to carSystem,
        "carSeriesId" to carSeriesId,
        "carType" to carType,
        "carInfoType" to carInfoType,
        "carVIN" to carVIN,
        "carMotor" to carMotor,
        "carGearbox" to carGearbox,
        "energyType" to energyType,
        "batteryLife" to batteryLife,
        "environmentalStandard" to environmentalStandard,
        "truckType" to truckType,
        "truckActuator" to truckActuator,
        "trailerType" to trailerType,
        "suspendType" to suspendType,
        "axlesNumber" to axlesNumber,
        "truckSeating" to truckSeating,
        "zuowei" to zuowei,
        "vehicleMileage" to vehicleMileage,
        "firstLicenceDate" to firstLicenceDate,
        "departureDate" to departureDate,
        "carLocation" to carLocation,
        "carVideo" to carVideo,
        "carImg" to carImage.toWholesaleImageMap(),
        "carImage" to carImage.toWholesaleImageMap(),
        "detectionReportId" to detectionReportId,
        "carStar" to carStar,
        "saleStatus" to saleStatus,
        "exitStatus" to exitStatus
    )

private fun ImageList.toWholesaleImageMap(): Map<String, Any?> =
    mapOf(
        "first" to first.ifBlank { list.firstOrNull()?.url.orEmpty() },
        "list" to list.map { it.toWholesaleImageMap() }
    )

private fun ImageItem.toWholesaleImageMap(): Map<String, Any?> =
    mapOf(
        "sortIndex" to sortIndex,
        "type" to type,
        "url" to url,
        "remarks" to remarks
    )
