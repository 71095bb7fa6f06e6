/*
 * Drives a shop's car list, in which the status picks which service serves the data: "库存" uses the
 * stock car service and every other status uses the sold car service. Query params live per shop
 * in those services and are mirrored in ShopCarsState. loadFirstPage and loadNextPage fetch pages
 * off the main thread and discard a response when the shop, status or request version has changed
 * since it was sent. Picker and filter pages are opened through onNavigate with a one-shot
 * EventUtil return event. Their payloads are coerced into ShopCarQueryParams, normalized, stored
 * back into the service and queued for reload. The remaining helpers build the selected-filter
 * tags, the detail route JSON, and lenient value conversions for loosely typed payloads.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.services.ShopCarQueryParams
import cn.valrorio.shop.services.shopSoldCarService
import cn.valrorio.shop.services.shopStockCarService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.shop.services.ShopCarListResult
import kotlinx.coroutines.Job
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import cn.valrorio.common.models.Shop
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.LoadMore
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.models.ImageList
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import org.json.JSONArray
import org.json.JSONObject
import cn.valrorio.shop.services.ShopCarBrandSelection
import cn.valrorio.shop.services.ShopCarCondition
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.models.asStringList

/**
 * Fallback price options, used by getConditionList only when the loaded condition offers no usable
 * "priceRate" entries.
 */
private val defaultPriceRateOptions = listOf("不限", "4万以内", "4-6万", "6-9万", "9-20万", "20-31万", "31-42万", "42万以上")
/**
 * Backoff schedule for first-page failures, indexed by retryAttempt. A failure on attempt 0 waits
 * 700 ms, attempt 1 waits 1800 ms and attempt 2 waits 4000 ms. A failure on attempt 3 finds no
 * entry, so one load makes at most four requests.
 */
private val SHOP_CARS_FIRST_LOAD_RETRY_DELAYS_MS = longArrayOf(700, 1800, 4000)
/**
 * Values meaning "no filter". They are dropped from list filters and replaced by each field's own
 * default in single-value filters.
 */
private val neutralShopFilterValues = setOf("不限", "全部")

/**
 * Buckets free text into one of three template types, and the checks run in order. Text containing
 * "摩托" wins before the truck check, text containing "货车" maps to "卡车货车", and blank or any other
 * text maps to "私家车". For example "重型货车" gives "卡车货车".
 */
private fun String.toCarSystemTemplateType(): String {
    val normalized = trim()
    if (normalized.isBlank()) return "私家车"
    if (normalized.contains("摩托")) return "摩托车"
    if ("卡车货车" in normalized || "货车" in normalized) return "卡车货车"
    return "私家车"
}

/**
 * The state lives only as long as this call site stays in the composition, because plain remember
 * keeps it across recompositions and nothing more.
 */
@Composable
fun rememberShopCarsState(): ShopCarsState = remember { ShopCarsState() }

/**
 * Counts as past the threshold once any item but the first is at the top, or the first item has
 * scrolled at least 120 px. Index 0 with offset 119 gives false, and offset 120 gives true.
 */
fun isPastScrollThreshold(state: LazyListState): Boolean {
    return state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 120
}

/**
 * True when the last laid-out item is the final item of the list. An empty list, or one with
 * nothing laid out, gives false.
 */
fun isLastItemVisible(state: LazyListState): Boolean {
    val layoutInfo = state.layoutInfo
    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
    return lastVisibleItem != null && layoutInfo.totalItemsCount > 0 &&
        lastVisibleItem.index >= layoutInfo.totalItemsCount - 1
}

/**
 * Points the service matching the status at this shop before its params are read or written, so
 * both services must be prepared through here and not directly.
 */
private fun prepareProductShelfService(status: String, shopId: Long) {
    if (status == "库存") {
        shopStockCarService.currentShopId = shopId
    } else {
        shopSoldCarService.currentShopId = shopId
    }
}

/**
 * Reads the params the matching service stores for this shop, after setting that service's current
 * shop.
 */
internal fun currentProductShelfParams(status: String, shopId: Long): ShopCarQueryParams {
    prepareProductShelfService(status, shopId)
    return if (status == "库存") {
        shopStockCarService.getParams(shopId)
    } else {
        shopSoldCarService.getParams(shopId)
    }
}

/**
 * While the state is bound to this status and shop, its params hold the latest in-memory edits, so
 * they win. For any other pair, the service's stored params are used.
 */
internal fun currentProductShelfParamsForState(state: ShopCarsState, status: String, shopId: Long): ShopCarQueryParams {
    return if (state.boundStatus == status && state.boundShopId == shopId) {
        state.params
    } else {
        currentProductShelfParams(status, shopId)
    }
}

/**
 * Persists params in the matching service, so a later currentProductShelfParams for the same shop
 * returns them.
 */
private fun updateProductShelfParams(status: String, shopId: Long, params: ShopCarQueryParams) {
    prepareProductShelfService(status, shopId)
    if (status == "库存") {
        shopStockCarService.updateParams(shopId, params)
    } else {
        shopSoldCarService.updateParams(shopId, params)
    }
}

/**
 * Restores the matching service's params for this shop. handleVinSearch calls this before reading
 * params back, so a VIN search starts from whatever the service resets to.
 */
internal fun resetProductShelfParams(status: String, shopId: Long) {
    prepareProductShelfService(status, shopId)
    if (status == "库存") {
        shopStockCarService.resetParams(shopId)
    } else {
        shopSoldCarService.resetParams(shopId)
    }
}

/**
 * Normalizes once and derives the tag list from that same normalized value, which keeps
 * state.params and state.selectedList consistent with each other.
 */
internal fun syncSelectedList(state: ShopCarsState, params: ShopCarQueryParams) {
    val normalizedParams = params.normalizeShopFilterDefaults()
    state.params = normalizedParams
    state.selectedList = normalizedParams.toShopFilterSelectedList()
}

/**
 * Starts no load itself. It records the params, the scroll flag and a fresh millisecond timestamp,
 * and the new pendingReloadSignal value is what marks this as a new request.
 */
private fun enqueueReload(
    state: ShopCarsState,
    params: ShopCarQueryParams,
    shouldScrollToTop: Boolean = true,
) {
    state.pendingReloadParams = params
    state.pendingReloadScrollTop = shouldScrollToTop
    state.pendingReloadSignal = System.currentTimeMillis()
}

/**
 * Creates a one-shot return event for a picker page. The key prefix.eventName identifies the slot,
 * so reopening the same picker unsubscribes the previous listener first. The millisecond suffix
 * makes each registration's event name distinct.
 */
