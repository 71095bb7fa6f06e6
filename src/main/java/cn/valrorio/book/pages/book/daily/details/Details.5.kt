package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val dailyDetailsLogger = Logger("DailyDetailsPage")

/**
 * The navigation param keys for the fetched bill payload and the flag saying details were already
 * loaded.
 */
private const val BILL_KEY = "bill"
private const val DETAIL_LOADED_KEY = "detailLoaded"

/**
 * Opens a tapped bill in the edit page. When there is a positive id it fetches the details first,
 * and every path ends in navigation.
 */
internal fun openBillDetail(
    scope: CoroutineScope,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: LazyListState,
    currentBookId: MutableState<Long>,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    statisticsData: MutableState<DailyStatisticsData>,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    data: DailyItemData,
) {
    Uni.hideKeyboard()
    val billId = data.billId.toLongOrNull().orZero()
    // Refund entries load the refund bill instead of the original one.
    val targetBillId = if (data.refund == 1 && data.refundId > 0) data.refundId else billId
    // No positive id to fetch (for example a refund row whose refundId is 0 and whose billId
    // doesn't parse to a positive number), so the editor opens straight from the list row, with no
    // loading indicator and no network call.
    if (targetBillId <= 0) {
        openDailyCreatePage(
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
            bill = data,
        )
        return
    }

    scope.launch {
        Uni.showLoading()
        try {
            // The fetch runs on the IO dispatcher, and the navigation below resumes on the scope's
            // own dispatcher.
            val result = withContext(Dispatchers.IO) {
                fetchBillDetail(targetBillId)
            }
            val bill = result.bill
            val raw = result.raw
            // Branch order matters. A successful fetch with a raw payload wins and forwards it
            // with detailLoaded set, using the parsed bill if there is one and the list row if
            // not.
            when {
                result.success && raw != null -> openDailyCreatePage(
                    returnStateKey,
                    backupParams,
                    listState,
                    currentBookId,
                    queryParams,
                    searchText,
                    selectedList,
                    statisticsData,
                    billList,
                    lastPage,
                    pageNum,
                    noMoreInDate,
                    childNavigationPending,
                    latestOnNavigate,
                    bill ?: data,
                    targetBillId,
                    raw,
                    detailLoaded = true,
                )
                result.success && bill != null -> openDailyCreatePage(
                    returnStateKey,
                    backupParams,
                    listState,
                    currentBookId,
                    queryParams,
                    searchText,
                    selectedList,
                    statisticsData,
                    billList,
                    lastPage,
                    pageNum,
                    noMoreInDate,
                    childNavigationPending,
                    latestOnNavigate,
                    bill,
                    targetBillId,
                )
                // The raw payload arrived but the result isn't marked successful, so this builds
                // the navigation params by hand. The date range comes from the current filter, and
                // the keys must match the ones openDailyCreatePage uses.
                raw != null -> navigateChild(
                    returnStateKey,
                    backupParams,
                    listState,
                    currentBookId,
                    queryParams,
                    searchText,
                    selectedList,
                    statisticsData,
                    billList,
                    lastPage,
                    pageNum,
                    noMoreInDate,
                    childNavigationPending,
                    latestOnNavigate,
                    "pages/book/daily/create/create",
                    mapOf(
                        "title" to "修改账单",
                        "from" to "明细",
                        "goHome" to false,
                        "startDate" to queryParams.value.startDate,
                        "endDate" to queryParams.value.endDate,
                        BILL_KEY to raw,
                        "billId" to targetBillId,
                        DETAIL_LOADED_KEY to true,
                    ),
                )
                else -> {
                    // A blank message means no toast, but the editor still opens with the list
                    // row.
                    if (result.msg.isNotBlank()) {
                        Uni.showFailToast(result.msg)
                    }
                    // This fallback passes billId, not targetBillId, so a refund row falls back to
                    // the original bill's id.
                    openDailyCreatePage(
                        returnStateKey,
                        backupParams,
                        listState,
                        currentBookId,
                        queryParams,
                        searchText,
                        selectedList,
                        statisticsData,
                        billList,
                        lastPage,
                        pageNum,
                        noMoreInDate,
                        childNavigationPending,
                        latestOnNavigate,
                        data,
                        billId = billId,
                    )
                }
            }
        } catch (e: Exception) {
            // A fetch or parse error never swallows the tap: it logs, shows a toast and still
            // opens the editor from the row data.
            dailyDetailsLogger.error("[DailyDetailsPage] open detail error", e.message)
            Uni.showFailToast("网络异常，请重试")
            openDailyCreatePage(
                returnStateKey,
                backupParams,
                listState,
                currentBookId,
                queryParams,
                searchText,
                selectedList,
                statisticsData,
                billList,
                lastPage,
                pageNum,
                noMoreInDate,
                childNavigationPending,
                latestOnNavigate,
                data,
                billId = billId,
            )
        } finally {
            // Runs on every path, including after an exception, so the loading indicator shown at
            // the start of the coroutine is always dismissed.
            Uni.hideLoading()
        }
    }
}

