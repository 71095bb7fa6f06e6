package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.models.Shop

/**
 * Shows one store's cars for a given status: the filter bar, the active conditions and a paged
 * list. Finished pages are reported through onPageLoaded.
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
    // Tied to this composition, so coroutines started from search, clear or paging are cancelled
    // when ShopCars leaves the screen.
    val scope = rememberCoroutineScope()
    // The same list state goes to search, clear and every item, so they all act on this one list.
    val listState = rememberLazyListState()
    Column {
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
        // Uses the same remove and clear handlers as the top bar, so either path changes the
        // conditions the same way.
        SelectedConditions(
            onRemove = { index ->
                removeSelected(state, status, storeId, index)
            },
            onClear = {
                clearSelected(state, status, storeId, scope, onPageLoaded, listState)
            }
        )
        LazyColumn(state = listState) {
            // An empty list shows only the placeholder and no footer, so there is no load-more
            // trigger until a first page has cars.
            if (state.cars.isEmpty()) {
                item {
                    EmptyShopCars(status, state.loading, showEmptyAction) {
                        // Only the "库存" status has an empty-state action. For other statuses the
                        // tap does nothing.
                        if (status == "库存") {
                            navigate("pages/manager/manager", mapOf("index" to 0))
                        }
                    }
                }
            } else {
                // Lazy list keys must be unique. Two cars with the same shakeKey for this status
                // would make Compose throw.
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
                        LoadMore(
                            state.loadingMore,
                            texts = listOf(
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