private fun registerReturnCallback(
    prefix: String,
    state: ShopCarsState,
    eventName: String,
    callback: (Any?) -> Unit,
): String {
    val callbackKey = "$prefix.$eventName"
    state.returnCallbackSubscriptions.remove(callbackKey)?.let { (oldEventName, oldListenerId) ->
        EventUtil.off(oldEventName, oldListenerId)
    }
    val returnEventName = "$callbackKey.${System.currentTimeMillis()}"
    // Declared before on() so the lambda can capture it; the lambda reads the id when the event
    // fires, after on() has returned and assigned it.
    var listenerId = ""
    // The listener unsubscribes itself and drops its bookkeeping before running the callback.
    listenerId = EventUtil.on(returnEventName) { payload ->
        EventUtil.off(returnEventName, listenerId)
        state.returnCallbackSubscriptions.remove(callbackKey)
        callback(payload)
    }
    // Remembers the event name and listener id so the next registration under the same key can
    // remove this one.
    state.returnCallbackSubscriptions[callbackKey] = returnEventName to listenerId
    return returnEventName
}

internal fun loadFirstPage(
    state: ShopCarsState,
    shopId: Long,
    scope: CoroutineScope,
    status: String,
    onCount: (Long, Int) -> Unit,
    listState: LazyListState,
    force: Boolean = false,
    paramsOverride: ShopCarQueryParams? = null,
    scrollTopAfterLoad: Boolean = false,
    retryAttempt: Int = 0,
) {
    // Non-forced calls are skipped while a load runs. Searches and retries pass force = true to
    // supersede it.
    if (!force && state.loading) return
    if (shopId <= 0L) return
    // Only a fresh load cancels a pending retry. A retry itself runs inside firstLoadRetryJob, so
    // it must not cancel that job.
    if (retryAttempt == 0) {
        state.firstLoadRetryJob?.cancel()
        state.firstLoadRetryJob = null
    }
    prepareProductShelfService(status, shopId)
    // Retries pass the params of the original attempt, so they repeat the same query even if the
    // service has changed since.
    val params = (paramsOverride ?: currentProductShelfParams(status, shopId)).normalizeShopFilterDefaults()
    state.params = params
    syncSelectedList(state, params)
    // Bumping the version invalidates every earlier first-page or next-page coroutine. For
    // example, version 4 becomes 5, and a late response from version 4 is dropped and leaves the
    // flags alone in its finally block.
    val requestVersion = state.loadRequestVersion + 1
    state.loadRequestVersion = requestVersion
    state.loading = true
    // Reset here because a superseded next-page coroutine will no longer clear loadingMore itself
    // once the version has moved on.
    state.loadingMore = false
    scope.launch {
        try {
            // Reset before the fetch, so loadNextPage continues from page 2 after this load.
            state.pageNum = 1
            val result = withContext(Dispatchers.IO) {
                fetchFirstPage(status, shopId, params)
            }
            // Drop results of superseded requests or of a shop/status that is no longer shown.
            if (requestVersion != state.loadRequestVersion || state.boundShopId != shopId || state.boundStatus != status) {
                return@launch
            }
            // The active store can change independently of this state's binding, and results for
            // another store are discarded.
            if (shopService.getStoreId() != shopId) {
                return@launch
            }
            // On failure the existing cars stay on screen and a delayed retry is scheduled while
            // delays remain. The finally block still clears loading, which is why the retry passes
            // force.
            if (!result.success) {
                val retryDelay = SHOP_CARS_FIRST_LOAD_RETRY_DELAYS_MS.getOrNull(retryAttempt)
                if (retryDelay != null) {
                    state.firstLoadRetryJob?.cancel()
                    state.firstLoadRetryJob = scope.launch {
                        delay(retryDelay)
                        // Rechecked after the delay because the user may have switched shop or
                        // status, or started another load, in the meantime.
                        if (
                            requestVersion == state.loadRequestVersion &&
                            state.boundShopId == shopId &&
                            state.boundStatus == status &&
                            shopService.getStoreId() == shopId
                        ) {
                            loadFirstPage(
                                state = state,
                                shopId = shopId,
                                scope = scope,
                                status = status,
                                onCount = onCount,
                                listState = listState,
                                force = true,
                                paramsOverride = params,
                                scrollTopAfterLoad = scrollTopAfterLoad,
                                retryAttempt = retryAttempt + 1,
                            )
                        }
                    }
                }
                return@launch
            }
            state.firstLoadRetryJob?.cancel()
            state.firstLoadRetryJob = null
            // Set only on success; failed attempts leave it unchanged.
            state.firstPageLoadedSuccessfully = true
            state.cars = result.list
            state.condition = result.condition
            val conditionTotal = result.condition.totals
            // A positive server total is preferred. A total of 0 with 20 cars listed gives 20.
            state.totalCount = if (conditionTotal > 0) conditionTotal else result.list.size
            state.carportCount = result.condition.carport.size
            state.lastPage = result.lastPage
            state.searchText = params.search
            // Synced again after the fetch so the tags match the params that produced the shown
            // list.
            syncSelectedList(state, params)
            onCount(shopId, state.totalCount)
            // The saved position is cleared before scrolling so a later restore cannot jump back,
            // and listTopResetVersion changes to mark the reset.
            if (scrollTopAfterLoad) {
                state.firstVisibleItemIndex = 0
                state.firstVisibleItemScrollOffset = 0
                listState.scrollToItem(0)
                state.listTopResetVersion += 1
            }
        } finally {
            // Only the newest request clears the flags; a superseded one leaves them to the
            // request that replaced it.
            if (requestVersion == state.loadRequestVersion) {
                state.loading = false
                state.loadingMore = false
            }
        }
    }
}

internal fun handleVinSearch(
    state: ShopCarsState,
    status: String,
    shopId: Long,
    scope: CoroutineScope,
    onCount: (Long, Int) -> Unit,
    listState: LazyListState,
    value: Any?,
) {
    // Expects a map carrying "keyword". A blank or missing keyword does nothing.
    val map = value.asMap()
    val keyword = map?.get("keyword").asString().trim()
    if (keyword.isBlank()) return

    // Unlike submitSearch, existing filters are discarded: params come from a reset and carry only
    // the keyword and page 1.
    resetProductShelfParams(status, shopId)
    val next =
        (currentProductShelfParams(status, shopId)).normalizeShopFilterDefaults().copy(
            search = keyword,
            pageIndex = 1,
        )

    state.searchText = keyword
    state.params = next
    state.selectedList = emptyList()
    updateProductShelfParams(status, shopId, next)
    syncSelectedList(state, next)
    // Forced, so it replaces any load in progress, with no scroll-to-top afterwards.
    loadFirstPage(state, shopId, scope, status, onCount, listState, force = true, paramsOverride = next)
}

