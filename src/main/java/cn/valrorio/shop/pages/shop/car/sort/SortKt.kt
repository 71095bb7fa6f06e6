/*
 * Shows a store's in-stock cars in a paged list and lets the user set each car's sort position.
 * All loading goes through loadCars, which calls requestCars for one page and then updateCars to
 * merge it. These functions all change the single ShopCarSortState that the page remembers; its
 * requesting flag lets only one load run at a time. Tapping a row opens an editable modal.
 * submitIndexInput posts the new position, moveItemToIndex reorders the list locally, then a
 * reloadCars event fires and the list is reloaded. The helpers at the bottom turn loosely typed
 * maps, JSONObjects and JSON strings into typed values with defaults.
 */
package cn.valrorio.shop.pages.shop.car.sort

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.car.sort.item.ShopCarSortItem
import cn.valrorio.shop.pages.home.components.GifResourceImage
import cn.valrorio.shop.pages.shop.car.sort.item.SortBillItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Page size sent to both list endpoints. It is also the fallback last-page test in updateCars:
 * when the response carries no isLastPage flag, a page with fewer than 20 rows ends paging.
 */
private const val SORT_PAGE_SIZE = 20

/**
 * Cap on consecutive retries. retryCount lives in the shared state, so failures from any load type
 * count toward the same limit.
 */
private const val SORT_MAX_RETRY_COUNT = 20

/**
 * Pause before each retry, so a load that fails every time spends about ten seconds in delays
 * alone before it stops.
 */
private const val SORT_RETRY_DELAY_MS = 500L

/**
 * State, coroutine scope and list position are remembered across recompositions, so every callback
 * below works on the same ShopCarSortState instance.
 */
@Composable
fun ShopCarSortPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (target: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("ShopCarSortPage") }
    val state = remember { ShopCarSortState() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // derivedStateOf recomposes only when the boolean flips, not on every scroll offset change;
    // the button appears once the first visible item index is 2 or more.
    val showToTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 1 } }

    // The effect restarts when params change, but the initialized flag limits the first Reload to
    // one run per state instance.
    LaunchedEffect(params) {
        if (!state.initialized) {
            state.initialized = true
            loadCars(state, scope, listState, logger, params, SortLoadType.Reload)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // After a confirm dialog, the right-hand text runs a Reload through loadCars.
        NavBar(
            title = "店铺在售车辆排序",
            rightText = "随机排序",
            rightTextColor = colorResource(R.color.color_333333),
            rightTextFontSize = 16,
            onBackClick = onBack,
            onRightClick = { onRandomSort(scope, state, logger, params, listState) }
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            // Pull-to-refresh uses the Refresh type: it shows the refreshing indicator and
            // replaces the list with page 1.
            Refresher(
                refreshing = state.refreshing,
                onRefresh = { loadCars(state, scope, listState, logger, params, SortLoadType.Refresh) },
                modifier = Modifier.fillMaxSize()
            ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))
            ) {
                // With no bills, a single placeholder row shows a loading animation while
                // state.loading is true and the empty image otherwise.
                if (state.bills.isEmpty()) {
                    item {
                        EmptySortCars(state.loading)
                    }
                } else {
                    // The key joins sbId with position, so rows sharing an sbId still get unique
                    // keys; moving a row changes its key.
                    itemsIndexed(state.bills, key = { i, item -> "${item.sbId}_$i" }) { index, item ->
                        ShopCarSortItem(
                            item = item,
                            onTap = {
                                onItemClick(state, scope, logger, params, listState, index)
                            }
                        )
                    }
                }
                // The footer always follows the list. Tapping it loads more by hand, and it is
                // disabled while a page is loading or after the last page.
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !state.loadingMore && !state.lastPage) {
                                loadCars(state, scope, listState, logger, params, SortLoadType.LoadMore)
                            },
                        contentAlignment = Alignment.TopStart
                    ) {
                        LoadMore(
                            loading = state.loadingMore,
                            showNoMore = state.bills.isNotEmpty() || state.lastPage,
                            loadingText = listOf(
                                "正在拼命拉取...",
                                if (state.lastPage) "-- 没有更多了 --" else "-- 上拉加载更多 --"
                            )
                        )
                    }
                }
            }
            }
            // Reading these values during composition restarts the effect below whenever the
            // scroll position or the item count changes.
            val firstVisible = listState.firstVisibleItemIndex
            val totalItems = listState.layoutInfo.totalItemsCount
            // Load the next page once the last visible item is near the end of the list
            LaunchedEffect(firstVisible, totalItems) {
                val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return@LaunchedEffect
                val total = listState.layoutInfo.totalItemsCount
                // Example: 20 bills plus the footer give a total of 21, so once index 19 is
                // visible (19 >= 19) the next page is requested. An empty list has a total of 2
                // (placeholder and footer), so it fires too; loadCars drops the call if lastPage
                // is set or a request is running.
                if (total > 0 && last >= total - 2) {
                    loadCars(state, scope, listState, logger, params, SortLoadType.LoadMore)
                }
            }

            if (showToTop) {
                val interactionSource = remember { MutableInteractionSource() }
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 12.dp, bottom = 20.dp)
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            // The scroll runs in the remembered scope because click handlers
                            // cannot suspend.
                            scope.launch { listState.animateScrollToItem(0) }
                        },
                )
            }
        }
    }
}

