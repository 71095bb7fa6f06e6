package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

@Composable
internal fun Success(
    onHeaderHeightChange: (Int) -> Unit,
    onNavigate: (String, Map<String, Any?>?) -> Unit,
    onExit: (Map<String, Any?>?) -> Unit,
    navParams: Map<String, Any?>?
) {
    val dataSourceRef = remember { mutableStateOf(SmoothPagedListDataSource<CustomerListItem>()) }
    val logger = remember { Logger.get("CustomerSuccess") }
    val pageState = remember { SuccessPageState() }
    val isActive = remember { mutableStateOf(true) }
    val uiState = remember { CustomerListUiState(isActive = isActive) }

    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    val dateTypeOptions = remember {
        mapOf("option" to "全部", "week" to "近一周", "month" to "近一个月", "year" to "近一年")
    }
    val sortTypeOptions = remember {
        mapOf("new" to "最新成交", "spend" to "消费金额up", "spendSort" to "消费金额down")
    }

    val filterModel = remember {
        mutableStateOf(
            SuccessFilterModel(
                dateType = dateTypeOptions,
                sortType = sortTypeOptions,
            ),
        )
    }
    val dateTypeState = remember { mutableStateOf(filterModel.value.dateTypeValue) }

    val param = remember {
        // The default range ends today and starts 7 days earlier. The offset is 7 × 24 × 60 × 60 ×
        // 1000 = 604,800,000 ms.
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val defaultEnd = DateFormat.pattern(nowMs, "yyyy-MM-dd")
        val defaultStart =
            DateFormat.pattern(nowMs - 7L * 24 * 60 * 60 * 1000, "yyyy-MM-dd")
        mutableStateOf(
            SuccessParam(
                bookId = 0L,
                userId = userService.user.userId,
                followPersonInfo = null,
                dateType = filterModel.value.dateTypeValue,
                startDate = defaultStart,
                endDate = defaultEnd,
                type = "sold",
                sortType = "new",
            ),
        )
    }

    val bookInfo = remember {
        mutableStateOf(
            SuccessBookInfo(
                bookId = 0L,
                bookName = "",
                brand = listOf(
                    SuccessBrandInfo(brandId = null, brandName = "全部", type = "all"),
                ),
                personInfo = emptyList(),
                groupName = "",
            ),
        )
    }
    val shareServerInfo = remember { mutableStateOf<SuccessShareServerInfo?>(null) }

    val showManagePersonStatistics = remember { mutableStateOf(false) }
    val showSortDialog = remember { mutableStateOf(false) }
    val showDateDialog = remember { mutableStateOf(false) }
    val showServerDialog = remember { mutableStateOf(false) }
    val showStatisticsDialog = remember { mutableStateOf(false) }

    val isShareStatisticsPanel = remember { mutableStateOf(false) }
    val isShareBottomSheetVisible = remember { mutableStateOf(false) }

    val pagedDataList = remember { mutableStateOf<List<CustomerListItem>>(emptyList()) }
    val pagedHasNext = remember { mutableStateOf(true) }
    val pagedLoading = remember { mutableStateOf(false) }
    // Paging starts at index 1.
    val pagedPageIndex = remember { mutableIntStateOf(1) }

    val customerListSourceTrigger = remember { mutableIntStateOf(0) }
    var lastListSourceTrigger by remember { mutableIntStateOf(0) }

    val customerSuccessStatisticsState = remember {
        mutableStateOf(
            CustomerSuccessStatisticsData(
                count = 0,
                indexs = mapOf(
                    "totalSpend" to "0",
                    "healthSpend" to "0",
                    "innerSpend" to "0",
                    "zeroSpend" to "0",
                    "spend30d" to "0",
                    "priceAvg" to "0",
                    "revisitRate30d" to "0",
                    "aliveRate30d" to "0",
                ),
                display = mapOf("section1" to 3, "section2" to 2, "allset" to 0),
                target = emptyList(),
            ),
        )
    }

    val showRedDot = remember { mutableStateOf(false) }

    val isLoadingMore = remember { mutableStateOf(false) }
    val isLoadingNew = remember { mutableStateOf(false) }
    val hasMoreData = remember { mutableStateOf(true) }

    suspend fun applyQueryParams(params: Map<String, Any?>?) {
        // With no params, nothing is loaded here, and the statistics are not refreshed either.
        if (params.isNullOrEmpty()) return
        logger.info("[CustomerSuccess] applyQueryParams: $params")

        // The book is loaded before the other params are applied, so the statistics call at the
        // end of this function sees the bookInfo for the requested book.
        val bookIdStr = params.getString("book_id")
        if (bookIdStr.isNotBlank()) {
            logger.info("[CustomerSuccess] Load bookId from query: $bookIdStr")
            loadBookInfo(
                logger = logger,
                bookId = bookIdStr,
                bookInfo = bookInfo,
                param = param,
                shareServerInfo = shareServerInfo,
                isShareBottomSheetVisible = isShareBottomSheetVisible,
            )
        }

        // Unlike sortType, a blank dateType is still applied. The filter model, dateTypeState and
        // param are updated together so they stay in sync.
        if (params.containsKey("dateType")) {
            val dt = params.getString("dateType").trim()
            filterModel.value = filterModel.value.copy(dateTypeValue = dt)
            dateTypeState.value = dt
            param.value = param.value.copy(dateType = dt)
        }

        // A blank sortType is ignored, and the value already in param (by default "new") is kept.
        if (params.containsKey("sortType")) {
            val st = params.getString("sortType").trim()
            if (st.isNotBlank()) {
                param.value = param.value.copy(sortType = st)
            }
        }

        if (params.containsKey("isShareStatisticsPanel")) {
            val v = params.getString("isShareStatisticsPanel").trim()
            // Only "1" or "true" (any case) turns the panel on. Any other value present under this
            // key turns it off.
            val flag = v == "1" || v.equals("true", ignoreCase = true)
            isShareStatisticsPanel.value = flag
            if (flag) {
                loadServerList(logger, bookInfo, shareServerInfo)
            }
        }

        if (params.containsKey("from")) {
            Logger.get("UI").info(
                "[CustomerSuccess] 来自" + params.getString("from").trim() +
                    "页面跳入",
            )
        }

        CustomerSuccessStatistics(
            false,
            param,
            bookInfo,
            customerSuccessStatisticsState,
            showRedDot,
            uiState,
        )
    }

    suspend fun reload(
        keepScrollPosition: Boolean = true,
        contentFlushOnly: Boolean = true,
        useNewButton: Boolean = false,
    ) {
        // This is computed before the scroll below. The "new" mode is only used when there is
        // already content to show it over.
        val newButtonVisible =
            useNewButton && pagedDataList.value.isNotEmpty()
        // Scrolling only happens when the list has items. lastScrollY is reset so it matches the
        // new top position.
        if (keepScrollPosition && pagedDataList.value.isNotEmpty()) {
            listState.scrollToItem(index = 0)
            pageState.lastScrollY = 0
        }

        runWithRetry(
            isActive = isActive,
            bookInfo = bookInfo,
            isLoadingMore = isLoadingMore,
            isLoadingNew = isLoadingNew,
            param = param,
            customerSuccessStatisticsState = customerSuccessStatisticsState,
            showRedDot = showRedDot,
            pagedDataList = pagedDataList,
            uiState = uiState,
            logger = logger,
            pageState = pageState,
            isManualLoadMore = false,
            isSilent = false,
            dataSourceRef = dataSourceRef,
            pagedHasNext = pagedHasNext,
            pagedLoading = pagedLoading,
            pagedPageIndex = pagedPageIndex,
            loadMode = if (newButtonVisible) SuccessLoadMode.New else SuccessLoadMode.Reload,
            flushContent = keepScrollPosition && contentFlushOnly,
        )
    }

    // Starts a reload of the list from a non-suspending callback
    val onReloadRequest: (Boolean) -> Unit = { useNewButton ->
        coroutineScope.launch {
            // This uses reload's defaults, so the list is scrolled back to the top and its content
            // is flushed.
            reload(useNewButton = useNewButton)
        }
    }

    suspend fun loadFollowPersons(): List<SuccessPersonInfo> {
        val bid = bookInfo.value.bookId
        // With no book or no user, this returns an empty list without a request and without
        // showing the loading indicator.
        if (bid <= 0L) return emptyList()
        if (userService.user.userId <= 0L) return emptyList()
        Uni.showLoading("加载中...")
        return try {
            val payload = mapOf(
                "userId" to userService.user.userId,
                "bookId" to bookInfo.value.bookId,
                "type" to "sold",
                "followPersonInfo" to param.value.followPersonInfo.toRouteMap(),
                "dateType" to param.value.dateType,
                "startDate" to param.value.startDate,
                "endDate" to param.value.endDate,
            )
            // The request runs on Dispatchers.IO so the network call stays off the calling
            // dispatcher.
            val resp = withContext(Dispatchers.IO) { httpManager.post("customer/get/persons", payload) }
            // Any code other than 200 gives an empty list. This includes a missing or non-numeric
            // code, which responseCode maps to 0.
            if (responseCode(resp) == 200) {
                val data = asMap(resp["data"])
                val list = asRecordList((data ?: emptyMap())["list"]).map { p ->
                    p.toSuccessPersonInfo()
                }
                list
            } else emptyList()
        } catch (e: Throwable) {
            logger.error("[CustomerSuccess] loadFollowPersons error", e.message ?: "")
            emptyList()
        } finally {
            // This runs on success, on a non-200 response and on an exception, so the indicator
            // shown above is always hidden.
            Uni.hideLoading()
        }
    }

    suspend fun refreshPageAfterParamChange() {
        // The stale target list is cleared before reloading so old targets are not shown next to
        // the new filter's results.
        customerSuccessStatisticsState.value = customerSuccessStatisticsState.value.copy(target = emptyList())
        reload()
        // The counter wraps back to 0 once it passes 999999999, so repeated increments never
        // overflow Int. Each increment is still a visible change, except in the rare case where
        // the stored value lands back on the same number.
        customerListSourceTrigger.intValue = customerListSourceTrigger.intValue + 1
        if (customerListSourceTrigger.intValue > 999999999) customerListSourceTrigger.intValue = 0
    }

    fun onLoadDateType() {
        showDateDialog.value = true
    }

    fun onLoadSortType() {
        showSortDialog.value = true
    }

    suspend fun successOnLoadFollowPerson() {
        val personInfos = loadFollowPersons()
        // The server dialog closes either way. An empty result leaves the previous
        // followPersonList in place and does not open the statistics dialog.
        showServerDialog.value = false
        if (personInfos.isEmpty()) return
        pageState.followPersonList = personInfos
        showStatisticsDialog.value = true
    }

}