internal fun loadNextPage(
    state: ShopCarsState,
    shopId: Long,
    scope: CoroutineScope,
    status: String,
    onCount: (Long, Int) -> Unit,
) {
    // Skipped while any load runs, after the last page, or without a valid shop.
    if (state.loading || state.loadingMore || state.lastPage || shopId <= 0L) return
    prepareProductShelfService(status, shopId)
    // The current version is captured without incrementing, so any first-page load started
    // meanwhile makes this result stale.
    val requestVersion = state.loadRequestVersion
    state.loadingMore = true
    scope.launch {
        try {
            // Computed inside the coroutine, and pageNum advances only on success. With pageNum 2
            // this requests page 3, and after a failure the next call asks for page 3 again.
            val next = state.pageNum + 1
            val params = state.params.normalizeShopFilterDefaults().copy(pageIndex = next)
            val result =
                withContext(Dispatchers.IO) {
                    fetchNextPage(status, shopId, next, params)
                }
            if (!state.isBound(status, shopId) || requestVersion != state.loadRequestVersion) return@launch
            if (result.success) {
                state.pageNum = next
                state.params = params
                // Appends without removing duplicates.
                state.cars = state.cars + result.list
                state.condition = result.condition
                // Same rule as the first page: a positive server total, else the number of cars
                // accumulated so far.
                state.totalCount = result.condition.totals.takeIf { it > 0 } ?: state.cars.size
                state.carportCount = result.condition.carport.size
                state.lastPage = result.lastPage
                onCount(shopId, state.totalCount)
            }
        } finally {
            // Only the request still bound to this shop and status may clear the flag.
            if (requestVersion == state.loadRequestVersion && state.boundShopId == shopId && state.boundStatus == status) {
                state.loadingMore = false
            }
        }
    }
}

/**
 * Runs the list call of the service matching the status on the IO dispatcher; callers supply page
 * number and size.
 */
internal suspend fun requestCarsPage(
    status: String,
    shopId: Long,
    pageNum: Int,
    pageSize: Int,
    params: ShopCarQueryParams,
): ShopCarListResult =
    withContext(Dispatchers.IO) {
        if (status == "库存") {
            shopStockCarService.getList(shopId, pageNum, pageSize, params)
        } else {
            shopSoldCarService.getList(shopId, pageNum, pageSize, params)
        }
    }

internal fun openCarDetails(state: ShopCarsState, saleStatus: String, scope: kotlinx.coroutines.CoroutineScope, listState: LazyListState, onNavigate: (String, Map<String, Any>) -> Unit, car: ShopCar) {
    // A non-zero id means a detail navigation is already pending, so repeated taps are ignored
    // until it is cleared.
    if (state.navigationTransitionRequestId != 0L) return
    // The return position is recorded before the wait and again after it, because the list may
    // move during the two frames.
    saveScrollPosition(state, listState)
    state.detailsReturnItemIndex = state.firstVisibleItemIndex
    state.detailsReturnItemOffset = state.firstVisibleItemScrollOffset
    state.hasPendingDetailsReturnPosition = true
    val pressedKey = car.shakeKey(saleStatus)
    // The nanosecond timestamp identifies this tap. A later check compares it with the state's
    // value to detect that another request replaced it or that it was cleared.
    val transitionRequestId = System.nanoTime()
    state.pendingShakeKey = pressedKey
    state.navigationPressedKey = pressedKey
    state.navigationTransitionRequestId = transitionRequestId
    scope.launch {
        try {
            // A null shop makes !! throw, and the generic catch below turns that into the failure
            // toast.
            val shop = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { loadCurrentShop(shopService.getStoreId()) }!!
            // Let two frames pass so the pressed state is drawn before navigating.
            withFrameNanos {}
            withFrameNanos {}
            // Abandons navigation if the pending request was cleared or replaced while waiting for
            // frames.
            if (state.navigationTransitionRequestId != transitionRequestId) return@launch
            saveScrollPosition(state, listState)
            state.detailsReturnItemIndex = state.firstVisibleItemIndex
            state.detailsReturnItemOffset = state.firstVisibleItemScrollOffset
            onNavigate(
                "pages/shop/car/details/details",
                mapOf(
                    "shop" to shop,
                    "bill" to car.toRouteJson(),
                    "saleStatus" to saleStatus,
                    "__routeTransitionRequestId" to transitionRequestId
                )
            )
        } catch (ex: CancellationException) {
            // The pressed state and pending return position are cleared before rethrowing, so
            // cancellation still propagates.
            clearNavigationPress(state, transitionRequestId)
            state.hasPendingDetailsReturnPosition = false
            throw ex
        } catch (_: Exception) {
            // Any other failure clears the same state and shows a toast, leaving the list usable
            // for another tap.
            clearNavigationPress(state, transitionRequestId)
            state.hasPendingDetailsReturnPosition = false
            Uni.showFailToast("获取车辆详情失败")
        }
    }
}

// 返回顶部
@Composable
internal fun ToTopButton(scope: CoroutineScope, state: LazyListState,
               animatedVisibilityScope: AnimatedVisibilityScope) {
    // Draws a 45 dp circular image with no click indication; a tap animates the list back to item
    // 0 in the given scope.
    val painter = painterResource(R.drawable.totop)
    val modifier = Modifier
        .size(45.dp)
        .clip(RoundedCornerShape(45.dp))
    val interactionSource = remember { MutableInteractionSource() }

    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier.clickable(interactionSource = interactionSource, indication = null) {
            scrollToTop(scope,state)
        }
    )
}

private fun scrollToTop(scope:CoroutineScope, state:LazyListState) = scope.launch { state.animateScrollToItem(0) }

// 车辆条目抖动
@Composable
fun ShakeCarItem(trigger: Long, active: Boolean, onShakeEnd: () -> Unit, content: @Composable () -> Unit) {
    // Delegates to ReturnShakeBox, passing trigger, active flag, end callback and content through
    // unchanged.
    ReturnShakeBox(trigger = trigger, active = active, onShakeEnd = onShakeEnd, content = content)
}

/**
 * Shows the active filter tags in a horizontally scrollable strip, with a fixed clear button over
 * its right end. Tapping a tag reports the tag's index in selectedList, and tapping the button
 * clears all tags through the callback.
 */
