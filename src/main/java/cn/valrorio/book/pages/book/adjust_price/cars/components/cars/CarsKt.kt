package cn.valrorio.book.pages.book.adjust_price.cars.components.cars

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import kotlinx.coroutines.delay
import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import kotlinx.collections.immutable.ImmutableSet

// 请求车辆列表，失败时最多尝试 3 次，每次间隔 400ms。
private suspend fun requestWithRetry(
    paramsState: MutableState<CarsCarParams>,
    lastRequestIdState: MutableState<Int>,
    keyword: String,
    withExtraFilters: Boolean,
    extraFilters: List<Any>,
    shopState: MutableState<Shop>,
    rowsState: MutableState<List<ShopCar>>,
    selectedListState: MutableState<List<CarsSelectedFilterItem>>,
    conditionState: MutableState<CarsCarCondition>,
    selectedIdsState: MutableState<List<Int>>,
    loadType: CarsLoadType,
    isSearch: Boolean,
    params: CarsCarParams = paramsState.value,
    requestId: Int = lastRequestIdState.value,
): Boolean {
    val requestParams = params.normalizeCarsFilterDefaults()
    repeat(3) { attemptIndex ->
        val shop = shopState.value
        val filters = if (withExtraFilters) extraFilters else emptyList()
        val rowCount = rowsState.value.size
        // 回包只在本次请求仍为最新一次时才写回列表状态。
        val result = if (isSearch) {
            searchCars(loadType, shop, keyword, requestParams, filters, rowCount) { nextParam, data ->
                if (requestId == lastRequestIdState.value) {
                    // Only pageIndex comes from the response; the other fields keep the normalized
                    // request values.
                    syncSelectedList(paramsState, selectedListState, requestParams.copy(pageIndex = nextParam.pageIndex))
                    val updated = updateCars(loadType, data, rowsState.value, conditionState.value, selectedIdsState.value)
                    rowsState.value = updated.rows
                    conditionState.value = updated.condition
                }
            }
        } else {
            getCars(loadType, shop, keyword, requestParams, filters, rowCount) { nextParam, data ->
                if (requestId == lastRequestIdState.value) {
                    syncSelectedList(paramsState, selectedListState, requestParams.copy(pageIndex = nextParam.pageIndex))
                    val updated = updateCars(loadType, data, rowsState.value, conditionState.value, selectedIdsState.value)
                    rowsState.value = updated.rows
                    conditionState.value = updated.condition
                }
            }
        }
        if (result) {
            return true
        }
        // Pauses only between attempts, so a full failure waits at most 800ms in total.
        if (attemptIndex < 2) {
            delay(400)
        }
    }
    return false
}

private val logger = Logger("AdjustPriceCars")

// Reloads the car list. Each call bumps the request version; only the latest request
// clears the loading state when it finishes.
private suspend fun reload(
    listState: LazyListState,
    param: MutableState<CarsCarParams>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    requestVersion: MutableState<Int>,
    storeId: Long,
    shop: MutableState<Shop?>,
    billList: MutableState<List<ShopCar>>,
    currentStatus: String?,
    filterByIds: Boolean,
    ids: List<Any>,
    selectedList: MutableState<List<CarsSelectedFilterItem>>,
    condition: MutableState<CarsCarCondition?>,
    selectedIds: MutableState<List<Int>>,
    scrollToTop: Boolean = true,
    hasSearch: Boolean = getParam(param).search.trim().isNotEmpty(),
    params: CarsCarParams? = null
) {
    // Skips while any load, refresh or load-more is running. A call with explicit params always
    // goes through, so a filter change is never dropped.
    if ((getLoading(isLoading) || getRefreshing(isRefreshing) || getLoadingMore(isLoadingMore)) && params == null) return
    val normalizedParams = normalizeCarsFilterDefaults(params ?: getParam(param))
    // The version is bumped before any suspension. A newer call made meanwhile takes a higher
    // number and supersedes this one.
    setRequestVersion(requestVersion, getRequestVersion(requestVersion) + 1)
    val version = getRequestVersion(requestVersion)
    try {
        val ready = ensureShopReady(storeId, shop)
        // If the shop isn't ready, no request is made. The finally block still clears loading if
        // this is the latest version.
        if (!ready) return
        setLoading(isLoading, true)
        setRefreshing(isRefreshing, false)
        setLoadingMore(isLoadingMore, false)
        // An empty list has nothing to scroll back from, so the overlay and scroll are skipped.
        if (scrollToTop && getBillList(billList).isNotEmpty()) {
            Uni.showLoading("加载中")
            listState.animateScrollToItem(0)
        }
        requestWithRetry(
            param = param,
            requestVersion = requestVersion,
            currentStatus = currentStatus,
            filterByIds = filterByIds,
            ids = ids,
            shop = shop,
            billList = billList,
            selectedList = selectedList,
            condition = condition,
            selectedIds = selectedIds,
            loadType = CarsLoadType.Reload,
            hasSearch = hasSearch,
            params = normalizedParams,
            version = version
        )
    } catch (e: Throwable) {
        // Errors are logged and swallowed, so the caller's coroutine keeps running.
        logger.error("[AdjustPriceCars] reload error", e.message ?: "")
    } finally {
        // Only the latest request hides the loader and clears isLoading. A superseded one leaves
        // both to the newer request.
        if (version == getRequestVersion(requestVersion)) {
            Uni.hideLoading()
            setLoading(isLoading, false)
        }
    }
}

