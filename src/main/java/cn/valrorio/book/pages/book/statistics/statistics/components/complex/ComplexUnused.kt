package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.bookComplexBillService
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.getBookComplexBillService
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookService
import java.util.Calendar
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.State
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.models.PersonFilterRef
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.models.BrandFilterInfo
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexTopSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatDailySummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatVehicleSummaryData
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsDailyLineItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsLineItem
import cn.valrorio.common.models.ApprovalInfo
import cn.valrorio.common.models.DailyItemData
import java.time.YearMonth
import org.json.JSONObject
import cn.valrorio.book.services.ComplexDateRange
import cn.valrorio.book.services.ComplexDateRangeItem
import cn.valrorio.common.models.LinkBookFilterRef
import org.json.JSONArray

/**
 * These maps live at file level, so they outlive this composable. When the panel is shown again
 * for the same book, its scroll position and filter state come back.
 */
private val complexListScrollCache = mutableMapOf<Long, Pair<Int, Int>>() // bookId -> firstVisibleItemIndex, scrollOffset
private val complexPanelStateCache = mutableMapOf<Long, ComplexPanelStateCache>() // bookId -> cached request params and filter state

private val complexCallbackRecords = mutableMapOf<String, Pair<String, String>>()
// 按面板 key 缓存的面板状态。
private val complexPanelStateCache = mutableMapOf<Long, ComplexPanelStateCache>()

/**
 * Loads the selectable people and then opens the multi-contact page with them and the current
 * selection. A reload in dialog mode happens only if the returned selection differs.
 */
private fun cashbookStatisticsComplexPanelOpenPersonPicker(
    scope: CoroutineScope,
    cacheBookId: Long,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbacks: MutableMap<String, Pair<String, String>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    title: String,
    callbackId: String,
    currentList: List<PersonFilterRef>,
    prefetch: suspend () -> List<PersonFilterRef>,
    onConfirm: (List<PersonFilterRef>) -> Unit
) {
    scope.launch {
        Uni.showLoading()
        try {
            // Prefetching runs on the IO dispatcher so the caller's thread is not blocked while
            // options load.
            val options = withContext(Dispatchers.IO) {
                prefetch()
            }
            // The picker page reports its selection back through this callback.
            val registeredCallbackId = cashbookStatisticsComplexPanelRegisterCallback(
                callbacks = callbacks,
                bookId = cacheBookId,
                callbackId = callbackId,
                pageUrl = callbackId
            ) { data ->
                val selected = data.toPersonFilterRefList()
                // List equality is order-sensitive, so the same people in a different order count
                // as a change. An identical selection skips both onConfirm and the reload.
                if (selected != currentList) {
                    onConfirm(selected)
                    // The callback runs outside this coroutine, so the reload is started on the
                    // scope as a new job.
                    scope.launch {
                        cashbookStatisticsComplexPanelLoadFirstPage(
                            source = source,
                            loading = loading,
                            loadingMore = loadingMore,
                            refreshing = refreshing,
                            pageNum = pageNum,
                            param = param,
                            selectedList = selectedList,
                            condition = condition,
                            summaryData = summaryData,
                            billList = billList,
                            lastPage = lastPage,
                            mode = LoadMode.DIALOG
                        )
                    }
                }
            }
            // The loading indicator is hidden before navigating so it does not stay over the
            // picker page.
            Uni.hideLoading()
            cashbookStatisticsComplexPanelLambda16(latestOnNavigate).invoke(
                "pages/book/common/muti_contact/muti_contact",
                mapOf(
                    "title" to title,
                    "itemList" to options.map { it.toMapValue() },
                    "curList" to currentList.map { it.toMapValue() },
                    "event" to registeredCallbackId,
                    "callbackId" to registeredCallbackId,
                    "bookId" to cacheBookId
                )
            )
        } catch (e: Exception) {
            // Any failure in prefetch or callback registration only hides the loading indicator,
            // so the picker page never opens.
            Uni.hideLoading()
        }
    }
}