@Composable
internal fun ShopCarsSelectedFilterBar(
    selectedList: List<ShopFilterSelectedItem>,
    onRemoveSelectedClick: (Int) -> Unit,
    onClearSelectedClick: () -> Unit
) {
    // The original index is kept so removal targets the right entry in selectedList. If entry 0
    // has only blank values and entry 1 is valid, the single visible tag reports index 1.
    val items = selectedList.mapIndexedNotNull { index, item ->
        val values = item.value.map { it.trim() }.filter { it.isNotBlank() }
        if (values.isEmpty()) {
            null
        } else {
            index to item.copy(value = values)
        }
    }
    // If no entry has a non-blank value, nothing is drawn, not even the clear button.
    if (items.isEmpty()) return

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // The 30 dp end padding keeps the last tag from sliding under the clear button drawn on
        // top at the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .padding(end = 30.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEach { (index, item) ->
                ShopCarsSelectedTag(
                    item = item,
                    onClick = { onRemoveSelectedClick(index) }
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
        }

        // This is drawn after the tag row and aligned to the end, so it sits above the tags; its
        // background hides anything scrolled beneath it.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(30.dp)
                .height(30.dp)
                .background(colorResource(R.color.color_F0F0F0))
                .clickable(onClick = onClearSelectedClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(14.dp)
            )
        }
    }
}

@Composable
private fun ShopCarsSelectedTag(
    item: ShopFilterSelectedItem,
    onClick: () -> Unit
) {
    // Each value is drawn as its own single-line text, and a tap anywhere on the tag removes the
    // whole item.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { onClick() }
            .padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        for (filterValue in item.value) {
            // The font size comes from displayService scaling a base of 11.
            val sp = displayService.getFontSize(11f).sp
            Text(
                modifier = Modifier.padding(end = 5.dp),
                text = filterValue,
                color = colorResource(R.color.color_000000),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false,
                fontSize = sp
            )
        }

        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}

internal fun ShopCar.shakeKey(status: String): String {
    // Only "已售" maps to the sold group; every other status maps to stock. Status "已售" with sbId 5
    // and billId 9 gives "minishop_home_item_sold_5_9".
    val group = if (status == "已售") "sold" else "stock"
    return "minishop_home_item_${group}_${sbId}_${billId}"
}

internal fun ShopCar.withLiveReason(shop: Shop?, livingStatus : List<Boolean>,bindKs : Boolean): ShopCar {
    // Both live channels test the shop owner's real-name status. The reason text depends on
    // whether the signed-in user is that owner.
    val ownerRealNameVerified = shop?.owner?.identity == "已实名"
    val currentUserId = shop?.owner?.userId ?: 0
    val reason = if (currentUserId > 0 && currentUserId.toLong() == userService.getUser().userId) {
        "暂未个人实名认证"
    } else {
        "店铺创建人暂未个人实名认证"
    }
    // livingStatus[0] gates the first channel, and a missing index counts as false. When that flag
    // is on and the owner is unverified, canLive is set to false with the reason.
    val livingCar = if (livingStatus.getOrElse(0) { false } && !ownerRealNameVerified) copy(canLive = false, liveReason = reason) else this
    // livingStatus[1] gates the second channel. An unverified owner takes precedence over the
    // Kuaishou binding check, so only one reason is recorded.
    if(livingStatus.getOrElse(1) { false }){
        if(!ownerRealNameVerified){
            return livingCar.copy(canJuLiangLive = false, juLiangLiveReason = reason)
        }
        if(!bindKs){
            return livingCar.copy(canJuLiangLive = false, juLiangLiveReason = "暂未绑定快手账号")
        }
    }
    return livingCar
}

internal fun isBindKsLiveAccount(): Boolean {
    // Reads the stored account list as a JSON array string. A missing or non-string value counts
    // as empty.
    val accountKsListJson = StorageUtil.getInstance().getSync("accountKsListJson", "") as? String ?: ""
    if (accountKsListJson.isBlank()) return false
    // True if any account's status coerces to 1. Parse errors or unexpected entries give false,
    // not an exception.
    return try {
        val accountList = JSONArray(accountKsListJson)
        (0 until accountList.length()).any { index ->
            val obj = accountList.optJSONObject(index)
            asLiveAccountStatus(obj?.opt("status")) == 1
        }
    } catch (_: Throwable) {
        false
    }
}

/**
 * Coerces loosely typed status values to Int. 1, "1" and true all give 1, a non-numeric string
 * gives 0, and 1.9 gives 1.
 */
private fun asLiveAccountStatus(value: Any?): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: 0
        is Boolean -> if (value) 1 else 0
        else -> 0
    }
}

/**
 * Builds the detail page's "bill" argument: the car's identity, prices and config list as a JSON
 * string, with images nested as an object.
 */
internal fun ShopCar.toRouteJson(): String {
    return JSONObject(
        mapOf(
            "sbId" to sbId,
            "carId" to carId,
            "billId" to billId,
            "carSystem" to carSystem,
            "carSystemEn" to carSystemEn,
            "carType" to carType,
            "shopPrice" to shopPrice,
            "hallShopPrice" to hallShopPrice,
            "externalBiddingPrice" to externalBiddingPrice,
            "hallPrice" to hallPrice,
            "configList" to configList.toRouteJsonArray(),
            "carImg" to routeImageJson()
        )
    ).toString()
}

/**
 * Trims, drops blanks and removes duplicates keeping first occurrence. [" A", "A", ""] becomes
 * ["A"].
 */
private fun List<String>.toRouteJsonArray(): JSONArray {
    return JSONArray().apply {
        this@toRouteJsonArray
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .forEach(::put)
    }
}

private fun ShopCar.routeImageJson(): JSONObject {
    // 非图片列表时返回空对象
    val imageList = carImg as? ImageList ?: return JSONObject()
    // The image entries are rebuilt field by field into plain JSON objects so they serialize into
    // the route string.
    return JSONObject().apply {
        put("first", imageList.first)
        put(
            "list",
            JSONArray().apply {
                imageList.list.forEach { image ->
                    put(
                        JSONObject().apply {
                            put("sortIndex", image.sortIndex)
                            put("type", image.type)
                            put("url", image.url)
                            put("remarks", image.remarks)
                        }
                    )
                }
            }
        )
    }
}

internal fun ShopCarQueryParams.toShopFilterSelectedList(): List<ShopFilterSelectedItem> {
  // Tags are built from normalized params in a fixed order. Defaults and neutral values such as
  // sort "最新上架" or price "不限" produce no tag.
  val params = normalizeShopFilterDefaults()
  return buildList {
    addSelected("排序", params.sort, setOf("最新上架"))
    if (params.markets.isNotEmpty()) {
      // Markets are shown as a count, not as names; three selected stores give the single value
      // "已选3家".
      addSelected("市场店铺", "已选${params.markets.size}家")
    }
    // Each brand entry is shown as brand and series joined by a space with blanks skipped. An
    // entry with both blank yields an empty string, which addSelected then drops.
    val brandValues = params.brand.map { item ->
      listOf(item.brand, item.series)
        .map { value -> value.trim() }
        .filter { value -> value.isNotBlank() }
        .joinToString(" ")
    }
    addSelected("车辆品牌", brandValues)
    addSelected("类型", params.cartype)
    addSelected("价格", params.priceRate, setOf("不限"))
    addSelected("全部车辆", params.carport, setOf("全部"))
    addSelected("变速箱", params.gearbox, setOf("全部"))
    addSelected("外观", params.outColor)
    addSelected("内饰", params.innerColor)
    addSelected("车龄", params.carAge, setOf("全部"))
    addSelected("排放标准", params.environmentalStandard)
    addSelected("燃料类型", params.fuel)
    addSelected("公里数", params.vehicleMileage, setOf("不限"))
    addSelected("驱动方式", params.driveMode)
    addSelected("座位数", params.zuowei)
    addSelected("排量", params.displacement, setOf("不限"))
  }
}

