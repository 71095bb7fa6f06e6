package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onCustomerClick(
    bindMode: Boolean,
    listUiState: CustomerListUiState,
    listState: LazyListState,
    scope: CoroutineScope,
    bookId: String,
    bookInfo: MutableState<SuccessBookInfo>,
    logger: Logger,
    onFinish: State<() -> Unit>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    item: CustomerListItem,
) {
    // In bind mode a click only asks to confirm binding. It never navigates, and the noAuth check
    // below is skipped.
    if (bindMode) {
        Uni.showModal(
            content = "\u786e\u5b9a\u7ed1\u5b9a\u6b64\u5ba2\u6237\u5417\uff1f",
            showCancel = true,
            cancelText = "\u53d6\u6d88",
            confirmText = "\u786e\u5b9a",
            success = { result: UniShowModalResult ->
                if (result.confirm) {
                    // Binding runs in scope only after the modal reports confirm. A cancel does
                    // nothing.
                    scope.launch {
                        confirmCustomerBinding(
                            item = item,
                            bookId = bookId,
                            bookInfo = bookInfo,
                            logger = logger,
                            onFinish = onFinish,
                        )
                    }
                }
            },
        )
        return
    }
    if (item.noAuth) {
        Uni.showModal(
            title = "\u63d0\u793a",
            content = "\u60a8\u6682\u65e0\u6743\u9650\u67e5\u770b\u5176\u4ed6\u8ddf\u8fdb\u4eba\u7684\u5ba2\u6237\u8be6\u60c5\uff01\u5982\u6709\u9700\u8981\u8bf7\u8054\u7cfb\u8d26\u672c\u7ba1\u7406\u5458\u7ed9\u60a8\u5f00\u901a\u6743\u9650\u3002",
            showCancel = false,
        )
        return
    }
    // Stores the first visible item index and its offset before leaving the list.
    listUiState.updateScrollPosition(
        listState.firstVisibleItemIndex,
        listState.firstVisibleItemScrollOffset,
    )
    val transitionRequestId = listUiState.beginCustomerNavigation(item.id)
    // A zero request id ends the click here. Any other id goes into the route params and is used
    // to clear the press if navigation throws.
    if (transitionRequestId == 0L) return
    val route = if (item.noSold) "pages/book/car/create/create" else "pages/book/customer/create/create"
    val routeParams = if (item.noSold) {
        mapOf(
            "title" to "\u4fee\u6539\u8f66\u8f86",
            "bill" to (item.raw["bindBill"].asMap() ?: emptyMap()),
            "goHome" to false,
        )
    } else {
        mapOf("customer" to item.toRouteMap())
    }
    scope.launch {
        try {
            // Let two frames pass so the pressed state is drawn before navigating.
            withFrameNanos { }
            withFrameNanos { }
            latestOnNavigate.value(route, routeParams + ("__routeTransitionRequestId" to transitionRequestId))
        } catch (e: Throwable) {
            listUiState.clearNavigationPress(transitionRequestId)
            throw e
        }
    }
}

fun handleScroll(
    lockCard: Boolean,
    pageState: SuccessPageState,
    scrolledFar: MutableState<Boolean>,
    scrollY: Int,
) {
    // This flag updates even when the card is locked. Only the bar events are suppressed.
    scrolledFar.value = scrollY >= 100
    if (lockCard) return
    // Thirty pixels of hysteresis, and lastScrollY moves only when an event fires. With
    // lastScrollY at 100, scrolling to 125 does nothing; scrolling to 131 hides the bar and sets
    // lastScrollY to 131.
    if (scrollY - pageState.lastScrollY > 30) {
        pageState.lastScrollY = scrollY
        EventUtil.fire("customer-showBar", mapOf("show" to false))
    } else if (pageState.lastScrollY - scrollY > 30) {
        pageState.lastScrollY = scrollY
        EventUtil.fire("customer-showBar", mapOf("show" to true))
    }
}

fun onRemoveSelected(
    listUiState: CustomerListUiState,
    scope: CoroutineScope,
    selectedFilters: MutableState<List<SuccessSelectedFilterItem>>,
    param: MutableState<SuccessParam>,
    listState: LazyListState,
    pageState: SuccessPageState,
    dataList: MutableState<List<CustomerListItem>>,
    book: MutableState<SuccessBookInfo>,
    pendingInitializationReload: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    condition: MutableState<SuccessCondition>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    logger: Logger,
    showStatistics: Boolean,
    bindMode: Boolean,
    smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    tipMode: Boolean,
    firstLoading: MutableState<Boolean>,
    soldData: MutableState<CustomerSuccessStatisticsData>,
    errIndex: MutableIntState,
    index: Int,
) {
    // An index past the selected list returns with no param change and no reload.
    val typeName = selectedFilters.value.getOrNull(index)?.type ?: return
    // An unmatched type changes no param, but the reset and reload below still run.
    when (typeName) {
        "\u603b\u89c8\u5173\u8054\u8d26\u672c" -> {
            val newParam = param.value.copy(billGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u7c7b\u522b" -> {
            val newParam = param.value.copy(classGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u7ea7\u522b" -> {
            // This filter clears both gbGid and levelGid together.
            val newParam = param.value.copy(gbGid = emptyList(), levelGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u6536\u8f66\u4eba" -> {
            val newParam = param.value.copy(purByGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u8ddf\u8fdb\u4eba" -> {
            val newParam = param.value.copy(page = 1, followByInfo = SuccessPersonInfo())
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u9500\u552e\u4eba" -> {
            val newParam = param.value.copy(saleByGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u5ba2\u6237\u6765\u6e90" -> {
            val newParam = param.value.copy(sourceGid = emptyList(), page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u6392\u5e8f\u65b9\u5f0f" -> {
            // Sort is set back to a fixed value rather than cleared. Every branch also resets page
            // to 1.
            val newParam = param.value.copy(sortType = "\u9500\u552e\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc", page = 1)
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
        "\u8f66\u8f86\u54c1\u724c" -> {
            val newParam = param.value.copy(page = 1, brandInfo = SuccessBrandInfo(), carBrand = "\u5168\u90e8")
            param.value = newParam
            syncSelected(selectedFilters, typeName, emptyList())
        }
    }
    // List state is reset before the reload is launched, so the reload starts from the new query.
    listUiState.resetForQueryChange()
    scope.launch {
        reload(
            listState = listState,
            pageState = pageState,
            dataList = dataList,
            book = book,
            pendingInitializationReload = pendingInitializationReload,
            isLoading = isLoading,
            pendingReload = pendingReload,
            condition = condition,
            refreshing = refreshing,
            loadingMore = loadingMore,
            listUiState = listUiState,
            logger = logger,
            showStatistics = showStatistics,
            bindMode = bindMode,
            param = param,
            smoothList = smoothList,
            tipMode = tipMode,
            firstLoading = firstLoading,
            soldData = soldData,
            errIndex = errIndex,
        )
    }
}
