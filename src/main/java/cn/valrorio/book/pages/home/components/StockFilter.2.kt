package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun stockFilterRefreshToken(stockReload: MutableIntState): Int = stockReload.intValue

private fun stockFilterSearchText(searchValue: MutableState<String>): String = searchValue.value

private fun stockFilterSortLabel(sortLabel: MutableState<String>): String = sortLabel.value

private fun stockFilterAdvancedLabel(advancedLabel: MutableState<String>): String = advancedLabel.value

private fun stockFilterReloadCount(stockReload: MutableIntState): Int = stockReload.intValue

private fun stockFilterSearchOnFocus(searchValue: MutableState<String>): String = searchValue.value

// Bumps the refresh token so the filter bar recomposes
private fun stockFilterRecompose(stockReload: MutableIntState) {
    stockFilterLambda10(stockReload, stockFilterRefreshToken(stockReload) + 1)
}

private fun stockFilterTriggerReload(stockReload: MutableIntState, searchOnly: Boolean = false) {
    // The flag is set before the reload starts so the reload sees it.
    bookStockBillService.setStockKeywordSearchOnly(searchOnly)
    stockFilterRecompose(stockReload)
    billRefreshService.reloadStock("loading")
}

private fun stockFilterEditParams(stockReload: MutableIntState, edit: (StockFilterParams) -> Unit) {
    bookStockBillService.editStockParams(edit)
    stockFilterRecompose(stockReload)
}

private fun stockFilterOpenFilterRoute(navigate: (String, Map<String, Any>) -> Unit, route: String, params: Map<String, Any>) {
    navigate(route, params)
}

private fun stockFilterClearSelectedParams(params: StockFilterParams) {
    params.brand = "全部"
    params.brandInfo = BrandFilterInfo()
    params.carLabels = emptyList()
    params.carports = emptyList()
    params.kaipiaos = emptyList()
    params.getcarPersons = emptyList()
    params.links = emptyList()
    params.items = emptyList()
    params.payAccounts = emptyList()
    params.churus = emptyList()
    params.reports = emptyList()
    params.saletype = ""
    params.loan = emptyList()
    params.hechePersons = emptyList()
    params.getcarChannels = emptyList()
    params.filters = emptyList()
    params.positive = "收车日期从近到远"
    params.pageIndex = 1
}

private fun stockFilterOnSearchSubmit(stockReload: MutableIntState, searchValue: MutableState<String>, keyword: String) {
    // Submitting a search drops every selected filter and resets sort and page to 1, so the
    // keyword applies on its own.
    stockFilterEditParams(stockReload) { params ->
        stockFilterClearSelectedParams(params)
        params.search = keyword
    }
    stockFilterLambda25(searchValue, keyword)
    // Only a non-blank keyword sets keyword-only mode; a blank submit reloads as a normal listing.
    stockFilterTriggerReload(stockReload, keyword.isNotBlank())
}

private fun stockFilterOnSearchFocus(openKeyboard: () -> Unit, searchValue: MutableState<String>) {
    // Seeds the field with the stored keyword, so the blur check compares the typed text against
    // what is already applied.
    stockFilterLambda25(searchValue, bookManagerService.book.stockParams.search)
    openKeyboard()
}

private fun stockFilterOnSearchBlur(searchValue: MutableState<String>, stockReload: MutableIntState, keyword: String) {
    // A blur with unchanged text does nothing, so leaving the field without editing never clears
    // the selected filters.
    if (keyword != stockFilterSearchOnFocus(searchValue)) {
        stockFilterOnSearchSubmit(stockReload, searchValue, keyword)
    }
}