private fun MutableList<ShopFilterSelectedItem>.addSelected(
  type: String,
  value: String,
  ignored: Set<String> = emptySet()
) {
  // Wraps a single value so the same trimming and filtering apply.
  addSelected(type, listOf(value), ignored)
}

private fun MutableList<ShopFilterSelectedItem>.addSelected(
  type: String,
  values: List<String>,
  ignored: Set<String> = emptySet()
) {
  // A tag is added only if something survives trimming and removal of blanks, the field's ignored
  // values, the shared neutral values and duplicates.
  val normalizedValues = values
    .map { value -> value.trim() }
    .filter { value ->
      value.isNotBlank() && value !in ignored && value !in neutralShopFilterValues
    }
    .distinct()
  if (normalizedValues.isNotEmpty()) {
    add(ShopFilterSelectedItem(type, normalizedValues))
  }
}

internal fun ShopCarQueryParams.normalizeShopFilterDefaults(): ShopCarQueryParams {
  // Single-value fields fall back to their default when blank or neutral, so gearbox " 不限 "
  // becomes "全部". List fields just lose blank and neutral entries. Brand, markets, search and
  // pageIndex pass through unchanged.
  return copy(
    gearbox = gearbox.normalizeShopFilterValue("全部"),
    outColor = outColor.normalizeShopFilterList(),
    innerColor = innerColor.normalizeShopFilterList(),
    carAge = carAge.normalizeShopFilterValue("全部"),
    environmentalStandard = environmentalStandard.normalizeShopFilterList(),
    fuel = fuel.normalizeShopFilterList(),
    driveMode = driveMode.normalizeShopFilterList(),
    zuowei = zuowei.normalizeShopFilterList(),
    cartype = cartype.normalizeShopFilterList(),
    carport = carport.normalizeShopFilterValue("全部"),
    displacement = displacement.normalizeShopFilterValue("不限"),
    vehicleMileage = vehicleMileage.normalizeShopFilterValue("不限"),
    priceRate = priceRate.normalizeShopFilterValue("不限"),
    sort = sort.trim().takeIf { value -> value.isNotBlank() && value !in neutralShopFilterValues }
      ?: "最新上架"
  )
}

private fun String.normalizeShopFilterValue(defaultValue: String): String {
  // Trims and keeps the text unless it is blank or neutral. " 全部 " with default "不限" gives "不限".
  return trim().takeIf { text -> text.isNotBlank() && text !in neutralShopFilterValues } ?: defaultValue
}

private fun List<String>.normalizeShopFilterList(): List<String> {
  // Trims, drops blanks and neutral values, and removes duplicates in first-seen order.
  return this
    .map { value -> value.trim() }
    .filter { value -> value.isNotBlank() && value !in neutralShopFilterValues }
    .distinct()
}

private fun ShopCarCondition.toRouteMap(): Map<String, Any?> {
  // Flattens the loaded filter condition into a plain map for the filter page's "condition"
  // argument.
  return mapOf(
    "totals" to totals,
    "isLastPage" to isLastPage,
    "brand" to brand,
    "gearbox" to gearbox,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "cartype" to cartype,
    "driveMode" to driveMode,
    "displacement" to displacement,
    "fuel" to fuel,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "environmentalStandard" to environmentalStandard,
    "zuowei" to zuowei,
    "carAge" to carAge,
    "carport" to carport
  )
}

private fun ShopCarQueryParams.toRouteMap(): Map<String, Any?> {
  // Flattens the params into the filter page's "param" argument, nesting brand selections as maps.
  return mapOf(
    "pageIndex" to pageIndex,
    "search" to search,
    "brand" to brand.map { selection -> selection.toRouteMap() },
    "gearbox" to gearbox,
    "outColor" to outColor,
    "innerColor" to innerColor,
    "markets" to markets,
    "carAge" to carAge,
    "environmentalStandard" to environmentalStandard,
    "fuel" to fuel,
    "driveMode" to driveMode,
    "zuowei" to zuowei,
    "cartype" to cartype,
    "carport" to carport,
    "displacement" to displacement,
    "vehicleMileage" to vehicleMileage,
    "priceRate" to priceRate,
    "sort" to sort
  )
}

private fun ShopCarBrandSelection.toRouteMap(): Map<String, Any?> {
  // Serializes one brand selection with its brand, series and id fields for the route map.
  return mapOf(
    "brand" to brand,
    "carBrandId" to carBrandId,
    "series" to series,
    "carSeriesId" to carSeriesId
  )
}

private fun Any?.toShopFilterParams(base: ShopCarQueryParams): ShopCarQueryParams {
  // A payload that is not a map returns base as is, without normalization.
  val data = asMap() ?: return base
  val params = data.unwrapShopFilterPayload()
  // Keys absent from the payload keep the base value. List keys that are present replace the base
  // list, and text keys go through filterTextOrBase.
  return base.copy(
    brand = params["brand"]?.let { value -> toShopBrandSelections(value) } ?: base.brand,
    cartype = params["cartype"]?.let { value -> value.asStringList() } ?: base.cartype,
    priceRate = params.filterTextOrBase("priceRate", base.priceRate, "不限"),
    gearbox = params.filterTextOrBase("gearbox", base.gearbox, "全部"),
    outColor = params["outColor"]?.let { value -> value.asStringList() } ?: base.outColor,
    innerColor = params["innerColor"]?.let { value -> value.asStringList() } ?: base.innerColor,
    carAge = params.filterTextOrBase("carAge", base.carAge, "全部"),
    environmentalStandard = params["environmentalStandard"]?.let { value -> value.asStringList() }
      ?: base.environmentalStandard,
    fuel = params["fuel"]?.let { value -> value.asStringList() } ?: base.fuel,
    driveMode = params["driveMode"]?.let { value -> value.asStringList() } ?: base.driveMode,
    zuowei = params["zuowei"]?.let { value -> value.asStringList() } ?: base.zuowei,
    vehicleMileage = params.filterTextOrBase("vehicleMileage", base.vehicleMileage, "不限"),
    displacement = params.filterTextOrBase("displacement", base.displacement, "不限"),
    carport = params.filterTextOrBase("carport", base.carport, "全部"),
    sort = params.filterTextOrBase("sort", base.sort, "最新上架", setOf("最新上架")),
    markets = params["markets"]?.let { value -> toMarketIds(value) } ?: base.markets
  ).normalizeShopFilterDefaults()
}

