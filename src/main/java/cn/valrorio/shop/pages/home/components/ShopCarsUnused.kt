/*
 * Shows a shop's cars for one status (for example "库存"), with a top bar of pickers and search, a
 * bar of selected conditions, and a lazy list that ends in a tap-to-load footer. Every handler
 * works on the same ShopCarsState, and ShopCars remembers one coroutine scope and one
 * LazyListState for all of them. Search, clear and paging go through submitSearch, loadFirstPage
 * and loadNextPage. Each of these receives the state, status, store id and the page callback.
 * Clearing always resets the stored params before it reloads page one with reset and syncSelection
 * set.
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
 * Drops every filter, the search text and the selected tags, then reloads the first page. The top
 * bar and the selected-conditions bar both call this, so both clear in the same way.
 */
private fun clearSelected(
    state: ShopCarsState,
    status: String,
    shopId: Long,
    scope: CoroutineScope,
    onCount: (Long, Int) -> Unit,
    listState: LazyListState,
) {
    // resetParams runs first, before the fresh params object is put into state, so it is given
    // only the status and shop id.
    resetParams(status, shopId)
    // The same new instance is stored in state and passed to loadFirstPage, so the reload uses
    // exactly the params the state now holds.
    val next = ShopCarQueryParams()
    state.params = next
    // Search text and selected tags are emptied together with the params so no leftover keyword or
    // tag is shown after the reload.
    state.searchText = ""
    state.selectedList = emptyList()
    loadFirstPage(state, shopId, scope, status, onCount, listState, reset = true, params = next, syncSelection = true)
}

/**
 * Only records the typed text; nothing is loaded until the search is submitted.
 */
private fun ShopCarsState.onSearchTextChanged(text: String) {
    searchText = text
}

/**
 * Submits the given text as the keyword on this state; unlike onSearchTextChanged, this starts a
 * load.
 */
private fun ShopCarsState.onSearchSubmitted(
    status: String,
    shopId: Long,
    scope: CoroutineScope,
    onSearchCurrentChange: (Long, Int) -> Unit,
    listState: LazyListState,
    text: String
) {
    submitSearch(this, status, shopId, scope, onSearchCurrentChange, listState, text)
}

/**
 * The state is owned by the caller. onPageLoaded is passed to every load as its (Long, Int)
 * callback, and the selection flags and ids are handed unchanged to each car row.
 */
