/*
 * Loads, pages and edits the "common" customer list held in Compose state. fetchCustomers posts
 * one request for a page of 10 records. requestSmoothPage and onSmoothPageLoaded serve a
 * SmoothPagedListPage-based pager, while runLoad serializes Load, New, Reload and Refresh requests
 * behind a Mutex, retries failures and sends each result through requestByMode into the shared
 * item list, the loaded-page counter and the CommonCondition. onCustomerClick posts an entertain
 * request, then either drops the customer locally or runs afterCustomerEntertain and navigates.
 * The event handlers at the end patch or remove one customer in the current list and re-cache the
 * list in CustomerListUiState after each change.
 */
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
import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
    if (!shouldShow) {
        if (readFlag30(showBarState) == value) {
            return
        }
        writeFlag31(showBarState, value)
        showBarCallbackOf(showBarRef).invoke(value)
    }
}

/**
 * Requests page clickedMillis at a fixed page size of 10 for the current user and book, on the IO
 * dispatcher. Any response code other than 200 becomes an IllegalStateException that carries the
 * server message or the default text, so callers handle server and network failures in one catch.
 */
private suspend fun fetchCustomers(clickedMillis: Int): CommonLoadResult {
    val params = mapOf(
        "userId" to userService.user.userId,
        "bookId" to bookService.bookId,
        "type" to "common",
        "currentPage" to clickedMillis,
        "pageSize" to 10
    )
    val response = withContext(Dispatchers.IO) {
        httpManager.post<Map<String, Any?>>(
            "customer/get/customers?",
            params
        )
    }
    if (response.responseCode() != 200) {
        throw IllegalStateException(response.responseMsg("加载客户失败"))
    }
    // A missing data or condition map falls back to an empty map, so a bare response yields an
    // empty list instead of an exception here.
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

/**
 * Builds the pager page. A page counts as last when the server says so or when fewer than 10 rows
 * came back. The total prefers the server's positive totalNums, then the stored one, and never
 * falls below the list size. Example: totalNums 0, stored 23 and 10 rows give a total of 23 and
 * (23 + 9) / 10 = 3 pages.
 */
private fun toSmoothPage(
    currentCondition: MutableState<CommonCondition>,
    result: CommonLoadResult,
    clickedMillis: Int,
    list: List<CustomerListItem> = result.list
): SmoothPagedListPage<CustomerListItem> {
    val lastPage = result.condition.isLastPage || result.list.size < 10
    val totalRecords = result.condition.totalNums.takeIf { it > 0 }
        ?: conditionOf(currentCondition).totalNums
    val fallbackTotal = maxOf(totalRecords, list.size)
    val totalPages = when {
        fallbackTotal > 0 -> (fallbackTotal + 9) / 10
        // With no known total, a last page reports its own page number as the page count;
        // otherwise the count is 0.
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

/**
 * Returns null instead of a page in three cases: no book or user is selected, the fetch fails (the
 * error is logged through the Logger argument), or the selected book changed while the request was
 * in flight. In the last case the stale response from the other book is dropped.
 */
suspend fun requestSmoothPage(
    currentCondition: Logger,
    list: MutableState<CommonCondition>,
    clickedMillis: Int
): SmoothPagedListPage<CustomerListItem>? {
    val context = bookService.bookId
    if (context <= 0L || userService.user.userId <= 0L) {
        return null
    }
    return try {
        val result = fetchCustomers(clickedMillis)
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

/**
 * Called after the pager has accepted page clickedMillis. It stores the page's last-page flag and
 * keeps the previous total when the payload is not a CommonLoadResult or has no positive total. It
 * raises the loaded-page counter to the larger of the old and new values, so the counter never
 * drops. It then replaces the list with everything the pager has loaded and caches that list.
 */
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
    setLoadedCount(currentLoadedPages, maxOf(readLoadedCount(currentLoadedPages), clickedMillis))
    setCustomerList(loadingFirstPage, currentPage.smoothList.loadedItems())
    currentUser.cacheItems(customerListOf(loadingFirstPage))
}

/**
 * Decides isLastPage after a load outside the pager. Here clickedMillis receives the returned row
 * count and pageSize receives the mode. Every mode except New marks the last page when fewer than
 * 10 rows came back, and a Load with 0 rows always does. Example: a Reload that returns 7 rows
 * gives isLastPage true.
 */
private fun applyCondition(
    currentCondition: MutableState<CommonCondition>,
    markAsLoad: CommonCondition,
    clickedMillis: Int,
    pageSize: LoadMode
) {
    val totalRecords = markAsLoad.totalNums.takeIf { it > 0 } ?: conditionOf(currentCondition).totalNums
    val lastPageForRequest = pageSize != LoadMode.New && clickedMillis < 10
    setCondition(
        currentCondition,
        CommonCondition(
            isLastPage = markAsLoad.isLastPage || lastPageForRequest || (pageSize == LoadMode.Load && clickedMillis == 0),
            totalNums = totalRecords
        )
    )
}

/**
 * An item whose positive id matches an existing entry replaces that entry in place. Every other
 * item, including any with an id of 0 or below, is appended.
 */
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

/**
 * Walks the new rows backwards and inserts each unmatched row at index 0, so the rows end up on
 * top in server order. Example: existing [C] and new [A, B] give [B, C], then [A, B, C].
 */
private fun mergeNewList(
    loadingFirstPage: MutableState<List<CustomerListItem>>,
    list: List<CustomerListItem>
) {
    val next = customerListOf(loadingFirstPage).toMutableList()
    list.asReversed().forEach { item ->
        val index = next.indexOfFirst { it.id > 0 && it.id == item.id }
        if (index >= 0) next[index] = item else next.add(0, item)
    }
    setCustomerList(loadingFirstPage, next)
}

/**
 * Ids of 0 or below are ignored, so entries without a real id are never filtered out.
 */
private fun removeLocalCustomer(loadingFirstPage: MutableState<List<CustomerListItem>>, id: Long) {
    if (id <= 0L) return
    setCustomerList(loadingFirstPage, customerListOf(loadingFirstPage).filterNot { it.id == id })
}

/**
 * Performs one request for the given mode and returns whether it succeeded; runLoad uses that
 * result to decide whether to retry. Load asks for the page after the last loaded one, and every
 * other mode asks for page 1.
 */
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
        // Read before the fetch so the first-page merge knows whether the current scroll position
        // has to be kept.
        val preserveScrollPosition = currentUser.isScrollPositionProtected()
        val clickedMillis = if (pageSize == LoadMode.Load) readLoadedCount(currentLoadedPages) + 1 else 1
        if (pageSize == LoadMode.Reload || pageSize == LoadMode.Refresh) {
            currentPage.smoothList.beginFirstPage()
        }
        val result = fetchCustomers(clickedMillis)
        when (pageSize) {
            LoadMode.Load -> {
                mergeAppendList(loadingFirstPage, result.list)
                if (result.list.isNotEmpty()) {
                    // The counter advances only when rows arrived, so an empty Load asks for the
                    // same page again next time.
                    setLoadedCount(currentLoadedPages, clickedMillis)
                }
            }
            LoadMode.New -> mergeNewList(loadingFirstPage, result.list)
            LoadMode.Reload, LoadMode.Refresh -> {
                setCustomerList(loadingFirstPage, currentUser.mergeReturnedFirstPage(result.list, preserveScrollPosition))
                setLoadedCount(currentLoadedPages, 1)
                // The pager is re-initialized from the merged list rather than the raw response,
                // so it matches what is shown on screen.
                currentPage.smoothList.initialize(
                    toSmoothPage(previousPage, result, clickedMillis, customerListOf(loadingFirstPage))
                )
            }
        }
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

// 复位所有加载状态并关闭加载框
private fun finishLoading(
    loading: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>
) {
    setLoading(loading, false)
    setError(hasError, false)
    setRefreshing(refreshing, false)
    setLoadingMore(loadingMore, false)
    Uni.hideLoading()
}

/**
 * Runs one load in the given mode under mutex. The loading flag and the last-page check are tested
 * both before and inside the lock, so a caller that waited on the lock returns instead of
 * repeating the request. Scrolling to the top and the progress dialog apply only to Reload or New,
 * with scrollToTop set and a non-empty list.
 */
suspend fun runLoad(
    mutex: Mutex,
    loading: MutableState<Boolean>,
    condition: MutableState<CommonCondition>,
    listState: LazyListState,
    refreshing: MutableState<Boolean>,
    items: MutableState<List<CustomerListItem>>,
    loadingMore: MutableState<Boolean>,
    errorCount: MutableIntState,
    uiState: CustomerListUiState,
    pageState: CommonPageState,
    logger: Logger,
    pageIndex: MutableIntState,
    hasError: MutableState<Boolean>,
    mode: LoadMode,
    scrollToTop: Boolean,
    showProgress: Boolean
) {
    if (isLoading(loading)) return
    // 加载更多且已是最后一页：不再请求
    if (mode == LoadMode.Load && getCondition(condition).isLastPage) return

    mutex.withLock {
        if (isLoading(loading)) return
        if (mode == LoadMode.Load && getCondition(condition).isLastPage) return
        setLoading(loading, true)
        setRefreshing(refreshing, mode == LoadMode.Refresh)
        // The load-more indicator appears only when there are already items to append to.
        setLoadingMore(loadingMore, mode == LoadMode.Load && getItems(items).isNotEmpty())
        if ((mode == LoadMode.Reload || mode == LoadMode.New) && scrollToTop && getItems(items).isNotEmpty()) {
            // 仅在没有失败计数时滚动到顶部
            if (getErrorCount(errorCount) == 0) {
                listState.animateScrollToItem(0)
            }
            if (showProgress) {
                Uni.showLoading("加载中...")
            }
        }
        try {
            val maxCount = maxErrCount()
            var result = false
            // 请求失败时重试，最多请求 maxCount + 1 次
            for (count in 0..maxCount) {
                result = requestByMode(uiState, pageState, logger, pageIndex, items, condition, mode)
                if (result) break
                // Each failed attempt records its attempt count. The 500 ms pause is skipped after
                // the final attempt, and the counter goes back to 0 once the loop ends, whatever
                // the outcome. Example: maxErrCount 2 allows up to three attempts with two pauses
                // between them.
                setErrorCount(errorCount, count + 1)
                if (count < maxErrCount()) {
                    delay(500L)
                }
            }
            setErrorCount(errorCount, 0)
            if (!result) {
                Uni.showFailToast("网络异常，请稍后再试")
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the loading flags and the dialog
            // are always switched off.
            finishLoading(loading, hasError, refreshing, loadingMore)
        }
    }
}

/**
 * 检查是否有总览账本访问权限
 * @return true 表示有权限（在非总览账本中），false 表示无权限（在总览账本中）
 */
private suspend fun checkOverviewAuth(): Boolean {
    // 查询失败时按有权限处理
    val hasAuth = try {
        withContext(Dispatchers.IO) {
            bookService.overviewAuth()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        true
    }

    // When access is denied, the tip is shown through the suspending showTipAwait before false is
    // returned.
    if (!hasAuth) {
        showTipAwait("\u603b\u89c8\u8d26\u672c\u4ec5\u53ef\u67e5\u770b\u4fe1\u606f\uff01\u5982\u9700\u4fee\u6539/\u5220\u9664/\u65b0\u589e\u4fe1\u606f\u8bf7\u5207\u6362\u5230\u5bf9\u5e94\u7684\u8d26\u672c\u91cc\u64cd\u4f5c\u3002")
        return false
    }
    return true
}

/** 接待后的共同逻辑：标记已读 → 派发事件/刷新 → 切到我的客户 → 本地乐观移除 */
private suspend fun afterCustomerEntertain(
    logger: Logger,
    state: MutableState<List<CustomerListItem>>,
    customerId: Long
) {
    // 标记该客户已读（清零未读）；已读接口失败不阻塞后续
    try {
        withContext(Dispatchers.IO) {
            httpManager.post(
                "customer/read/customer",
                mapOf(
                    "id" to customerId
                )
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        logger.warn("[CustomerCommon] mark read failed", e.message ?: "")
    }
    // 刷新未读计数 + 客户列表
    EventUtil.fire("customer.customerUnreadCount", emptyMap<String, Any?>())
    EventUtil.fire("loadCustomerData", mapOf("forceReload" to true))
    // 延迟后切到"我的客户"
    delay(200)
    EventUtil.fire("customer-toMyCustomer", mapOf("forceReload" to true))
    // 本地乐观移除
    removeLocalCustomer(state, customerId)
}

/**
 * Entertain flow for one customer. When removeLocally is false, the overview-book permission check
 * runs first. The user must then confirm, and an id of 0 or below stops the flow with a toast. On
 * a 200 response, removeLocally only drops the row; otherwise the shared post-entertain steps run,
 * the id is remembered in uiState and the create page opens with the item's route payload.
 */
internal suspend fun onCustomerClick(removeLocally: Boolean, uiState: CustomerListUiState, logger: Logger, itemsState: MutableState<List<CustomerListItem>>, navigatorState: State<(String, Map<String, Any>) -> Unit>, item: CustomerListItem) {
    if (!removeLocally && !checkOverviewAuth()) return
    if (!showConfirmAwait("确定接待此客户吗？")) return
    if (item.id <= 0L) {
        Uni.showFailToast("客户信息异常")
        return
    }
    Uni.showLoading("接待中...")
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "customer/entertain/customer",
                mapOf("id" to item.id, "userId" to userService.user.userId)
            )
        }
        if (res.responseCode() == 200) {
            Uni.showSuccessToast("已接待")
            // The one-second delay lets the success toast show before the list changes or the page
            // navigates.
            delay(1000)
            if (removeLocally) {
                removeLocalCustomer(itemsState, item.id)
            } else {
                afterCustomerEntertain(logger, itemsState, item.id)
                uiState.rememberSelectedCustomer(item.id)
                navigateFunction(navigatorState)(
                    "pages/book/customer/create/create",
                    mapOf("customer" to item.routePayload())
                )
            }
        } else {
            Uni.showFailToast(res.responseMsg("接待失败，请稍后再试"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logger.error("[CustomerCommon] entertain error", t.message.orEmpty())
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Closes the loading dialog opened above on every outcome, including cancellation.
        Uni.hideLoading()
    }
}

/**
 * The nested customer map is used first, then data, then the whole payload, so both flat and
 * wrapped events can be read.
 */
private fun customerRecordFromEvent(event: Any?): Map<String, Any?> {
    val payload = event.asMap().orEmpty()
    return payload["customer"].asMap() ?: payload["data"].asMap() ?: payload
}

// Top-level ids of the event win over the ids inside the nested customer record.
private fun customerIdFromEvent(event: Any?): Long {
    val payload = event.asMap().orEmpty()
    val customer = customerRecordFromEvent(event)
    return payload["customerId"].asLong(payload["id"].asLong(customer["id"].asLong(customer["customerId"].asLong())))
}

/**
 * A customer whose type is not "common" is removed if present, because it no longer belongs in
 * this list. A "common" customer is merged over its existing raw record, with event fields
 * overriding, and replaced in place. When such a customer is absent, it is prepended only if
 * create is true. Returns whether the list changed.
 */
internal fun updateCustomerInCurrentList(uiState: CustomerListUiState, itemsState: MutableState<List<CustomerListItem>>, event: Any?, create: Boolean = false): Boolean {
    val customer = customerRecordFromEvent(event)
    val customerId = customerIdFromEvent(event)
    if (customerId <= 0L) return false
    val type = customer["type"].asString()
    val index = currentItems(itemsState).indexOfFirst { it.id == customerId }
    if (type != "common") {
        if (index >= 0) {
            setCurrentItems(itemsState, currentItems(itemsState).filterNot { it.id == customerId })
            uiState.cacheItems(currentItems(itemsState))
            return true
        }
        return false
    }
    if (index < 0 && !create) return false
    val existing = currentItems(itemsState).getOrNull(index)
    val nextItem = createCustomerListItem((existing?.raw ?: emptyMap()) + customer)
    val next = if (index < 0) listOf(nextItem) + currentItems(itemsState) else currentItems(itemsState).map { if (it.id == customerId) nextItem else it }
    setCurrentItems(itemsState, next)
    uiState.cacheItems(currentItems(itemsState))
    return true
}

/**
 * Returns false without touching state when the id is not positive or is not in the list.
 */
internal fun deleteCustomerInCurrentList(uiState: CustomerListUiState, itemsState: MutableState<List<CustomerListItem>>, event: Any?): Boolean {
    val customerId = customerIdFromEvent(event)
    if (customerId <= 0L || currentItems(itemsState).none { it.id == customerId }) return false
    setCurrentItems(itemsState, currentItems(itemsState).filterNot { it.id == customerId })
    uiState.cacheItems(currentItems(itemsState))
    return true
}