private fun Map<String, Any?>.filterTextOrBase(
  key: String,
  base: String,
  defaultValue: String,
  neutralValues: Set<String> = neutralShopFilterValues
): String {
  // An absent key keeps the base value, while a present key is trimmed and falls back to the
  // default when blank or neutral. So a payload can reset a field only by sending the key.
  if (!containsKey(key)) {
    return base
  }
  return this[key].asString()
    .trim()
    .takeIf { value -> value.isNotBlank() && value !in neutralValues }
    ?: defaultValue
}

// Filter payloads may arrive wrapped under "params", "data" or "param".
private fun Map<String, Any?>.unwrapShopFilterPayload(): Map<String, Any?> {
  // If the top level already carries any filter key, it is used as it is.
  if (isShopFilterPayload(this)) {
    return this
  }
  // Otherwise the first non-null nested map under "params", "data" or "param", in that order, is
  // returned, whether or not it contains filter keys.
  listOf(
    this["params"].asMap(),
    this["data"].asMap(),
    this["param"].asMap()
  ).forEach { nested ->
    nested?.takeIf { isShopFilterPayload(it) }?.let { return it }
    nested?.let { return it }
  }
  return this
}

private fun isShopFilterPayload(payload: Map<String, Any?>): Boolean {
    // Only filter fields are checked; "search" and "pageIndex" alone do not make a map count as a
    // payload.
    return payload.containsKey("brand") ||
        payload.containsKey("cartype") ||
        payload.containsKey("priceRate") ||
        payload.containsKey("gearbox") ||
        payload.containsKey("outColor") ||
        payload.containsKey("innerColor") ||
        payload.containsKey("carAge") ||
        payload.containsKey("environmentalStandard") ||
        payload.containsKey("fuel") ||
        payload.containsKey("driveMode") ||
        payload.containsKey("zuowei") ||
        payload.containsKey("vehicleMileage") ||
        payload.containsKey("displacement") ||
        payload.containsKey("carport") ||
        payload.containsKey("sort") ||
        payload.containsKey("markets")
}

private fun toShopBrandSelections(value: Any?): List<ShopCarBrandSelection> {
    // Lists and JSON arrays become one selection per element, dropping elements with both brand
    // and series blank.
    if (value is List<*>) {
        return value.mapNotNull { toShopBrandSelection(it).takeIf { item -> item.brand.isNotBlank() || item.series.isNotBlank() } }
    }
    if (value is JSONArray) {
        return (0 until value.length()).mapNotNull {
            toShopBrandSelection(value.opt(it)).takeIf { item -> item.brand.isNotBlank() || item.series.isNotBlank() }
        }
    }
    val map = asMap(value)
    // A single value becomes one selection: a map gives its named fields, and a plain string
    // becomes the brand.
    val selection = toShopBrandSelection(value)
    if (selection.brand.isBlank() && selection.series.isBlank()) {
        // Without a brand or series of its own, try the nested "brand" entry instead
        map?.get("brand")?.takeIf { it !== value }?.let { return toShopBrandSelections(it) }
        return emptyList()
    }
    return listOf(selection)
}

private fun toShopBrandSelection(value: Any?): ShopCarBrandSelection {
    // Each field tries its primary key first and then the alternates. A primary key holding an
    // empty string still wins, so {"brand": "", "brandName": "X"} gives brand "".
    val map = asMap(value) ?: return ShopCarBrandSelection(brand = asString(value))
    return ShopCarBrandSelection(
        brand = asString(map["brand"], asString(map["brandName"])),
        carBrandId = asString(map["carBrandId"], asString(map["pinpaiId"])),
        series = asString(map["series"], asString(map["seriesName"], asString(map["chexi"]))),
        carSeriesId = asString(map["carSeriesId"], asString(map["chexiId"]))
    )
}

private fun toMarketIds(value: Any?): List<Long> {
    // Ids of zero or below are dropped, so unparseable entries vanish from the list.
    if (value is List<*>) {
        return value.mapNotNull { toMarketId(it).takeIf { id -> id > 0L } }
    }
    if (value is JSONArray) {
        return (0 until value.length()).mapNotNull { toMarketId(value.opt(it)).takeIf { id -> id > 0L } }
    }
    // A bare value is accepted only as a map with a nested "markets" entry. A plain string such as
    // "12" fails to parse as a JSON object and yields an empty list.
    val map = asMap(value)
    map?.get("markets")?.takeIf { it !== value }?.let { return toMarketIds(it) }
    return emptyList()
}

private fun toMarketId(value: Any?): Long {
    // Numbers and numeric strings convert directly. Maps use "storeId" and fall back to "id" when
    // "storeId" is missing or null, and anything else gives 0.
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> {
            val map = asMap(value) ?: return 0L
            asLong(map["storeId"], asLong(map["id"], 0L))
        }
    }
}

private fun withAllOption(options: List<String>): List<String> {
    // Puts "全部" first unless the options already contain it, in which case its position is kept.
    // Blanks and duplicates are dropped: ["A", ""] gives ["全部", "A"].
    return buildList {
        if ("全部" !in options) {
            add("全部")
        }
        options.forEach { if (it.isNotBlank() && it !in this) add(it) }
    }
}

private fun reloadWithParams(
    state: ShopCarsState,
    status: String,
    shopId: Long,
    params: ShopCarQueryParams,
    scrollTop: Boolean = true,
) {
    val normalizedParams = params.normalizeShopFilterDefaults()
    // With scrollTop true, which is the default and what removeSelected uses, the search text is
    // cleared along with resetting to page 1.
    val finalParams = if (scrollTop) {
        normalizedParams.copy(pageIndex = 1, search = "")
    } else {
        normalizedParams.copy(pageIndex = 1)
    }
    state.searchText = finalParams.search
    // Persisted in the service and tags synced before queuing, so the pending reload and the
    // visible tags see the same params.
    updateProductShelfParams(status, shopId, finalParams)
    syncSelectedList(state, finalParams)
    enqueueReload(state, finalParams, shouldScrollToTop = true)
}