@Composable
fun ShopCars(
    state: ShopCarsState,
    status: String,
    storeId: Long,
    shop: Shop,
    pickerSource: String,
    selectedIds: List<String>,
    showEmptyAction: Boolean,
    showActions: Boolean,
    userId: Long,
    selectMode: Boolean,
    allSelected: Boolean,
    canSelect: Boolean,
    canShare: Boolean,
    navigate: (String, Map<String, Any>) -> Unit,
    onPageLoaded: (Long, Int) -> Unit
) {
    // The scope and list state survive recomposition; the loaders and every ShopCarItem share
    // these exact instances.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    Column {
        // For sharing, the active params go through normalizeShopFilterDefaults and then copy(1),
        // and are sent with the status and store id. The other picker callbacks pass the same
        // state, status, store id and pickerSource on.
        ShopCarTopBar(
            onSearch = { keyword ->
                submitSearch(state, status, storeId, scope, onPageLoaded, listState, keyword)
            },
            onShare = {
                navigate(
                    "pages/shop/share/shop/shop",
                    mapOf(
                        "shareShopCarsFilter" to activeParams(state, status, storeId)
                            .normalizeShopFilterDefaults()
                            .copy(1),
                        "shareShopCarsStatus" to status,
                        "shareShopStoreId" to storeId
                    )
                )
            },
            onOpenShop = {
                openShopPicker(shop, storeId, navigate, state, status, pickerSource)
            },
            onOpenBrand = {
                openBrandPicker(state, storeId, status, scope, navigate, pickerSource)
            },
            onOpenFilter = {
                openCarportPicker(navigate, state, status, storeId, pickerSource)
            },
            onOpenSort = {
                openSortPicker(status, shop, navigate, state, storeId, pickerSource)
            },
            onOpenPrice = {
                openPricePicker(navigate, state, status, storeId, pickerSource)
            },
            onOpenCondition = {
                openFilterPage(navigate, state, status, storeId, pickerSource)
            },
            onAdjustPrice = {
                navigate(
                    "pages/book/adjust_price/adjust_price/adjust_price",
                    mapOf("isBook" to false, "storeId" to storeId)
                )
            },
            onRemoveSelected = { index ->
                removeSelected(state, status, storeId, index)
            },
            onClearSelected = {
                clearSelected(state, status, storeId, scope, onPageLoaded, listState)
            },
        )
        // Uses the same remove and clear handlers as the top bar, so removing a tag from either
        // place changes state the same way.
        SelectedConditions(
            onRemove = { index ->
                removeSelected(state, status, storeId, index)
            },
            onClear = {
                clearSelected(state, status, storeId, scope, onPageLoaded, listState)
            }
        )
        LazyColumn(state = listState) {
            // With no cars, a single empty-state item replaces the rows and the footer. The
            // load-more footer therefore exists only once at least one car is loaded.
            if (state.cars.isEmpty()) {
                item {
                    EmptyShopCars(status, state.loading, showEmptyAction) {
                        // The empty action only navigates for the "库存" status; for any other
                        // status, tapping the label does nothing.
                        if (status == "库存") {
                            navigate("pages/manager/manager", mapOf("index" to 0))
                        }
                    }
                }
            } else {
                // Row keys come from shakeKey(status) and must be unique in the list, because
                // LazyColumn throws on duplicate keys.
                items(state.cars, key = { car -> car.shakeKey(status) }) { car ->
                    ShopCarItem(
                        car,
                        status,
                        shop,
                        selectedIds,
                        showActions,
                        userId,
                        state,
                        selectMode,
                        allSelected,
                        canSelect,
                        canShare,
                        navigate,
                        listState,
                        scope
                    )
                }
                item {
                    // Tapping the footer loads the next page while more pages remain.
                    Box(
                        modifier = Modifier.clickable(enabled = !state.loadingMore && !state.lastPage) {
                            loadNextPage(state, storeId, scope, status, onPageLoaded)
                        }
                    ) {
                        // The first text goes with the loading state; the second is picked by
                        // lastPage: "没有更多了" at the end, otherwise the pull-to-load prompt.
                        LoadMore(
                            state.loadingMore,
                            loadingText = listOf(
                                "正在拼命拉取...",
                                if (state.lastPage) "-- 没有更多了 --" else "-- 上拉加载更多 --"
                            )
                        )
                    }
                }
            }
        }
    }
}


/**
 * isMarket receives the caller's showEmptyAction. While loading, only the animated image shows;
 * otherwise a placeholder image and a label appear.
 */
@Composable
private fun EmptyShopCars(
    status: String,
    loading: Boolean,
    isMarket: Boolean,
    onSync: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            // The 100dp top padding sits inside a centered 260dp-high column, which pushes the
            // animation below the center.
            GifResourceImage(
                R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 100.dp)
                    .size(width = 90.dp, height = 60.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Image(
                painter = painterResource(R.drawable.default_img),
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                contentScale = ContentScale.Fit
            )
            // Example: status "库存" with isMarket true gives "点击添加市场店铺", and with false gives the
            // listing prompt. Any other status gives "暂无已售".
            val emptyLabel = if (status == "库存") {
                if (isMarket) "点击添加市场店铺" else "请在账本(库存)里上架车辆"
            } else {
                "暂无已售"
            }
            // The label is always clickable; whether anything happens is up to onSync, which the
            // caller supplies.
            Text(
                emptyLabel,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clickable { onSync() },
                color = Color(0xFFC40000),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
    }
}

// Selected-filter bar: the selected tags in a horizontal scroller with a clear button.
