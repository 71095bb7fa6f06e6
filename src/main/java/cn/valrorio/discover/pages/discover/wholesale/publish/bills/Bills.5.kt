package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    val defaultOptions = listOf(
        "收车日期从近到远",
        "收车日期从远到近",
        "成本价从高到低",
        "成本价从低到高",
        "首次上牌日期从近到远",
        "首次上牌日期从远到近",
    )
    val condition = readStockCondition(state)
    // The sort picker offers the server-supplied options and falls back to the fixed list only
    // when that list is empty.
    val list = condition.positive.takeIf { it.isNotEmpty() } ?: defaultOptions

    // The same key s is both the event name and the callbackId. The handler unregisters itself on
    // the first value, so one pick applies one selection.
    registerChildCallback(s) { value ->
        EventUtil.off(s)
        applySortSelection(state1, l, scope, state2, state3, state4, state5, state, value)
    }
    navigateChild(
        navigate = function,
        target = target,
        listState = state6,
        params1 = state1,
        condition1 = state,
        bills = state5,
        searchText = state3,
        route = "pages/book/common/search_selector/search_selector",
        data = mapOf(
            "title" to "选择排序方式",
            "list" to list,
            "value" to readStockParams(state1).positive,
            "event" to s,
            "callbackId" to s
        )
    )
}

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
    // Loading stays on screen while the filter options load on the IO dispatcher. The picker opens
    // only after they arrive, so its "2" lists are filled.
    scope.launch {
        Uni.showLoading()
        val filterBookData = withContext(Dispatchers.IO) { loadStockDelFilters() }
        Uni.hideLoading()
        registerChildCallback(s) { value ->
            EventUtil.off(s)
            applyFilterSelection(state, l, scope, state1, state2, state3, state4, state5, value)
        }
        // Each "...List" entry comes from the current condition and each "...List2" entry from the
        // freshly loaded options. The plural keys carry the values already chosen in the params.
        navigateChild(
            navigate = function,
            target = target,
            listState = state6,
            params1 = state,
            condition1 = state5,
            bills = state4,
            searchText = state2,
            route = "pages/book/common/search_filter/search_filter",
            data = mapOf(
                "title" to "筛选",
                "carportList" to readStockCondition(state5).carport,
                "carportList2" to filterBookData.carport,
                "filterList" to readStockCondition(state5).filter,
                "getcarChannelList" to readStockCondition(state5).getcarChannel,
                "getcarChannelList2" to filterBookData.getcarChannel,
                "carLabelList" to readStockCondition(state5).carLabel,
                "carLabelList2" to filterBookData.carLabel,
                "payAccountList2" to filterBookData.payAccounts,
                "carports" to readStockParams(state).carports,
                "filters" to readStockParams(state).filters,
                "getcarChannels" to readStockParams(state).getcarChannels,
                "carLabels" to readStockParams(state).carLabels,
                "payAccounts" to readStockParams(state).payAccounts,
                "showBrand" to false,
                "showPayAccount" to false,
                "event" to s,
                "callbackId" to s,
                "carType" to resolveCarType(readBillList(state4))
            )
        )
    }
}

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
    // The car-system picker opens at level 2 and gets the car type taken from the current bill
    // list.
    navigateChild(
        navigate = function,
        target = target,
        listState = state6,
        params1 = state,
        condition1 = state5,
        bills = state4,
        searchText = state2,
        route = "pages/common/carsystem/carsystem",
        data = mapOf(
            "level" to 2,
            "event" to s,
            "callbackId" to s,
            "carType" to resolveCarType(readBillList(state4))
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
    val currentParams = readStockParams(state)
    var params = currentParams

    // An unmatched type leaves the groups unchanged, but the keyword is still cleared and the list
    // still reloads.
    when (item.type) {
        "收车人" -> params = params.copy(payAccounts = emptyList())
        "车库位置" -> params = params.copy(carports = currentParams.carports.filterNot { it in item.texts })
        "收车渠道" -> params = params.copy(getcarChannels = currentParams.getcarChannels.filterNot { it in item.texts })
        "车辆品牌" -> params = params.copy(brand = "全部", models = BrandFilterInfo())
        "车辆标签" -> params = params.copy(carLabels = currentParams.carLabels.filterNot { it in item.texts })
        "筛选" -> params = params.copy(filters = currentParams.filters.filterNot { it in item.texts })
        "排序方式" -> params = params.copy(positive = "收车日期从近到远")
    }

    // Any chip removal also drops the search keyword.
    params = params.copy(keyword = "")
    reloadWithParams(l, scope, state, state1, state2, state3, state4, state5, params)
}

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
    // Every filter group, the brand, the keyword and the sort go back to the defaults that
    // removeSelectedFilter uses one by one.
    val params = readStockParams(state).copy(
        carports = emptyList(),
        filters = emptyList(),
        getcarChannels = emptyList(),
        carLabels = emptyList(),
        payAccounts = emptyList(),
        brand = "全部",
        models = BrandFilterInfo(),
        keyword = "",
        positive = "收车日期从近到远"
    )
    reloadWithParams(l, scope, state, state1, state2, state3, state4, state5, params)
}

private fun onSearchTextChanged(state: MutableState<String>, text: String) {
    writeText(state, text)
}