internal fun removeSelected(state: ShopCarsState, status: String, shopId: Long, index: Int) {
    // Indexes into selectedList, rebuilt from params if empty, so the index must come from that
    // same list as ShopCarsSelectedFilterBar reports it.
    val list = state.selectedList.ifEmpty { state.params.toShopFilterSelectedList() }
    if (index !in list.indices) return

    var next = state.params

    // Each tag type resets its field to the default or an empty list; removing "价格" sets priceRate
    // back to "不限". An unknown type changes nothing, but the reload below still happens.
    when (list[index].type) {
        "全部车辆" -> next = next.copy(carport = "全部")
        "车辆品牌" -> next = next.copy(brand = emptyList())
        "价格" -> next = next.copy(priceRate = "不限")
        "车龄" -> next = next.copy(carAge = "全部")
        "公里数" -> next = next.copy(vehicleMileage = "不限")
        "市场店铺" -> next = next.copy(markets = emptyList())
        "驱动方式" -> next = next.copy(driveMode = emptyList())
        "变速箱" -> next = next.copy(gearbox = "全部")
        "排量" -> next = next.copy(displacement = "不限")
        "排放标准" -> next = next.copy(environmentalStandard = emptyList())
        "排序" -> next = next.copy(sort = "最新上架")
        "燃料类型" -> next = next.copy(fuel = emptyList())
        "类型" -> next = next.copy(cartype = emptyList())
        "座位数" -> next = next.copy(zuowei = emptyList())
        "外观" -> next = next.copy(outColor = emptyList())
        "内饰" -> next = next.copy(innerColor = emptyList())
    }

    reloadWithParams(state, status, shopId, next)
}

internal fun submitSearch(
    state: ShopCarsState,
    status: String,
    shopId: Long,
    scope: CoroutineScope,
    onCount: (Long, Int) -> Unit,
    listState: LazyListState,
    text: String,
) {
    // Trimmed text replaces only the search field, so filters stay as they are. Blank text clears
    // the search.
    val nextKeyword = text.trim()
    state.searchText = nextKeyword
    val next = state.params.copy(search = nextKeyword, pageIndex = 1)
    updateProductShelfParams(status, shopId, next)
    syncSelectedList(state, next)
    // Positional arguments mean force = true, override = next, and scroll to top after a
    // successful load.
    loadFirstPage(state, shopId, scope, status, onCount, listState, true, next, true)
}

private fun getConditionList(state: ShopCarsState, key: String): List<String> =
    when (key) {
        "priceRate" -> state.condition.priceRate
        "carAge" -> state.condition.carAge
        "driveMode" -> state.condition.driveMode
        "environmentalStandard" -> state.condition.environmentalStandard
        "zuowei" -> state.condition.zuowei
        "gearbox" -> state.condition.gearbox
        "fuel" -> state.condition.fuel
        "outColor" -> state.condition.outColor
        "vehicleMileage" -> state.condition.vehicleMileage
        "carport" -> state.condition.carport
        "cartype" -> state.condition.cartype
        "innerColor" -> state.condition.innerColor
        "displacement" -> state.condition.displacement
        else -> emptyList()
    }
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .let { options -> if (key == "priceRate" && options.isEmpty()) defaultPriceRateOptions else options }

private fun getCarType(state: ShopCarsState): String =
    state.params.cartype.firstOrNull { it.isNotBlank() }?.toCarSystemTemplateType()
        ?: state.cars.takeIf { it.isNotEmpty() }
            ?.groupingBy { it.carType.toCarSystemTemplateType() }
            ?.eachCount()
            ?.maxByOrNull { it.value }
            ?.key
        ?: "私家车"

// Reloads from the first page with the given params.
private fun applyFilterAndReload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, params: ShopCarQueryParams) {
    // The value named transitionRequestId is passed in the shop id position of reloadWithParams,
    // so it keys the stored params and the queued reload.
    reloadWithParams(state, saleStatus, transitionRequestId, params.copy(pageIndex = 1))
}

private fun onFilterPayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    // Merges the filter page payload over the current params, keeping any field the payload does
    // not mention.
    applyFilterAndReload(state, saleStatus, transitionRequestId, payload.toShopFilterParams(currentProductShelfParamsForState(state, saleStatus, transitionRequestId)))
}

private fun onBrandPayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    // The payload replaces the whole brand list; a payload with no usable brand clears it.
    applyFilterAndReload(
        state,
        saleStatus,
        transitionRequestId,
        currentProductShelfParamsForState(state, saleStatus, transitionRequestId).copy(brand = toShopBrandSelections(payload))
    )
}

private fun onMarketPayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    // The payload replaces the market list; ids that are not positive are dropped during
    // conversion.
    applyFilterAndReload(
        state,
        saleStatus,
        transitionRequestId,
        currentProductShelfParamsForState(state, saleStatus, transitionRequestId).copy(markets = toMarketIds(payload))
    )
}

private fun onSortPayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    // A blank payload resets sorting to "最新上架".
    val next = (payload.asString().trim().ifBlank { "最新上架" })
    applyFilterAndReload(state, saleStatus, transitionRequestId, currentProductShelfParamsForState(state, saleStatus, transitionRequestId).copy(sort = next))
}

private fun onPricePayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    // A blank payload resets the price filter to "不限".
    val next = payload.asString().trim().ifBlank { "不限" }
    applyFilterAndReload(state, saleStatus, transitionRequestId, currentProductShelfParamsForState(state, saleStatus, transitionRequestId).copy(priceRate = next))
}

private fun onCarportPayload(state: ShopCarsState, saleStatus: String, transitionRequestId: Long, payload: Any?) {
    // A blank payload resets the carport filter to "全部".
    val next = payload.asString().trim().ifBlank { "全部" }
    applyFilterAndReload(state, saleStatus, transitionRequestId, currentProductShelfParamsForState(state, saleStatus, transitionRequestId).copy(carport = next))
}

internal fun openFilterPage(
    onNavigate: (String, Map<String, Any>) -> Unit,
    state: ShopCarsState,
    saleStatus: String,
    transitionRequestId: Long,
    returnKey: String,
    focus: String = ""
) {
    val params = currentProductShelfParamsForState(state, saleStatus, transitionRequestId)
    // The callback is registered before navigating, so the returned event key can be handed to the
    // filter page.
    val eventKey = registerReturnCallback(returnKey, state, "filter") { payload ->
        onFilterPayload(state, saleStatus, transitionRequestId, payload)
    }
    onNavigate(
        "pages/book/common/filter/filter",
        buildMap {
            put("event", eventKey)
            put("type", "店铺")
            put("condition", state.condition.toRouteMap())
            put("param", params.toRouteMap())
            put("saleStatus", saleStatus)
            put("carType", getCarType(state))
            // "focus" is sent only when non-blank; openPricePicker uses it to open the filter page
            // on the price section.
            if (focus.isNotBlank()) put("focus", focus)
        }
    )
}