private fun reloadWithParams(
    scope: CoroutineScope,
    searchState: MutableState<String>,
    paramState: MutableState<CarsCarParams>,
    selectedListState: MutableState<List<CarsSelectedFilterItem>>,
    listState: LazyListState,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    requestVersion: MutableState<Int>,
    storeId: Long,
    shop: MutableState<Shop?>,
    billList: MutableState<List<ShopCar>>,
    currentStatus: String?,
    filterByIds: Boolean,
    ids: List<Any>,
    condition: MutableState<CarsCarCondition?>,
    selectedIds: MutableState<List<Int>>,
    params: CarsCarParams,
    resetSearch: Boolean = true
) {
    val normalizedParams = normalizeCarsFilterDefaults(params)
    // A filter change always restarts at page 1. With resetSearch the search text is dropped too.
    val referenceParams = if (resetSearch) {
        normalizedParams.copy(page = 1, search = "")
    } else {
        normalizedParams.copy(page = 1)
    }
    if (resetSearch) setSearch(searchState, "")
    // Selected filters are synced before the launch, so they update at once rather than after the
    // request.
    syncSelectedList(paramState, selectedListState, referenceParams)
    scope.launch {
        reload(
            listState = listState,
            param = paramState,
            isLoading = isLoading,
            isRefreshing = isRefreshing,
            isLoadingMore = loadingMore,
            requestVersion = requestVersion,
            storeId = storeId,
            shop = shop,
            billList = billList,
            currentStatus = currentStatus,
            filterByIds = filterByIds,
            ids = ids,
            selectedList = selectedListState,
            condition = condition,
            selectedIds = selectedIds,
            scrollToTop = true,
            hasSearch = referenceParams.search.trim().isNotEmpty(),
            params = referenceParams
        )
    }
}

// Content of the refresher: the lazy list of cars with its empty, loading and
// bottom-spacer rows, plus the button that scrolls the list back to the top.
@Composable
private fun BoxScope.refresherContent(
  listState: LazyListState,
  carsState: MutableState<List<ShopCar>>,
  emptyState: MutableState<Boolean>,
  companyName: String,
  isEditing: Boolean,
  isSelectable: Boolean,
  showEditMaskState: MutableState<Boolean>,
  showEditMaskValue: State<Boolean>,
  scope: CoroutineScope,
  version: Long,
  selectedIdsState: MutableState<ImmutableSet<String>>,
  screenWidthState: State<Int>,
  conditionState: MutableState<CarsCarCondition>,
  bottomPadding: Float,
  showToTopState: MutableState<Boolean>
) {
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // The content lambda is remembered with the state holders as keys rather than their
        // values. It is rebuilt only when a holder or plain argument changes, and the values are
        // read inside it.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            state = listState,
            content = remember(
                carsState, emptyState, companyName, isEditing, isSelectable, showEditMaskState,
                showEditMaskValue, scope, version, selectedIdsState, screenWidthState, conditionState,
                bottomPadding
            ) {
                {
                    val carsList = readCars(carsState)
                    // An empty list shows only the empty view; the loading/footer row appears only
                    // when there is at least one car.
                    if (carsList.isEmpty()) {
                        item("empty") {
                            EmptyCarsView(readEmptyFlag(emptyState))
                        }
                    } else {
                        // Each key carries the index and click, so it stays unique even when sbId
                        // and billId repeat. A change in click or position gives a new key, and
                        // the row is recreated rather than reused. For example, sbId "a", billId
                        // "b" at index 2 gives "a_b_<click>_2". These keys always contain three
                        // underscores, so they never clash with the fixed keys "empty",
                        // "loading-text" and "bottom-safe".
                        itemsIndexed(carsList, key = { index, item ->
                            "${item.sbId}_${item.billId}_${item.click}_$index"
                        }) { index, car ->
                            CarItem(
                                carInfo = car,
                                index = index,
                                isEditing = isEditing,
                                isSelectable = isSelectable,
                                companyName = companyName,
                                showEditMaskState = showEditMaskState,
                                showEditMaskValue = showEditMaskValue,
                                scope = scope,
                                version = version,
                                carsState = carsState,
                                selectedIdsState = selectedIdsState,
                                screenWidthState = screenWidthState
                            )
                        }
                        item("loading-text") {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(40.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The footer shows "no more" once the condition marks the last
                                // page, and the fetching text otherwise.
                                Text(
                                    text = if (readCondition(conditionState).isLastPage) "-- 没有更多了 --" else "正在拼命拉取...",
                                    color = colorResource(id = R.color.color_C4C4C4),
                                    fontSize = getDisplayService().getFontSize(13F).sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    // This spacer is added in both branches so the last row clears the bottom
                    // inset. For example, a bottomPadding of 34 gives 54dp.
                    item("bottom-safe") {
                        Spacer(modifier = Modifier.height((bottomPadding + 20f).dp))
                    }
                }
            }
        )
        if (readShowToTop(showToTopState)) {
            // The button sits 40dp above the spacer's height. For example, a bottomPadding of 34
            // places it 94dp from the bottom.
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 10.dp, bottom = (bottomPadding + 60f).dp)
                    .size(45.dp)
                    .clip(CircleShape)
                    .clickable(onClick = remember(scope, listState) {
                        {
                            // animateScrollToItem suspends, so it runs in the given scope instead
                            // of the click handler.
                            scope.launch {
                                listState.animateScrollToItem(0)
                            }
                        }
                    })
            )
        }
    }
}