/**
 * Fires reloadCars with refresh=true and the current storeId for any listener; the source value
 * names this page as the origin.
 */
private fun triggerReloadCars(state: ShopCarSortState) {
    EventUtil.fire(
        "reloadCars",
        mapOf(
            "refresh" to true,
            "storeId" to state.storeId,
            "source" to "shop_car_sort"
        )
    )
}

private fun onRandomSort(
    scope: CoroutineScope,
    state: ShopCarSortState,
    logger: Logger,
    params: Map<String, Any?>,
    listState: LazyListState
) {
    // Nothing happens unless the user confirms. Then the user and store context is checked, and a
    // Reload runs from page 1, which scrolls to the top and shows a blocking loader if rows are
    // already shown.
    Uni.showModal(
        content = "确定随机排序吗？随机排序之后现有顺序将被打乱。",
        cancelText = "取消",
        confirmText = "确定",
        success = { modal ->
            if (modal.confirm) {
                scope.launch {
                    if (!ensureContext(params, state)) {
                        Uni.showToast("用户信息缺失，请重新登录")
                        return@launch
                    }
                    loadCars(state, scope, listState, logger, params, SortLoadType.Reload)
                }
            }
        }
    )
}

private fun onItemClick(
    state: ShopCarSortState,
    scope: CoroutineScope,
    logger: Logger,
    params: Map<String, Any?>,
    listState: LazyListState,
    index: Int
) {
    // The index is stored in state before the modal opens because submitIndexInput reads the
    // selection from state, not from this parameter.
    state.selectedIndex = index
    // Fills the input with the row's current 1-based position; a zero or negative position, or a
    // missing row, gives an empty field.
    val currentIndex = state.bills.getOrNull(index)?.index?.takeIf { it > 0 }?.toString().orEmpty()
    Uni.showModal(
        title = "排序序号",
        editable = true,
        placeholderText = "排序序号",
        content = currentIndex,
        cancelText = "取消",
        confirmText = "确定",
        success = { modal ->
            if (modal.confirm) {
                submitIndexInput(scope, state, logger, params, listState, modal.content)
            }
        }
    )
}