// Functions that open the brand, shop, sort, price and carport pickers.

internal fun openBrandPicker(
    status: String,
    shopId: Long,
    state: ShopCarsState,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit,
    eventKeyBase: String
) {
    // The loading flag blocks repeated taps while the brand scope is fetched, and no valid shop
    // means no fetch.
    if (state.brandPickerLoading || shopId <= 0L) return
    // The brand scope is fetched for the current page, with at least page 1 before anything has
    // loaded.
    val page = state.pageNum.coerceAtLeast(1)
    val params = currentProductShelfParamsForState(state, status, shopId).copy(pageIndex = page)
    state.brandPickerLoading = true
    Uni.showLoading("加载中...")
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) { fetchBrandScope(shopId, status, params, page) }
            // If the state was rebound meanwhile, no page opens. The finally block still clears
            // the flag and hides the loading dialog.
            if (!state.isBound(status, shopId)) return@launch
            result.onSuccess { data ->
                val eventKey = registerReturnCallback(eventKeyBase, state, "brand") { payload ->
                    onBrandPayload(state, status, shopId, payload)
                }
                onNavigate(
                    "pages/common/carsystem/carsystem",
                    mapOf(
                        "level" to 2,
                        "event" to eventKey,
                        "carType" to getCarType(state),
                        "pinpaiList" to data.pinpaiList.toList(),
                        "chexiList" to data.chexiList.toList(),
                        "chexingList" to data.chexingList.toList()
                    )
                )
            }.onFailure {
                Uni.showFailToast("获取车型数据失败，请重试")
            }
        } finally {
            state.brandPickerLoading = false
            Uni.hideLoading()
        }
    }
}

internal fun openShopPicker(
    status: String,
    shopId: Long,
    shop: Shop?,
    state: ShopCarsState,
    eventKeyBase: String,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    // The picker gets the shop's own store id when a shop is given. The params and callback stay
    // keyed by shopId.
    val currentShopId = shop?.storeId?.toLong() ?: shopId
    if (currentShopId <= 0L) return
    val params = currentProductShelfParamsForState(state, status, shopId)
    val eventKey = registerReturnCallback(eventKeyBase, state, "markets") { payload ->
        onMarketPayload(state, status, shopId, payload)
    }
    onNavigate(
        "pages/book/common/markets/markets",
        mapOf(
            "event" to eventKey,
            "shopId" to currentShopId,
            "markets" to params.markets.map { storeId ->
                mapOf("storeId" to storeId, "storeName" to "")
            }
        )
    )
}

internal fun openSortPicker(
    status: String,
    shopId: Long,
    shop: Shop?,
    state: ShopCarsState,
    eventKeyBase: String,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    // Custom sorting is allowed only on the "库存" status and only for the two listed store roles.
    val canSort = status == "库存" && (shop?.storeRole == "管理员" || shop?.storeRole == "管理者")
    val params = currentProductShelfParamsForState(state, status, shopId)
    val eventKey = registerReturnCallback(eventKeyBase, state, "sort") { payload ->
        onSortPayload(state, status, shopId, payload)
    }
    onNavigate(
        "pages/common/sort/sort",
        mapOf(
            "event" to eventKey,
            "cur" to params.sort,
            "setSort" to canSort
        )
    )
}

internal fun openPricePicker(
    status: String,
    shopId: Long,
    state: ShopCarsState,
    eventKeyBase: String,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    // Options come from the loaded condition, or the default price list when the condition has
    // none.
    val options = getConditionList(state, "priceRate")
    if (options.isEmpty()) {
        openFilterPage(onNavigate, state, status, shopId, eventKeyBase, "价格")
        return
    }
    val params = currentProductShelfParamsForState(state, status, shopId)
    val eventKey = registerReturnCallback(eventKeyBase, state, "price") { payload ->
        onPricePayload(state, status, shopId, payload)
    }
    onNavigate(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "选择价格",
            "list" to options,
            "value" to params.priceRate,
            "event" to eventKey
        )
    )
}

internal fun openCarportPicker(
    status: String,
    shopId: Long,
    state: ShopCarsState,
    eventKeyBase: String,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    // The list is led by "全部" unless the condition already has it, so the current carport value
    // can be reset from the picker.
    val options = withAllOption(getConditionList(state, "carport"))
    if (options.isEmpty()) return
    val params = currentProductShelfParamsForState(state, status, shopId)
    val eventKey = registerReturnCallback(eventKeyBase, state, "carport") { payload ->
        onCarportPayload(state, status, shopId, payload)
    }
    onNavigate(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "选择车辆",
            "list" to options,
            "value" to params.carport,
            "event" to eventKey
        )
    )
}

internal fun asMap(value: Any?): Map<String, Any?>? {
    // Null and JSONObject.NULL give null, and Map keys are stringified. A string is parsed as a
    // JSON object, with blank or invalid text giving null, and other types give null.
    return when (value) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> {
            buildMap {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Values are copied as they are, so nested JSONObject, JSONArray and
                    // JSONObject.NULL values stay unconverted.
                    put(key, value.get(key))
                }
            }
        }
        is String -> {
            if (value.isBlank()) {
                null
            } else {
                try {
                    asMap(JSONObject(value))
                } catch (_: Exception) {
                    null
                }
            }
        }
        else -> null
    }
}

internal fun asString(value: Any?, defaultValue: String = ""): String {
    // Numbers and booleans become their text, so 12.0 gives "12.0". An empty string is returned as
    // it is, not replaced by the default.
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

internal fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    // Decimal strings such as "12.5" fail toLongOrNull and give the default, while the number 12.9
    // truncates to 12. true gives 1.
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asStringList(value: Any?): List<String> {
    // Accepts JSON arrays, collections, arrays and strings, trimming items and dropping blanks.
    return when (value) {
        null, JSONObject.NULL -> emptyList()
        is JSONArray -> (0 until value.length()).mapNotNull { asString(value.opt(it)).trim().takeIf(String::isNotBlank) }
        is Collection<*> -> value.mapNotNull { asString(it).trim().takeIf(String::isNotBlank) }
        is Array<*> -> value.mapNotNull { asString(it).trim().takeIf(String::isNotBlank) }
        is String -> {
            val raw = value.trim()
            if (raw.isBlank()) {
                emptyList()
            } else if (raw.startsWith("[")) {
                runCatching {
                    val array = JSONArray(raw)
                    (0 until array.length()).mapNotNull { asString(array.opt(it)).trim().takeIf(String::isNotBlank) }
                }.getOrElse { listOf(raw) }
            } else if (raw.contains(",")) {
                raw.split(",").map { it.trim() }.filter { it.isNotBlank() }
            } else {
                listOf(raw)
            }
        }
        else -> emptyList()
    }
}