private fun asMap(value: Any?): Map<String, Any?>? = successAsMap(value)

private fun asRecordList(value: Any?): List<Map<String, Any?>> = successAsRecordList(value)

private fun Map<String, Any?>.toSuccessPersonInfo(): SuccessPersonInfo {
    val uid = get("userId")
    // The keys are tried in the order personName, shopName, name. A key that is present with a
    // null value becomes the string "null" through toString.
    val nameVal = when {
        containsKey("personName") -> get("personName")
        containsKey("shopName") -> get("shopName")
        containsKey("name") -> get("name")
        else -> ""
    }
    return SuccessPersonInfo(
        userId = uid,
        name = nameVal.toString(),
    )
}

private fun SuccessBrandInfo.toRouteMap(): Map<String, Any?> =
    mapOf(
        "brandId" to brandId,
        "brandName" to brandName,
        "type" to type,
        "children" to children?.map { it.toRouteMap() },
    )

private fun SuccessLinkInfo.toRouteMap(): Map<String, Any?> =
    mapOf(
        "key" to key,
        "name" to name,
        "children" to children?.map { it.toRouteMap() },
    )

/**
 * A null receiver still yields a map, with both userId and name set to null.
 */
private fun SuccessPersonInfo?.toRouteMap(): Map<String, Any?> =
    mapOf(
        "userId" to this?.userId,
        "name" to this?.name,
    )

/**
 * A missing or non-numeric code maps to 0, which callers treat as failure.
 */
private fun responseCode(resp: Map<String, Any?>): Int = resp["code"]?.toString()?.toIntOrNull() ?: 0