private fun submitIndexInput(
    scope: CoroutineScope,
    state: ShopCarSortState,
    logger: Logger,
    params: Map<String, Any?>,
    listState: LazyListState,
    input: String
) {
    // Integers and decimals are accepted and decimals are truncated: "3" gives 3, " 4.9 " gives 4,
    // "abc" or "" gives 0. Any zero is rejected below, so blank or unparsable input shows the same
    // toast as typing 0.
    val newIndex = input.trim().toIntOrNull()
        ?: input.trim().toDoubleOrNull()?.toInt()
        ?: 0
    if (newIndex == 0) {
        Uni.showToast("不能输入0")
        return
    }

    scope.launch {
        if (!ensureContext(params, state)) {
            Uni.showToast("用户信息缺失，请重新登录")
            return@launch
        }
        // The selection is checked again inside the coroutine because a load may have replaced
        // bills since the modal opened; an out-of-range index returns without a request.
        val selected = state.selectedIndex.takeIf { it in state.bills.indices } ?: return@launch
        val bill = state.bills[selected]
        // Rows without a positive sbId fall back to billId; if both are zero or negative, no
        // request is sent.
        val sbId = bill.sbId.takeIf { it > 0L } ?: bill.billId
        if (sbId <= 0L) {
            Uni.showFailToast("车辆信息异常")
            return@launch
        }
        Uni.showLoading("请稍候...")
        try {
            // shopId and storeId carry the same store value; billId is added only when positive.
            val requestBody = mutableMapOf<String, Any>(
                "userId" to userService.runtimeUserId,
                "shopId" to state.storeId,
                "storeId" to state.storeId,
                "sbId" to sbId,
                "index" to newIndex
            )
            if (bill.billId > 0L) requestBody["billId"] = bill.billId
            val response = httpManager.post<Map<String, Any?>>("stores/car/sort", requestBody)
            // On success the row is moved locally first so the new order shows at once. The
            // selection is then cleared, the event fires, and a Reload replaces the local order
            // with the server's page 1.
            if (response.responseCode() == 200) {
                Uni.showSuccessToast("保存成功")
                moveItemToIndex(state, newIndex)
                state.selectedIndex = -1
                triggerReloadCars(state)
                loadCars(state, scope, listState, logger, params, SortLoadType.Reload)
            } else {
                Uni.showFailToast(response.responseMsg("保存失败"))
            }
        } catch (e: Exception) {
            logger.error("[Sort] modify index failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // The loader is hidden after success, a failure code and an exception alike.
            Uni.hideLoading()
        }
    }
}

/**
 * Removes the selected row, reinserts it at the 1-based target clamped to the list, then renumbers
 * every row from 1. Example: with 5 rows, selection 4 and target 2, 4 rows remain, insertIndex is
 * 1 and the row lands second. Target 99 clamps to 4 (the end); target -3 gives -4, which clamps to
 * 0 (the front).
 */
private fun moveItemToIndex(state: ShopCarSortState, target1Based: Int) {
    val from = state.selectedIndex
    if (from !in state.bills.indices) return
    val mutable = state.bills.toMutableList()
    val item = mutable.removeAt(from)
    val insertIndex = (target1Based - 1).coerceIn(0, mutable.size)
    mutable.add(insertIndex, item)
    state.bills = mutable.mapIndexed { i, bill -> bill.copy(index = i + 1) }
}

/**
 * Returns the response's data map, or null on a non-200 code; exceptions from the post reach
 * loadCars.
 */
private suspend fun requestCars(state: ShopCarSortState, type: SortLoadType): Map<String, Any?>? {
    // Load-more asks for the page after the last one that came back (pageIndex), so rows dropped as
    // duplicates during a merge do not shift it; pageIndex is set only once a page has come back.
    val nextPage = if (type == SortLoadType.LoadMore) state.pageIndex + 1 else 1
    val userId = userService.runtimeUserId
    // The page number is written into state.params before the request so toRequestBody sends it as
    // currentPage. A failed request leaves params advanced but pageIndex unchanged.
    val query = state.params.copy(pageIndex = nextPage)
    state.params = query
    val search = query.search.trim()
    // A non-blank search uses the search endpoint with only the search text; the filter fields in
    // params are not sent.
    val response = if (search.isNotEmpty()) {
        httpManager.post<Map<String, Any?>>(
            "stores/search/bills?",
            mapOf(
                "userId" to userId,
                "storeId" to state.storeId,
                "search" to search,
                "saleStatus" to "库存",
                "currentPage" to nextPage,
                "pageSize" to SORT_PAGE_SIZE,
                "version" to "V2"
            )
        )
    } else {
        httpManager.post<Map<String, Any?>>(
            "stores/get/bills?",
            query.toRequestBody(userId, state.storeId, SORT_PAGE_SIZE)
        )
    }
    if (response.responseCode() != 200) return null
    state.pageIndex = nextPage
    // data may be a map, a JSONObject or a JSON string; anything else yields null, which loadCars
    // treats as a failure and retries.
    return response["data"].asMap()
}

/**
 * Single entry point for all three load types. It sets the indicators, runs one request, merges
 * the result and retries on failure.
 */
private fun loadCars(
    state: ShopCarSortState,
    scope: CoroutineScope,
    listState: LazyListState,
    logger: Logger,
    params: Map<String, Any?>,
    type: SortLoadType
) {
    // A call that arrives while a load is running is dropped, not queued; a scroll-triggered
    // LoadMore during a Reload is ignored until the next scroll or count change.
    if (state.requesting) return
    if (type == SortLoadType.LoadMore && state.lastPage) return

    scope.launch {
        if (!ensureContext(params, state)) {
            state.loading = false
            state.refreshing = false
            state.loadingMore = false
            Uni.showToast("用户信息缺失，请重新登录")
            return@launch
        }
        state.requesting = true
        // Indicators are set only on the first attempt. The finally block clears them, so retries
        // run without spinners.
        if (state.retryCount == 0) {
            if (type == SortLoadType.LoadMore) {
                state.loadingMore = true
            } else {
                state.loading = true
                state.refreshing = type == SortLoadType.Refresh
            }
        }
        // A Reload over an existing list scrolls to the top and shows a blocking loader; the first
        // load, with an empty list, relies on the placeholder animation.
        if (state.retryCount == 0 && type == SortLoadType.Reload && state.bills.isNotEmpty()) {
            listState.animateScrollToItem(0)
            Uni.showLoading("请稍候...")
        }

        // A failed request is retried after a short delay, up to SORT_MAX_RETRY_COUNT times
        var shouldRetry = false
        try {
            val data = requestCars(state, type)
            if (data != null) {
                updateCars(state, type, data)
                state.retryCount = 0
            } else if (state.retryCount < SORT_MAX_RETRY_COUNT) {
                state.retryCount += 1
                shouldRetry = true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[Sort] fetch cars failed", e.message)
            // Once retryCount reaches the cap, the failure is dropped without another attempt.
            if (state.retryCount < SORT_MAX_RETRY_COUNT) {
                state.retryCount += 1
                shouldRetry = true
            }
        } finally {
            // finally runs before the retry delay, so requesting is released and the recursive
            // loadCars call passes its guard.
            state.requesting = false
            state.loading = false
            state.refreshing = false
            state.loadingMore = false
            Uni.hideLoading()
        }
        if (shouldRetry) {
            delay(SORT_RETRY_DELAY_MS)
            // Retries go back through loadCars with the same type, so the guards and ensureContext
            // apply again. A LoadMore retry asks for pageIndex+1 again because pageIndex advances
            // only on success.
            loadCars(state, scope, listState, logger, params, type)
        }
    }
}

/**
 * Turns the page's bill maps into items with absolute image URLs, then replaces or extends
 * state.bills and updates lastPage.
 */
private fun updateCars(state: ShopCarSortState, type: SortLoadType, data: Map<String, Any?>) {
    val bills = data.listValue("bills").mapIndexed { index, map ->
        var bill = map.toSortBillItem().normalizedImage()
        // Reload and Refresh number rows by their position in the page (1..n); LoadMore rows are
        // renumbered during the merge below.
        if (type != SortLoadType.LoadMore) {
            bill = bill.copy(index = index + 1)
        }
        bill
    }
    if (type == SortLoadType.Reload || type == SortLoadType.Refresh) {
        state.bills = bills
    } else {
        val merged = state.bills.toMutableList()
        for (bill in bills) {
            // Duplicates are dropped by sbId, and each new row gets the index after the current
            // last. Example: 20 rows merged with a page of 20 that holds one duplicate end as rows
            // 21..39.
            if (merged.none { it.sbId == bill.sbId }) {
                merged.add(bill.copy(index = merged.size + 1))
            }
        }
        state.bills = merged
    }
    // Priority for lastPage: condition.isLastPage, then pageInfo.isLastPage, then a short page. A
    // page of 12 rows with neither flag gives true.
    val condition = data.mapValue("condition")
    state.lastPage = condition?.get("isLastPage").asBoolean(
        data.mapValue("pageInfo")?.get("isLastPage").asBoolean(bills.size < SORT_PAGE_SIZE)
    )
}

/**
 * Sets storeId once: from the route param if positive, else from shopService. A positive value is
 * kept, so later param changes do not alter it. Returns true only when both the runtime user id
 * and the store id are positive.
 */
private suspend fun ensureContext(params: Map<String, Any?>, state: ShopCarSortState): Boolean {
    val routeStoreId = params["storeId"].asLong()
    if (state.storeId <= 0L) state.storeId = routeStoreId.takeIf { it > 0L } ?: shopService.getStoreId()
    return userService.runtimeUserId > 0 && state.storeId > 0L
}

@Composable
private fun EmptySortCars(loading: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().height(420.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 100.dp)
                    .size(width = 90.dp, height = 60.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Image(
                painter = painterResource(R.drawable.no_bill_stock),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 80.dp)
                    .fillMaxWidth(0.4667f)
                    .height(75.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Sends every filter field of SortQueryParams as it is, plus a fixed saleStatus and version;
 * currentPage comes from the pageIndex that requestCars just wrote.
 */
private fun SortQueryParams.toRequestBody(userId: Long, storeId: Long, pageSize: Int): Map<String, Any?> = mapOf(
    "userId" to userId,
    "storeId" to storeId,
    "brand" to brand.map { it.toRequestBody() },
    "brandInfo" to brandInfo.toRequestBody(),
    "gearbox" to gearbox,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "carAge" to carAge,
    "environmentalStandard" to environmentalStandard,
    "fuel" to fuel,
    "driveMode" to driveMode,
    "zuowei" to zuowei,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "displacement" to displacement,
    "cartype" to cartype,
    "carport" to carport,
    "sort" to sort,
    "saleStatus" to "库存",
    "currentPage" to pageIndex,
    "pageSize" to pageSize,
    "version" to "V2"
)

/**
 * Both brand shapes produce the same four keys.
 */
private fun SortBrandSelection.toRequestBody(): Map<String, Any?> = mapOf(
    "brand" to brand,
    "carBrandId" to carBrandId,
    "series" to series,
    "carSeriesId" to carSeriesId
)

private fun SortBrandInfo.toRequestBody(): Map<String, Any?> = mapOf(
    "brand" to brand,
    "carBrandId" to carBrandId,
    "series" to series,
    "carSeriesId" to carSeriesId
)

private fun Map<String, Any?>.toSortBillItem(): SortBillItem {
    // billId is read first so sbId can fall back to it when missing or unparsable. index falls
    // back to sortIndex and then to 0.
    val billId = this["billId"].asLong()
    return SortBillItem(
        this["sbId"].asLong(billId),
        billId,
        this["carImg"].toImageList(),
        this["carVideo"].asString(),
        this["billType"].asString(),
        this["carType"].asString(),
        this["truckType"].asString(),
        this["carSystem"].asString(),
        this["firstLicenceDate"].asString(),
        this["vehicleMileage"].asString(),
        this["carMotor"].asString(),
        this["carGearbox"].asString(),
        this["zuowei"].asInt(),
        this["carInfoType"].asString(),
        this["trailerType"].asString(),
        this["suspendType"].asString(),
        this["axlesNumber"].asString(),
        this["truckSeating"].asString(),
        this["truckActuator"].asString(),
        this["index"].asInt(this["sortIndex"].asInt())
    )
}

/**
 * Rewrites the first image and every list entry through normalize and keeps the rest of the item.
 */
private fun SortBillItem.normalizedImage(): SortBillItem {
    // Relative image paths are resolved against the image host
    fun normalize(value: String): String {
        // Values are trimmed; blank stays blank, http and https URLs pass unchanged, and anything
        // else gets the image host prefix, e.g. "a/b.jpg" becomes the host base followed by
        // "a/b.jpg".
        val trimmed = value.trim()
        return if (trimmed.isNotBlank() && !trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            "https://download.example/img/$trimmed"
        } else {
            trimmed
        }
    }

    // Items without images come back unchanged.
    val images = carImg ?: return this
    val first = normalize(images.first)
    val list = images.list.map { it.copy(url = normalize(it.url)) }
    return copy(carImg = ImageList(list, first))
}

private fun Any?.toImageList(): ImageList? {
    // Accepts a map, a JSONObject or a JSON string; any other value yields null, so the item has
    // no images.
    val map = asMap() ?: return null
    val list = map["list"].asMapList().map {
        ImageItem(
            it["sortIndex"].asInt(),
            it["type"].asInt(),
            it["url"].asString(),
            it["remarks"].asString()
        )
    }
    val first = map["first"].asString()
    return ImageList(list, first)
}

/**
 * Reads the code field, then status, then 0, so a response with neither counts as a failure.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * Uses msg, then message, then the default; a blank message is replaced by the default too.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String =
    this["msg"].asString(this["message"].asString(defaultValue)).ifBlank { defaultValue }

private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = this[key].asMap()

private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> = this[key].asMapList()

// Accepts a map, a JSONObject or a JSON string
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

// Accepts a list, a JSONArray or a JSON string; entries that are not maps are skipped
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> buildList {
        for (i in 0 until length()) {
            opt(i).asMap()?.let { add(it) }
        }
    }
    is String -> runCatching { JSONArray(this).asMapList() }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * The String branch of Any?.asMapList calls this function, because an extension on the narrower
 * JSONArray type is chosen over the Any? one.
 */
private fun JSONArray.asMapList(): List<Map<String, Any?>> = buildList {
    for (i in 0 until length()) {
        opt(i).asMap()?.let { add(it) }
    }
}

/**
 * Copies only top-level entries and turns JSONObject.NULL into null. Nested objects and arrays
 * stay as JSON types, which asMap and asMapList handle later.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        var value = opt(key)
        if (value == JSONObject.NULL) value = null
        map[key] = value
    }
    return map
}

/**
 * Only strings, numbers and booleans convert; null, JSONObject.NULL, maps and lists return the
 * default. Example: 12.0 gives "12.0".
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) return this
        if (this is Number || this is Boolean) return toString()
    }
    return defaultValue
}

/**
 * Strings that are not whole numbers are parsed as doubles and truncated: "12.7" gives 12. true
 * gives 1 and null gives the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Same rules as asLong: "3.9" gives 3, false gives 0 and unparsable text gives the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

/**
 * Numbers are true when not zero. A string is true only for "1", "true" or "是" after trimming and
 * lowercasing; any other string is false even when the default is true. Null gives the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> {
        val value = trim().lowercase()
        value == "1" || value == "true" || value == "是"
    }
    else -> defaultValue
}