private fun stockFilterOnRemoveSelectedClick(list: List<StockSelectedItem>, stockReload: MutableIntState, index: Int) {
    // An out-of-range index is ignored without editing params or reloading.
    val item = list.getOrNull(index) ?: return
    stockFilterEditParams(stockReload) { params ->
        when (item.type) {
            "车库位置" -> params.carports = emptyList()
            "总览关联账本" -> params.links = emptyList()
            "开票过户" -> params.kaipiaos = emptyList()
            "收车人" -> params.getcarPersons = emptyList()
            "出入库状态" -> params.churus = emptyList()
            "合车人" -> params.hechePersons = emptyList()
            "排序方式" -> params.positive = "收车日期从近到远"
            "销售方式" -> {
                // Removing the sale type also drops the loan filter.
                params.saletype = ""
                params.loan = emptyList()
            }
            "车辆品牌" -> {
                params.brand = "全部"
                // Brand fields are cleared in place on the existing brandInfo; clearing all
                // filters replaces the whole object instead.
                params.brandInfo.brand = ""
                params.brandInfo.carBrandId = ""
                params.brandInfo.series = ""
                params.brandInfo.carSeriesId = ""
            }
            "车辆标签" -> params.carLabels = emptyList()
            "收车渠道" -> params.getcarChannels = emptyList()
            "收支账户" -> params.payAccounts = emptyList()
            "收支项目" -> params.items = emptyList()
            "检测报告" -> params.reports = emptyList()
            "筛选" -> params.filters = emptyList()
        }
        // Runs for every removal, including an unrecognized type, so the reload always starts from
        // the first page.
        params.pageIndex = 1
    }
    stockFilterTriggerReload(stockReload)
}

private fun stockFilterOnGetcarPersonClick(scope: CoroutineScope, params: StockFilterParams, stockReload: MutableIntState, navigate: (String, Map<String, Any>) -> Unit) {
    scope.launch {
        Uni.showLoading(timeout = 5000L)
        val itemList = try {
            withContext(Dispatchers.IO) {
                loadGetcarPersonList()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Uni.showFailToast("加载失败，请重试")
            return@launch
        } finally {
            // Runs on success, failure and cancellation, so the spinner never outlives this
            // coroutine.
            Uni.hideLoading()
        }
        // The timestamp gives each opened picker its own event name, so a result cannot reach a
        // listener from an earlier open.
        val callbackId = "stock_getcarPersons_cb_${System.currentTimeMillis()}"
        // The listener removes itself after the first result
        var eventName = ""
        // The lambda reads eventName when it fires, after this assignment, so off receives the
        // registered handle.
        eventName = EventUtil.on(callbackId) {
            val selected = toPersonFilterRefList(it)
            stockFilterEditParams(stockReload) { inner ->
                inner.getcarPersons = selected
                inner.pageIndex = 1
            }
            stockFilterTriggerReload(stockReload)
            EventUtil.off(callbackId, eventName)
        }
        stockFilterOpenFilterRoute(
            navigate,
            "pages/book/common/muti_contact/muti_contact",
            mapOf(
                "title" to "选择收车人",
                "itemList" to itemList.map { person -> person.toMapValue() },
                "curList" to params.getcarPersons.map { person -> person.toMapValue() },
                "callbackId" to callbackId,
                "bookId" to bookManagerService.currentBookId
            )
        )
    }
}

private fun stockFilterOnSortClick(params: StockFilterParams, stockReload: MutableIntState, navigate: (String, Map<String, Any>) -> Unit) {
    val callbackId = "stock_sort_cb_${System.currentTimeMillis()}"
    // The listener removes itself after the first result
    var eventName = ""
    eventName = EventUtil.on(callbackId) {
        val value = it?.toString() ?: ""
        // A blank result leaves the sort unchanged and skips the reload, but the listener is still
        // removed.
        if (value.isNotBlank()) {
            stockFilterEditParams(stockReload) { inner ->
                inner.positive = value
                inner.pageIndex = 1
            }
            stockFilterTriggerReload(stockReload)
        }
        EventUtil.off(callbackId, eventName)
    }
    val stockCondition = bookStockBillService.getStockCondition()
    stockFilterOpenFilterRoute(
        navigate,
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "排序方式",
            "list" to stockCondition.positive,
            "value" to params.positive.ifBlank { "收车日期从近到远" },
            "callbackId" to callbackId
        )
    )
}
