package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Resets every filter to its initial value, keeps only the trimmed keyword and reloads the list.
private fun onSearchConfirm(
    uiState: CustomerListUiState,
    scope: CoroutineScope,
    selectedFiltersState: MutableState<List<SuccessSelectedFilterItem>>,
    paramState: MutableState<SuccessParam>,
    keywordText: MutableState<String>,
    listState: LazyListState,
    pageState: SuccessPageState,
    dataListState: MutableState<List<CustomerListItem>>,
    bookInfoState: MutableState<SuccessBookInfo>,
    pendingInitializationReloadState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    pendingReloadState: MutableState<Boolean>,
    conditionState: MutableState<SuccessCondition>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    logger: Logger,
    showStatistics: Boolean,
    bindMode: Boolean,
    smoothListState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    tipMode: Boolean,
    firstLoadingState: MutableState<Boolean>,
    soldDataState: MutableState<CustomerSuccessStatisticsData>,
    errIndex: MutableIntState
) {
    Uni.hideKeyboard()
    selectedFiltersState.value = emptyList()
    val param = paramState.value
    val keyword = keywordText.value.trim()
    // An offset of 1 restarts paging from the first page; successReload is handled paramState, so
    // it reads these new values.
    paramState.value = param.copy(
        offset = 1,
        person = SuccessPersonInfo(),
        successDateMode = "销售日期从近到远",
        successStatusFilter = "全部",
        brand = SuccessBrandInfo(),
        series = emptyList(),
        models = emptyList(),
        colors = emptyList(),
        sources = emptyList(),
        channels = emptyList(),
        tags = emptyList(),
        levels = emptyList(),
        keyword = keyword
    )
    uiState.resetForQueryChange()
    scope.launch {
        successReload(
            listState, pageState, dataListState, bookInfoState, pendingInitializationReloadState, isLoadingState, pendingReloadState,
            conditionState, refreshingState, loadingMoreState, uiState, logger, showStatistics, bindMode, paramState, smoothListState, tipMode,
            firstLoadingState, soldDataState, errIndex
        )
    }
}

private fun Any?.customerRecordFromEvent(): Map<String, Any> {
    val root = asMap() ?: emptyMap()
    // The customer record may be nested under "customer" or under "data"; otherwise the event map
    // itself is treated as the record.
    return root["customer"].asMap() ?: root["data"].asMap() ?: root
}

// Prefers the ids on the event itself, then those of the nested customer record.
private fun Any?.customerIdFromEvent(): Long {
    val root = asMap() ?: emptyMap()
    val customer = customerRecordFromEvent()
    // Lookup order is root "customerId", root "id", record "id", then record "customerId"; each
    // inner lookup is the fallback for the one outside it.
    return root["customerId"].asLong(
        root["id"].asLong(customer["id"].asLong(customer["customerId"].asLong()))
    )
}

private fun CustomerListUiState.updateCustomerInCurrentList(
    itemsState: MutableState<List<CustomerListItem>>,
    data: Any?,
    insertIfMissing: Boolean = false
): Boolean {
    val customer = data.customerRecordFromEvent()
    val customerId = data.customerIdFromEvent()
    // A non-positive id means no usable id was found, so the list is left unchanged and false is
    // returned.
    if (customerId <= 0) return false
    val type = customer["type"].asString()
    val index = itemsState.value.indexOfFirst { it.id == customerId }
    // Any record whose type is not "sold", including one with no type, leaves this list, and is
    // removed if it is shown.
    if (type != "sold") {
        if (index >= 0) {
            itemsState.value = itemsState.value.filterNot { it.id == customerId }
            cacheItems(itemsState.value)
            return true
        }
        return false
    }
    // Customers not already listed are added only when insertIfMissing is set.
    if (index < 0 && !insertIfMissing) return false

    val raw = itemsState.value.getOrNull(index)?.raw ?: emptyMap()
    // Event fields override the stored raw fields, and fields the event omits keep their old
    // values; raw {name: A, phone: 1} plus {phone: 2} gives {name: A, phone: 2}.
    val updated = (raw + customer).toCustomerListItem()
    val updatedList = if (index < 0) {
        // A newly inserted customer goes to the top of the list.
        listOf(updated) + itemsState.value
    } else {
        itemsState.value.map { if (it.id == customerId) updated else it }
    }
    itemsState.value = updatedList
    // The cache is rewritten after every change so that it matches the list on screen.
    cacheItems(itemsState.value)
    return true
}

private fun CustomerListUiState.deleteCustomerInCurrentList(
    itemsState: MutableState<List<CustomerListItem>>,
    data: Any?
): Boolean {
    val customerId = data.customerIdFromEvent()
    if (customerId > 0 && itemsState.value.any { it.id == customerId }) {
        itemsState.value = itemsState.value.filterNot { it.id == customerId }
        cacheItems(itemsState.value)
        return true
    }
    return false
}

private fun handleCustomerListChanged(
    scope: CoroutineScope,
    uiState: CustomerListUiState,
    dataListState: MutableState<List<CustomerListItem>>,
    listState: LazyListState,
    pageState: SuccessPageState,
    bookInfoState: MutableState<SuccessBookInfo>,
    pendingInitializationReloadState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    pendingReloadState: MutableState<Boolean>,
    conditionState: MutableState<SuccessCondition>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    logger: Logger,
    showStatistics: Boolean,
    bindMode: Boolean,
    paramState: MutableState<SuccessParam>,
    smoothListState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    tipMode: Boolean,
    firstLoadingState: MutableState<Boolean>,
    soldDataState: MutableState<CustomerSuccessStatisticsData>,
    errIndex: MutableIntState,
    data: Any?,
    insertIfMissing: Boolean = false
) {
    // The in-place update runs before the coroutine starts, so the list changes at once.
    val handled = uiState.updateCustomerInCurrentList(dataListState, data, insertIfMissing)
    scope.launch {
        // This event fires on every change, whether or not it was applied in place.
        EventUtil.fire("bind-bills.update", emptyMap<String, Any?>())
        // A full reload is only needed when the event could not be applied in place and carries no data.
        if (!handled && (data.asMap() ?: emptyMap()).isEmpty()) {
            successReload(
                listState, pageState, dataListState, bookInfoState, pendingInitializationReloadState, isLoadingState, pendingReloadState,
                conditionState, refreshingState, loadingMoreState, uiState, logger, showStatistics, bindMode, paramState, smoothListState, tipMode,
                firstLoadingState, soldDataState, errIndex, false
            )
        }
    }
}
