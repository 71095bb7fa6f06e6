package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.services.shopService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Applies a sort event for a single car to the current list of the given status.
private fun applyCarSortEvent(
    status: String,
    state: ShopCarsState,
    shopId: Long,
    scope: CoroutineScope,
    onCount: (Long, Int) -> Unit,
    listState: LazyListState,
    mainScrollState: ScrollState,
    payload: Any?,
    suppressFallback: Boolean,
) {
    val sortEvent = asMap(payload) ?: return
    val targetId = asLong(sortEvent["sbId"])
    if (targetId <= 0L) return
    // A blank sale status applies to every list.
    val saleStatus = asString(sortEvent["saleStatus"]).trim().let { if (it == "在售") "库存" else it }
    if (saleStatus.isNotBlank() && saleStatus != status) return
    if (suppressFallback) {
        val oldIndex = state.cars.indexOfFirst { it.sbId == targetId || (it.billId != 0L && it.billId == targetId) }
        if (oldIndex < 0) {
            loadFirstPage(state, shopId, scope, status, onCount, listState, true, state.params)
            return
        }
        // On the last page a target already at the end needs no change. Otherwise it is removed,
        // and re-added at the end only when no further pages remain.
        if (state.lastPage && oldIndex == state.cars.lastIndex) return
        val nextList = state.cars.toMutableList()
        val item = nextList.removeAt(oldIndex)
        if (state.lastPage) nextList.add(item)
        state.cars = nextList
        return
    }
    val oldCars = state.cars
    val previouslyExisting = oldCars.firstOrNull { it.sbId == targetId || (it.billId != 0L && it.billId == targetId) }
    val targetParams = normalizeShopFilterDefaults(state.params).copy(pageNum = 1)
    // Bumping the version makes any older in-flight load discard its result.
    val requestVersion = state.loadRequestVersion + 1
    state.loadRequestVersion = requestVersion
    state.loading = true
    state.loadingMore = false
    scope.launch {
        try {
            val result = requestCarsPage(status, shopId, 1, 20, targetParams)
            // Drop the result if a newer load started or the state was rebound to another shop or
            // status meanwhile.
            if (requestVersion != state.loadRequestVersion || state.boundShopId != shopId || state.boundStatus != status) return@launch
            if (shopService.storeId != shopId || !result.success) return@launch
            // An empty page keeps the previous cars instead of blanking the list.
            val list = if (result.list.isNotEmpty()) result.list.toMutableList() else oldCars.toMutableList()
            var targetIndex = list.indexOfFirst { it.sbId == targetId || (it.billId != 0L && it.billId == targetId) }
            // A target missing from the fetched page keeps its previous copy, then moves to the
            // front.
            if (targetIndex < 0 && previouslyExisting != null) {
                list.add(previouslyExisting)
                targetIndex = list.lastIndex
            }
            if (targetIndex >= 0) {
                val target = list.removeAt(targetIndex)
                list.add(0, target)
            }
            state.cars = list
            if (result.list.isNotEmpty() || oldCars.isEmpty()) {
                state.condition = result.condition
                state.carportCount = result.condition.carport.size
            }
            // Totals of zero or less fall back, e.g. old total 15 and 20 rows give 20.
            state.totalCount = result.condition.totals.takeIf { it > 0 } ?: maxOf(state.totalCount, list.size)
            state.lastPage = result.lastPage
            state.pageNum = 1
            state.searchText = targetParams.search
            syncSelectedList(state, targetParams)
            state.params = targetParams
            onCount(shopId, state.totalCount)
            // Wait one frame so layout reflects the new list before scrolling.
            withFrameNanos { }
            mainScrollState.scrollTo(mainScrollState.maxValue)
            if (list.isNotEmpty()) {
                listState.scrollToItem(0)
            }
            state.firstVisibleItemIndex = 0
            state.firstVisibleItemScrollOffset = 0
        } finally {
            // Only the latest request clears the flags, so a stale load finishing late cannot end
            // a newer load's spinner.
            if (requestVersion == state.loadRequestVersion) {
                state.loading = false
                state.loadingMore = false
            }
        }
    }
}

fun saveScrollPosition(
    state: ShopCarsState,
    listState: LazyListState,
) {
    state.firstVisibleItemIndex = listState.firstVisibleItemIndex
    state.firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
}

private fun clearNavigationPress(
    state: ShopCarsState,
    requestId: Long,
) {
    if (state.navigationTransitionRequestId != requestId) return
    state.navigationPressedKey = ""
    state.navigationTransitionRequestId = 0L
}

private fun completeNavigationTransition(
    state: ShopCarsState,
    transition: State<Boolean>,
    requestId: Long,
) {
    if (state.navigationTransitionRequestId != requestId) return
    // The pressed key stays while the transition value is still true.
    if (!transition.value) {
        state.navigationPressedKey = ""
    }
    state.navigationTransitionRequestId = 0L
}
