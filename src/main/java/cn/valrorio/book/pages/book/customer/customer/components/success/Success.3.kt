package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun fetchCustomers(silent: Boolean, pageIndex: Int, isSearch: Boolean, bookId: Long, param: SuccessParam): SuccessLoadResult {
    val pageSize = if (isSearch) searchLimit else defaultLimit

    val payload = if (isSearch) {
        mapOf(
            "userId" to getUserService().user.userId,
            "bookId" to bookId,
            "type" to "sold",
            "search" to param.search,
            "followPerson" to param.followPerson,
            "currentPage" to pageIndex,
            "pageSize" to pageSize,
            "getAlarm" to silent
        )
    } else {
        mapOf(
            "userId" to getUserService().user.userId,
            "bookId" to bookId,
            "type" to "sold",
            "brandInfo" to param.brandInfo.toRouteMap(),
            "getcarPersons" to param.getcarPersons.map { it.toRouteMap() },
            "salePersons" to param.salePersons.map { it.toRouteMap() },
            "followPersonId" to param.followPersonInfo.userId,
            "dateType" to param.dateType,
            "startDate" to param.startDate,
            "endDate" to param.endDate,
            "positive" to param.positive,
            "followPerson" to param.followPerson,
            "level" to param.level,
            "levels" to param.levels,
            "links" to param.links.map { it.toRouteMap() },
            "types" to param.types,
            "customerSources" to param.customerSources,
            "currentPage" to pageIndex,
            "pageSize" to pageSize,
            "getAlarm" to silent
        )
    }
    val api = if (isSearch) "customer/search/soldCustomers?" else "customer/get/soldCustomers?"
    val response = withContext(Dispatchers.IO) {
        getHttpManager().post(api, payload)
    }
    // A failure here is caught in requestSmoothPage, logged, and reported as null.
    if (response.responseCode() != 200) throw IllegalStateException(response.responseMsg("加载客户失败"))
    return response["data"].asMap().parseSuccessLoadResult()
}

private fun ensureSmoothPageSize(
    sourceState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    pageSize: Int
) {
    // Switching between search and normal page sizes needs a new source, and the old one is
    // invalidated first.
    if (smoothSourceOf(sourceState).pageSize != pageSize) {
        smoothSourceOf(sourceState).invalidate()
        setSmoothSource(sourceState, createSuccessSmoothList(pageSize))
    }
}

private fun toSmoothPage(
    conditionState: MutableState<SuccessCondition>,
    result: SuccessLoadResult,
    pageIndex: Int,
    pageSize: Int,
    pageItems: List<CustomerListItem> = result.list
): SmoothPagedListPage<CustomerListItem> {
    // A short page also ends the list, so 10 items at a page size of 15 count as last even without
    // the server flag.
    val lastPage = result.condition.isLastPage || result.list.size < pageSize
    // A total of 0 or less from the server falls back to the last known total, and the total is
    // never below the number of items on this page.
    val totalItems = maxOf(result.condition.totalNums.takeIf { it > 0 } ?: conditionOf(conditionState).totalNums, pageItems.size)
    // Ceiling division, so 31 items at 15 per page gives 3 pages. With no known total, a last page
    // means pageIndex pages so far; otherwise the page count is reported as 0.
    val totalPages = if (totalItems > 0) (totalItems + pageSize - 1) / pageSize else if (lastPage) pageIndex else 0
    return SmoothPagedListPage(
        items = pageItems,
        totalItems = totalItems,
        totalPages = totalPages,
        pageSize = pageSize,
        lastPage = lastPage,
        payload = result
    )
}

suspend fun requestSmoothPage(
    logger: Logger,
    bookState: MutableState<SuccessBookInfo>,
    paramState: MutableState<SuccessParam>,
    sourceState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    statusProvided: Boolean,
    conditionState: MutableState<SuccessCondition>,
    pageIndex: Int
): SmoothPagedListPage<CustomerListItem>? {
    val currentBookId = bookInfoOf(bookState).bookId
    val requestParam = paramOf(paramState)
    val isSearch = requestParam.search.isNotBlank()
    val pageSize = if (isSearch) searchLimit else defaultLimit
    // Without a valid book and user, no request is sent.
    if (currentBookId <= 0 || getUserService().user.userId <= 0) return null
    // The source for the other mode (search or normal) is still active, so this page size does not
    // fit and nothing is loaded.
    if (smoothSourceOf(sourceState).pageSize != pageSize) return null
    return try {
        val result = fetchCustomers(
            silent = statusProvided,
            pageIndex = pageIndex,
            isSearch = isSearch,
            bookId = currentBookId,
            param = requestParam
        )
        // Drop the page when the book or the filters changed while it was loading.
        if (currentBookId != bookInfoOf(bookState).bookId || requestParam.copy(pageIndex = 1) != paramOf(paramState).copy(pageIndex = 1)) return null
        toSmoothPage(
            conditionState = conditionState,
            result = result,
            pageIndex = pageIndex,
            pageSize = pageSize
        )
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, instead of being logged and turned into
        // null like other errors.
        throw cause
    } catch (cause: Throwable) {
        logger.error("[CustomerSuccess] requestSmoothPage page=$pageIndex error", cause.message ?: "")
        null
    }
}

fun onSmoothPageLoaded(
    customerListUiState: CustomerListUiState,
    conditionState: MutableState<SuccessCondition>,
    paramState: MutableState<SuccessParam>,
    sourceState: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    customerListState: MutableState<List<CustomerListItem>>,
    requestedPage: Int,
    loadedPage: SmoothPagedListPage<CustomerListItem>
) {
    val result = loadedPage.payload as? SuccessLoadResult
    if (result != null) {
        setCondition(conditionState, result.condition.copy(
            isLastPage = loadedPage.lastPage,
            totalNums = result.condition.totalNums.takeIf { it > 0 } ?: conditionOf(conditionState).totalNums
        ))
    } else {
        setCondition(conditionState, conditionOf(conditionState).copy(isLastPage = loadedPage.lastPage))
    }
    // pageIndex only grows, so reloading an earlier page does not move it back.
    setParam(paramState, paramOf(paramState).copy(pageIndex = maxOf(paramOf(paramState).pageIndex, requestedPage)))
    // The list is rebuilt from everything the source has loaded, not appended to.
    setCustomerList(customerListState, smoothSourceOf(sourceState).loadedItems())
    customerListUiState.cacheItems(customerListOf(customerListState))
}

private fun mergeLoadList(customerListState: MutableState<List<CustomerListItem>>, newList: List<CustomerListItem>) {
        val mergedList = customerListOf(customerListState).toMutableList()
        newList.forEach { item ->
            val existingIndex = mergedList.indexOfFirst { current ->
                current.id > 0 && current.id == item.id
            }
            if (existingIndex >= 0) {
                mergedList[existingIndex] = item
            } else {
                mergedList.add(item)
            }
        }
        setCustomerList(customerListState, mergedList)
    }

private fun mergeNewList(customerListState: MutableState<List<CustomerListItem>>, newList: List<CustomerListItem>) {
        val mergedList = customerListOf(customerListState).toMutableList()
        // Walking backwards while inserting at 0 keeps the new items in their order at the top, so
        // [a, b] merged into [c] gives [a, b, c].
        for (item in newList.asReversed()) {
            val existingIndex = mergedList.indexOfFirst { current ->
                current.id > 0 && current.id == item.id
            }
            if (existingIndex >= 0) {
                mergedList[existingIndex] = item
            } else {
                mergedList.add(0, item)
            }
        }
        setCustomerList(customerListState, mergedList)
    }

private const val defaultLimit = 15

private const val searchLimit = 10