fun cashbookStatisticsComplexPanelOpenDateRangeSelector(
    cacheBookId: Long,
    scope: CoroutineScope,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbacks: MutableMap<String, Pair<String, String>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    Uni.hideKeyboard()
    // The callback is registered before navigating so its id can be passed to the date page.
    val registeredCallbackId = cashbookStatisticsComplexPanelRegisterCallback(
        callbacks = callbacks,
        bookId = cacheBookId,
        callbackId = "date_range",
        pageUrl = "date_range"
    ) { data ->
        val nextRange = data.toComplexDateRange(param.value.dateRange)
        // Only an actual change to the range edits the params and triggers a reload.
        if (nextRange != param.value.dateRange) {
            cashbookStatisticsComplexPanelEditParams(param, selectedList) { old ->
                old.dateRange = nextRange
                // A new date range makes earlier pages invalid, so paging restarts at page 1.
                old.pageIndex = 1
            }
            scope.launch {
                cashbookStatisticsComplexPanelLoadFirstPage(
                    source = source,
                    loading = loading,
                    loadingMore = loadingMore,
                    refreshing = refreshing,
                    pageNum = pageNum,
                    param = param,
                    selectedList = selectedList,
                    condition = condition,
                    summaryData = summaryData,
                    billList = billList,
                    lastPage = lastPage,
                    mode = LoadMode.DIALOG
                )
            }
        }
    }

    // The page opens preset to the current range and reports back through the registered id.
    cashbookStatisticsComplexPanelLambda16(latestOnNavigate).invoke(
        "pages/book/statistics/statistics/components/complex/components/date",
        mapOf(
            "dateRange" to param.value.dateRange.toMapValue(),
            "event" to registeredCallbackId,
            "callbackId" to registeredCallbackId,
            "bookId" to cacheBookId
        )
    )
}

/**
 * Fills the range, start and end texts from the current params, then shows the picker. Missing
 * dates fall back to today's date in ISO yyyy-MM-dd form.
 */
private fun cashbookStatisticsComplexPanelOpenDatePickerBothByField(
    param: MutableState<ComplexQueryParams>,
    rangeText: MutableState<String>,
    startText: MutableState<String>,
    endText: MutableState<String>,
    pickerMode: androidx.compose.runtime.MutableIntState,
    showPicker: MutableState<Boolean>,
    field: Int
) {
    val day = complexRangeText(param.value)
    val currentDateText = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
    cashbookStatisticsComplexPanelLambda62(rangeText, day)
    cashbookStatisticsComplexPanelLambda65(
        startText,
        resolveComplexDateTextForPicker(param.value.startDate, isEndDate = false, fallbackDateText = currentDateText)
    )
    cashbookStatisticsComplexPanelLambda68(
        endText,
        resolveComplexDateTextForPicker(param.value.endDate, isEndDate = true, fallbackDateText = currentDateText)
    )
    // A field of 1 selects mode 1, and every other value selects mode 0.
    cashbookStatisticsComplexPanelLambda71(pickerMode, if (field == 1) 1 else 0)
    Uni.hideKeyboard()
    // The picker is shown last so it opens with the texts already set.
    cashbookStatisticsComplexPanelLambda59(showPicker, true)
}

fun cashbookStatisticsComplexPanelOnDatePickerBothConfirm(
    scope: CoroutineScope,
    showPicker: MutableState<Boolean>,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: androidx.compose.runtime.MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    data: DatePickerBothResult
) {
    // The picker closes before the comparison, so it also closes when the dates are unchanged.
    cashbookStatisticsComplexPanelLambda59(showPicker, false)
    // When both the start and end dates match the current params, nothing is edited and nothing
    // reloads. The picker has already closed by this point.
    if (param.value.startDate == data.startDate && param.value.endDate == data.endDate) {
        return
    }
    cashbookStatisticsComplexPanelEditParams(param, selectedList) { old ->
        cashbookStatisticsComplexPanelOnDatePickerBothConfirmLambda84(data, old)
    }
    // The first page is reloaded with the new dates in dialog mode.
    scope.launch {
        cashbookStatisticsComplexPanelLoadFirstPage(
            source = source,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            param = param,
            selectedList = selectedList,
            condition = condition,
            summaryData = summaryData,
            billList = billList,
            lastPage = lastPage,
            mode = LoadMode.DIALOG
        )
    }
}

private fun Bill.toComplexDailyItemData(): DailyItemData {
    return DailyItemData(
        id = billId.toString(),
        desc = extra["itemName"].asString(),
        money = extra["moneyStr"].asString(),
        moneyStatus = saleStatus,
        bookkeeper = extra["bookkeeper"].asString(),
        date = extra["date"].asString(),
        createDate = extra["createTime"].asString(),
        remarks = extra["remarks"].asString(),
        remindContent = overview,
        refund = extra["refund"].asInt(),
        refundId = extra["refundId"].asInt(),
        approval = extra["approval"].asMap().toApprovalInfo(),
        imgs = extra["imgList"].asStringList(),
        click = click,
        closed = closed
    )
}

