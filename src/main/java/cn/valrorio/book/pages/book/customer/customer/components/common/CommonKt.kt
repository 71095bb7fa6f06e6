package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.models.createCustomerListItem
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// No-op handler: both arguments are ignored.
private fun ignoreEntry(key: String, value: Map<String, Any?>) { }

private fun fireShowBar(show: Boolean) {
    EventUtil.fire(
        "customer-showBar",
        mapOf("show" to show, "tabType" to 1)
    )
}

private fun customerListOf(state: MutableState<List<CustomerListItem>>): List<CustomerListItem> = state.value

private fun conditionOf(state: MutableState<CommonCondition>): CommonCondition = state.value

private fun readFlag16(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag18(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag20(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag21(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag24(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag25(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoadedCount(state: MutableIntState): Int {
    return state.intValue
}

private fun readLoadedCountAgain(state: MutableIntState): Int {
    return state.intValue
}

private fun readFlag30(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag31(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun emitShowBar(
    shouldShow: Boolean,
    showBarState: MutableState<Boolean>,
    showBarRef: State<(Boolean) -> Unit>,
    value: Boolean
) {
    // Only acts when shouldShow is false; the callback fires only when the stored value actually
    // changes, so repeated calls are silent.
    if (!shouldShow) {
        if (readFlag30(showBarState) == value) {
            return
        }
        writeFlag31(showBarState, value)
        showBarCallbackOf(showBarRef).invoke(value)
    }
}

private suspend fun fetchCustomers(clickedMillis: Int): CommonLoadResult {
    val params = mapOf(
        "userId" to userService.user.userId,
        "bookId" to bookService.bookId,
        "type" to "common",
        "currentPage" to clickedMillis,
        "pageSize" to 10
    )
    val response = withContext(Dispatchers.IO) {
        httpManager.post(
            "customer/get/customers?",
            params
        )
    }
    if (response.responseCode() != 200) {
        throw IllegalStateException(response.responseMsg("加载客户失败"))
    }
    val data = response["data"].asMap() ?: emptyMap()
    val condition = data["condition"].asMap() ?: emptyMap()
    return CommonLoadResult(
        list = data["list"].asRecordList().map(::createCustomerListItem),
        condition = CommonCondition(
            isLastPage = condition["isLastPage"].asBoolean(),
            totalNums = condition["totalNums"].asInt()
        )
    )
}

private fun toSmoothPage(
    currentCondition: MutableState<CommonCondition>,
    result: CommonLoadResult,
    clickedMillis: Int,
    list: List<CustomerListItem> = result.list
): SmoothPagedListPage<CustomerListItem> {
    // A short page counts as last even if the server says otherwise; with the page size of 10, a
    // page of 7 items ends paging.
    val lastPage = result.condition.isLastPage || result.list.size < 10
    // A zero or negative total from the server keeps the previously stored total rather than
    // wiping it.
    val totalRecords = result.condition.totalNums.takeIf { it > 0 }
        ?: conditionOf(currentCondition).totalNums
    val fallbackTotal = maxOf(totalRecords, list.size)
    val totalPages = when {
        // Ceiling division by the page size: 23 records give (23 + 9) / 10 = 3 pages.
        fallbackTotal > 0 -> (fallbackTotal + 9) / 10
        // With no known total but a last page, the current page number stands in as the page
        // count.
        lastPage -> clickedMillis
        else -> 0
    }
    return SmoothPagedListPage(
        list,
        fallbackTotal,
        totalPages,
        10,
        lastPage,
        result
    )
}

suspend fun requestSmoothPage(
    currentCondition: Logger,
    list: MutableState<CommonCondition>,
    clickedMillis: Int
): SmoothPagedListPage<CustomerListItem>? {
    val context = bookService.bookId
    // No request is made until both a book and a user are set; either id at zero or below yields
    // null.
    if (context <= 0L || userService.user.userId <= 0L) {
        return null
    }
    return try {
        val result = fetchCustomers(clickedMillis)
        // The book can change while the request is in flight; a result for the old book is dropped
        // as null instead of being shown.
        if (context != bookService.bookId) {
            null
        } else {
            toSmoothPage(list, result, clickedMillis)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        currentCondition.error("[CustomerCommon] requestSmoothPage page=$clickedMillis error", error.message.orEmpty())
        null
    }
}

fun onSmoothPageLoaded(
    currentPage: CommonPageState,
    currentUser: CustomerListUiState,
    previousPage: MutableState<CommonCondition>,
    currentLoadedPages: MutableIntState,
    loadingFirstPage: MutableState<List<CustomerListItem>>,
    clickedMillis: Int,
    page: SmoothPagedListPage<CustomerListItem>
) {
    val result = page.payload as? CommonLoadResult
    setCondition(
        previousPage,
        CommonCondition(
            isLastPage = page.lastPage,
            totalNums = result?.condition?.totalNums?.takeIf { it > 0 } ?: conditionOf(previousPage).totalNums
        )
    )
    // The loaded count only grows, so a late or repeated load of an earlier page never lowers it.
    setLoadedCount(currentLoadedPages, maxOf(readLoadedCount(currentLoadedPages), clickedMillis))
    setCustomerList(loadingFirstPage, currentPage.smoothList.loadedItems())
    currentUser.cacheItems(customerListOf(loadingFirstPage))
}

private fun applyCondition(
    currentCondition: MutableState<CommonCondition>,
    markAsLoad: CommonCondition,
    clickedMillis: Int,
    pageSize: LoadMode
) {
    val totalRecords = markAsLoad.totalNums.takeIf { it > 0 } ?: conditionOf(currentCondition).totalNums
    // Here clickedMillis receives the returned list size, not a page number, so fewer than 10
    // items on a non-New load marks the end of the list.
    val lastPageForRequest = pageSize != LoadMode.New && clickedMillis < 10
    setCondition(
        currentCondition,
        CommonCondition(
            isLastPage = markAsLoad.isLastPage || lastPageForRequest || (pageSize == LoadMode.Load && clickedMillis == 0),
            totalNums = totalRecords
        )
    )
}

private fun mergeAppendList(
    loadingFirstPage: MutableState<List<CustomerListItem>>,
    list: List<CustomerListItem>
) {
    val next = customerListOf(loadingFirstPage).toMutableList()
    list.forEach { item ->
        val index = next.indexOfFirst { it.id > 0 && it.id == item.id }
        if (index >= 0) next[index] = item else next.add(item)
    }
    setCustomerList(loadingFirstPage, next)
}

private fun mergeNewList(
    loadingFirstPage: MutableState<List<CustomerListItem>>,
    list: List<CustomerListItem>
) {
    val next = customerListOf(loadingFirstPage).toMutableList()
    // Walking the new items in reverse while inserting at index 0 keeps their server order at the
    // head of the list.
    list.asReversed().forEach { item ->
        val index = next.indexOfFirst { it.id > 0 && it.id == item.id }
        if (index >= 0) next[index] = item else next.add(0, item)
    }
    setCustomerList(loadingFirstPage, next)
}

private fun removeLocalCustomer(loadingFirstPage: MutableState<List<CustomerListItem>>, id: Long) {
    if (id <= 0L) return
    setCustomerList(loadingFirstPage, customerListOf(loadingFirstPage).filterNot { it.id == id })
}

private suspend fun requestByMode(
    currentUser: CustomerListUiState,
    currentPage: CommonPageState,
    currentCondition: Logger,
    currentLoadedPages: MutableIntState,
    loadingFirstPage: MutableState<List<CustomerListItem>>,
    previousPage: MutableState<CommonCondition>,
    pageSize: LoadMode
): Boolean {
    return try {
        // Read before any list change so the merge below sees the protection flag as it was when
        // the request began.
        val preserveScrollPosition = currentUser.isScrollPositionProtected
        // Load asks for the page after the highest one loaded; every other mode restarts at page
        // 1.
        val clickedMillis = if (pageSize == LoadMode.Load) readLoadedCount(currentLoadedPages) + 1 else 1
        if (pageSize == LoadMode.Reload || pageSize == LoadMode.Refresh) {
            // The smooth list is reset before fetching so it reflects a first-page load in
            // progress.
            currentPage.smoothList.beginFirstPage()
        }
        val result = fetchCustomers(clickedMillis)
        when (pageSize) {
            LoadMode.Load -> {
                mergeAppendList(loadingFirstPage, result.list)
                // The loaded count advances only when the page had items, so an empty page is
                // requested again on the next Load.
                if (result.list.isNotEmpty()) {
                    setLoadedCount(currentLoadedPages, clickedMillis)
                }
            }
            LoadMode.New -> mergeNewList(loadingFirstPage, result.list)
            LoadMode.Reload, LoadMode.Refresh -> {
                setCustomerList(loadingFirstPage, currentUser.mergeReturnedFirstPage(result.list, preserveScrollPosition))
                setLoadedCount(currentLoadedPages, 1)
                // Built from the merged list, not the raw result, so the paged list matches what
                // is displayed.
                currentPage.smoothList.initialize(
                    toSmoothPage(previousPage, result, clickedMillis, customerListOf(loadingFirstPage))
                )
            }
        }
        // Applied after the list change for every mode, passing the returned item count.
        applyCondition(previousPage, result.condition, result.list.size, pageSize)
        currentUser.markLoaded()
        true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        currentCondition.error("[CustomerCommon] requestByMode error", error.message.orEmpty())
        false
    }
}