internal fun onSaleTypePick(
    controller: LabelPickerController,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    pageCounter: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    dialogOpen: MutableState<Boolean>,
    pageLoading: MutableState<Boolean>,
) {
    Uni.hideKeyboard()
    val options = listOf("全部", "支出", "收入")
    // indexOf gives -1 for a saleType not in the list, such as an empty one, so the picker
    // preselects index 0, "全部".
    val selected = options.indexOf(queryParams.value.saleType).coerceAtLeast(0)
    controller.open(
        LabelPickerOptions(
            items = options.map { PickerItem(label = it, value = it) },
            selectedIndexes = listOf(selected),
            onConfirm = { result: PickerResult ->
                if (result.label != queryParams.value.saleType) {
                    // Resets to page 1 before loading, because loadFirstPage reads the updated
                    // queryParams.
                    updateParams(
                        queryParams,
                        searchText,
                        selectedList,
                        pageNum,
                        mapOf("saleType" to result.label, "pageIndex" to 1),
                    )
                    loadFirstPage(
                        scope,
                        lastPage,
                        noMoreInDate,
                        childNavigationPending,
                        pageCounter,
                        queryParams,
                        searchText,
                        selectedList,
                        pageNum,
                        billList,
                        statisticsData,
                        dialogOpen,
                        pageLoading,
                        mode = LoadMode.DIALOG,
                    )
                }
            },
        ),
    )
}

/**
 * Each apply*Selection does nothing when the new value equals the current filter. Otherwise it
 * writes the value with pageIndex 1 and reloads the first page in DIALOG mode.
 */
private fun applyPersonSelection(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    pageCounter: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    dialogOpen: MutableState<Boolean>,
    pageLoading: MutableState<Boolean>,
    value: Any?,
) {
    val persons = value.toDailyPersonList()
    // List equality compares elements in order, so the same persons in a different order count as
    // a change and trigger a reload.
    if (persons == queryParams.value.persons) return
    updateParams(
        queryParams,
        searchText,
        selectedList,
        pageNum,
        mapOf("persons" to persons, "pageIndex" to 1),
    )
    loadFirstPage(
        scope,
        lastPage,
        noMoreInDate,
        childNavigationPending,
        pageCounter,
        queryParams,
        searchText,
        selectedList,
        pageNum,
        billList,
        statisticsData,
        dialogOpen,
        pageLoading,
        mode = LoadMode.DIALOG,
    )
}

private fun applyPayTypeSelection(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    pageCounter: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    dialogOpen: MutableState<Boolean>,
    pageLoading: MutableState<Boolean>,
    value: Any?,
) {
    val payTypes = value.asStringList()
    // As with persons, the comparison is order-sensitive.
    if (queryParams.value.payType == payTypes) return
    updateParams(
        queryParams,
        searchText,
        selectedList,
        pageNum,
        mapOf("payType" to payTypes, "pageIndex" to 1),
    )
    loadFirstPage(
        scope,
        lastPage,
        noMoreInDate,
        childNavigationPending,
        pageCounter,
        queryParams,
        searchText,
        selectedList,
        pageNum,
        billList,
        statisticsData,
        dialogOpen,
        pageLoading,
        mode = LoadMode.DIALOG,
    )
}

private fun applyItemSelection(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<DetailsDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    pageCounter: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    dialogOpen: MutableState<Boolean>,
    pageLoading: MutableState<Boolean>,
    value: Any?,
) {
    val item = value.asMap()
    // Reads itemName and passes the name field as the fallback argument. Trimming makes a
    // whitespace-only name count as blank.
    val itemName = item?.get("itemName").asString(item?.get("name").asString()).trim()
    // A blank name clears the item filter. Otherwise the filter holds exactly one item.
    val itemList = if (itemName.isBlank()) emptyList() else listOf(itemName)
    if (queryParams.value.item == itemList) return
    updateParams(
        queryParams,
        searchText,
        selectedList,
        pageNum,
        mapOf("item" to itemList, "pageIndex" to 1),
    )
    loadFirstPage(
        scope,
        lastPage,
        noMoreInDate,
        childNavigationPending,
        pageCounter,
        queryParams,
        searchText,
        selectedList,
        pageNum,
        billList,
        statisticsData,
        dialogOpen,
        pageLoading,
        mode = LoadMode.DIALOG,
    )
}
