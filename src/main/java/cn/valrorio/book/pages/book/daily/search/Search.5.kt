package cn.valrorio.book.pages.book.daily.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val dailySearchLogger = Logger("DailySearchPage")

/**
 * Opens a tapped bill for editing, fetching its detail first when it has a usable id. Every
 * outcome opens the edit page, falling back to the tapped row when the detail cannot be used.
 */
internal fun cashbookDailySearchSearchPageOpenBillDetail(
    scope: CoroutineScope,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: LazyListState,
    currentBookId: MutableState<Long>,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    statisticsData: MutableState<DailyStatisticsData>,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    data: DailyItemData
) {
    Uni.hideKeyboard()
    // A bill id that is not numeric becomes 0 and takes the no-fetch path below.
    val requestedBillId = data.billId.toLongOrNull().orZero()
    // Refunded bills open the refund bill instead
    val billId = if (data.refund == 1 && data.refundId > 0L) data.refundId else requestedBillId
    // A non-positive id, including 0 from a bad string, opens the clicked row at once with no
    // fetch and no loading indicator.
    if (billId <= 0L) {
        cashbookDailySearchSearchPageOpenDailyCreatePage(
            returnStateKey = returnStateKey,
            backupParams = backupParams,
            listState = listState,
            currentBookId = currentBookId,
            queryParams = queryParams,
            searchText = searchText,
            selectedList = selectedList,
            statisticsData = statisticsData,
            billList = billList,
            lastPage = lastPage,
            pageNum = pageNum,
            noMoreInDate = noMoreInDate,
            childNavigationPending = childNavigationPending,
            latestOnNavigate = latestOnNavigate,
            data = data
        )
        return
    }
    scope.launch {
        Uni.showLoading()
        try {
            // The fetch runs on the IO dispatcher; the result is handled back on the scope's
            // dispatcher, where navigation happens.
            val detailResult = withContext(Dispatchers.IO) {
                fetchBillDetail(billId)
            }
            when {
                // A successful fetch with a raw bill wins even if parsing gave no bill; the
                // clicked row fills in for the missing parsed bill.
                detailResult.success && detailResult.raw != null -> {
                    cashbookDailySearchSearchPageOpenDailyCreatePage(
                        returnStateKey = returnStateKey,
                        backupParams = backupParams,
                        listState = listState,
                        currentBookId = currentBookId,
                        queryParams = queryParams,
                        searchText = searchText,
                        selectedList = selectedList,
                        statisticsData = statisticsData,
                        billList = billList,
                        lastPage = lastPage,
                        pageNum = pageNum,
                        noMoreInDate = noMoreInDate,
                        childNavigationPending = childNavigationPending,
                        latestOnNavigate = latestOnNavigate,
                        data = detailResult.bill ?: data,
                        detailBillId = billId,
                        detailRaw = detailResult.raw,
                        preferClickedDataWhenDetailPresent = true
                    )
                }

                // Success without a raw bill: only the parsed bill and the resolved id are passed
                // on.
                detailResult.success && detailResult.bill != null -> {
                    cashbookDailySearchSearchPageOpenDailyCreatePage(
                        returnStateKey = returnStateKey,
                        backupParams = backupParams,
                        listState = listState,
                        currentBookId = currentBookId,
                        queryParams = queryParams,
                        searchText = searchText,
                        selectedList = selectedList,
                        statisticsData = statisticsData,
                        billList = billList,
                        lastPage = lastPage,
                        pageNum = pageNum,
                        noMoreInDate = noMoreInDate,
                        childNavigationPending = childNavigationPending,
                        latestOnNavigate = latestOnNavigate,
                        data = detailResult.bill,
                        detailBillId = billId
                    )
                }

                // Reached only when the fetch did not succeed but still returned a raw bill, since
                // success with a raw bill is taken by the first branch. The raw bill goes straight
                // to the create route with detailLoaded set, skipping the shared open helper.
                detailResult.raw != null -> {
                    cashbookDailySearchSearchPageNavigateChild(
                        returnStateKey = returnStateKey,
                        backupParams = backupParams,
                        listState = listState,
                        currentBookId = currentBookId,
                        queryParams = queryParams,
                        searchText = searchText,
                        selectedList = selectedList,
                        statisticsData = statisticsData,
                        billList = billList,
                        lastPage = lastPage,
                        pageNum = pageNum,
                        noMoreInDate = noMoreInDate,
                        childNavigationPending = childNavigationPending,
                        latestOnNavigate = latestOnNavigate,
                        targetRoute = "pages/book/daily/create/create",
                        payload = mapOf(
                            "title" to "修改账单",
                            "from" to "搜索",
                            "goHome" to false,
                            "startDate" to queryParams.value.startDate,
                            "endDate" to queryParams.value.endDate,
                            "bill" to detailResult.raw,
                            "billId" to billId,
                            "detailLoaded" to true
                        )
                    )
                }

                else -> {
                    // No usable detail came back, so the clicked row is opened as is. The
                    // requested id is passed rather than the refund id, so a refund redirect does
                    // not apply here.
                    if (detailResult.msg.isNotBlank()) Uni.showFailToast(detailResult.msg)
                    cashbookDailySearchSearchPageOpenDailyCreatePage(
                        returnStateKey = returnStateKey,
                        backupParams = backupParams,
                        listState = listState,
                        currentBookId = currentBookId,
                        queryParams = queryParams,
                        searchText = searchText,
                        selectedList = selectedList,
                        statisticsData = statisticsData,
                        billList = billList,
                        lastPage = lastPage,
                        pageNum = pageNum,
                        noMoreInDate = noMoreInDate,
                        childNavigationPending = childNavigationPending,
                        latestOnNavigate = latestOnNavigate,
                        data = data,
                        detailBillId = requestedBillId
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception from the fetch or from opening the page ends here and falls back to
            // the clicked row with its own id.
            dailySearchLogger.error("[DailySearchPage] open detail error", e.message)
            Uni.showFailToast("网络异常，请重试")
            cashbookDailySearchSearchPageOpenDailyCreatePage(
                returnStateKey = returnStateKey,
                backupParams = backupParams,
                listState = listState,
                currentBookId = currentBookId,
                queryParams = queryParams,
                searchText = searchText,
                selectedList = selectedList,
                statisticsData = statisticsData,
                billList = billList,
                lastPage = lastPage,
                pageNum = pageNum,
                noMoreInDate = noMoreInDate,
                childNavigationPending = childNavigationPending,
                latestOnNavigate = latestOnNavigate,
                data = data,
                detailBillId = requestedBillId
            )
        } finally {
            // Runs on every path, including the catch branch, so the loading indicator from the
            // start of the block is always cleared.
            Uni.hideLoading()
        }
    }
}

internal fun cashbookDailySearchSearchPageOnSaleTypePick(
    controller: LabelPickerController,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    currentPage: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>
) {
    Uni.hideKeyboard()
    // Labels double as values and are compared directly with queryParams.saleType, so they must
    // match the stored strings.
    val options = listOf("全部", "支出", "收入")
    // A sale type not among the options gives -1, which is raised to 0, so the picker preselects
    // "全部".
    val selectedIndex = options.indexOf(queryParams.value.saleType).coerceAtLeast(0)
    controller.open(
        LabelPickerOptions(
            items = options.map { PickerItem(label = it, value = it) },
            selected = listOf(selectedIndex),
            onConfirm = { picked ->
                val label = picked.label
                if (label != queryParams.value.saleType) {
                    // Parameters are updated first, with the page index reset to 1, so the
                    // first-page load below reads the new filter.
                    cashbookDailySearchSearchPageUpdateParams(
                        queryParams = queryParams,
                        searchText = searchText,
                        selectedList = selectedList,
                        pageNum = pageNum,
                        updatedParams = mapOf(
                            "saleType" to label,
                            "pageIndex" to 1
                        )
                    )
                    cashbookDailySearchSearchPageLoadFirstPage(
                        scope = scope,
                        lastPage = lastPage,
                        noMoreInDate = noMoreInDate,
                        childNavigationPending = childNavigationPending,
                        currentPage = currentPage,
                        queryParams = queryParams,
                        searchText = searchText,
                        selectedList = selectedList,
                        pageNum = pageNum,
                        billList = billList,
                        statisticsData = statisticsData,
                        isRefreshing = isRefreshing,
                        isLoadingMore = isLoadingMore,
                        loadMode = LoadMode.DIALOG
                    )
                }
            }
        )
    )
}

private fun cashbookDailySearchSearchPageApplyPersonSelection(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    currentPage: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    value: Any
) {
    // A value that cannot be read as a person is treated as clearing the filter.
    val selectedPerson = value.toDailyPersonOrNull() ?: DailyPersonFilterRef()
    // A person with a blank name and no positive user id means no person filter. The persons list
    // is then empty while person still holds the empty ref.
    val selectedPersons = if (selectedPerson.name.isBlank() && selectedPerson.userId <= 0L) {
        emptyList()
    } else {
        listOf(selectedPerson)
    }
    // Nothing is reloaded when both the single person and the list match the current filter.
    if (selectedPerson == queryParams.value.person && selectedPersons == queryParams.value.persons) return
    // person and persons are written together so the two never disagree, and paging restarts at
    // page 1.
    cashbookDailySearchSearchPageUpdateParams(
        queryParams = queryParams,
        searchText = searchText,
        selectedList = selectedList,
        pageNum = pageNum,
        updatedParams = mapOf(
            "person" to selectedPerson,
            "persons" to selectedPersons,
            "pageIndex" to 1
        )
    )
    cashbookDailySearchSearchPageLoadFirstPage(
        scope = scope,
        lastPage = lastPage,
        noMoreInDate = noMoreInDate,
        childNavigationPending = childNavigationPending,
        currentPage = currentPage,
        queryParams = queryParams,
        searchText = searchText,
        selectedList = selectedList,
        pageNum = pageNum,
        billList = billList,
        statisticsData = statisticsData,
        isRefreshing = isRefreshing,
        isLoadingMore = isLoadingMore,
        loadMode = LoadMode.DIALOG
    )
}

private fun cashbookDailySearchSearchPageApplyItemSelection(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    currentPage: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    value: Any
) {
    val map = value.asMap()
    // Prefers "itemName" and falls back to "name"; surrounding spaces are trimmed before
    // comparing.
    val name = (map?.get("itemName").asString(defaultValue = map?.get("name").asString())).trim()
    // A blank name clears the item filter rather than searching for an empty item.
    val selectedItems = if (name.isBlank()) emptyList() else listOf(name)
    // An unchanged item filter returns early so the list is not reloaded.
    if (selectedItems == queryParams.value.item) return
    cashbookDailySearchSearchPageUpdateParams(
        queryParams = queryParams,
        searchText = searchText,
        selectedList = selectedList,
        pageNum = pageNum,
        updatedParams = mapOf(
            "item" to selectedItems,
            "pageIndex" to 1
        )
    )
    // Must follow the parameter update so the load uses the new item filter.
    cashbookDailySearchSearchPageLoadFirstPage(
        scope = scope,
        lastPage = lastPage,
        noMoreInDate = noMoreInDate,
        childNavigationPending = childNavigationPending,
        currentPage = currentPage,
        queryParams = queryParams,
        searchText = searchText,
        selectedList = selectedList,
        pageNum = pageNum,
        billList = billList,
        statisticsData = statisticsData,
        isRefreshing = isRefreshing,
        isLoadingMore = isLoadingMore,
        loadMode = LoadMode.DIALOG
    )
}
