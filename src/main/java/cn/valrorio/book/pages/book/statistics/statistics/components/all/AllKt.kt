package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.Uni
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This must be assigned before a date picker is opened; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
private lateinit var dateFormatter: DateTimeFormatter

/**
 * 处理筛选点击。
 */
fun CashbookStatisticsAllPanelOnFilterClick(
    scope: CoroutineScope,
    currentBookId: Long,
    params: MutableState<AllQueryParams>,
    listState: SmoothPagedListDataSource<Bill>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<AllCondition>,
    summaryData: MutableState<StatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    isLastPage: MutableState<Boolean>,
    callbackRegistry: Map<String, Pair<String, String>>,
    onNavigateRef: State<(String, Map<String, Any?>) -> Unit>
) {
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            // Both lookups run one after the other on the IO dispatcher, keeping disk or network
            // work off the main thread.
            val currentFilterMap = withContext(Dispatchers.IO) { loadFilterMap() }
            val currentHechePersonList = withContext(Dispatchers.IO) { loadHechePersonList() }
            // The callback is registered before navigating, and the same event name is passed as
            // both "event" and "callbackId", so the filter page can report back to this handler.
            val eventName = CashbookStatisticsAllPanelRegisterCallback(
                callbackRegistry, currentBookId, "filter", "filter"
            ) { result ->
                val resultMap = result.asMap().orEmpty()
                // The copy is taken before editing, so the comparison below sees the old values
                // even if the edit changes the stored object in place.
                val originalSnapshot = CashbookStatisticsAllPanelLambda23(params).copy()
                val newParams = CashbookStatisticsAllPanelEditParams(params) {
                    it.filters = resultMap["filters"].asStringList()
                    it.getcarChannels = resultMap["getcarChannels"].asStringList()
                    it.carLabels = resultMap["carLabels"].asStringList()
                    it.carports = resultMap["carports"].asStringList()
                    it.payAccounts = resultMap["payAccounts"].asStringList()
                    it.customerSources = resultMap["customerSources"].asStringList()
                    it.saletype = resultMap["saletype"].asString()
                    it.loan = resultMap["loan"].asStringList()
                    it.churus = resultMap["churus"].asStringList()
                    it.reports = resultMap["reports"].asStringList()
                    it.items = resultMap["items"].asStringList()
                    it.links = resultMap["links"].toLinkBookFilterRefList()
                    it.kaipiaos = resultMap["kaipiaos"].asStringList()
                    it.hechePersons = resultMap["hechePersons"].toPersonFilterRefList()
                    // A brand without a non-blank carBrandId is treated as no brand, and an empty
                    // BrandFilterInfo is stored instead of null.
                    it.brandInfo = resultMap["brand"].toBrandFilterInfo().takeIf { item -> item?.carBrandId.orEmpty().isNotBlank() }
                        ?: BrandFilterInfo()
                    // Any filter change restarts paging from the first page, so old page numbers
                    // never carry over to a new result set.
                    it.pageIndex = 1
                }
                // The list is reloaded only when the returned filters differ from the snapshot;
                // reopening the filter page and confirming unchanged values triggers no request.
                if (newParams != originalSnapshot) {
                    // The refresh runs in its own coroutine, so the filter callback returns
                    // without waiting for the reload.
                    scope.launch {
                        CashbookStatisticsAllPanelRefreshFilteredList(
                            listState,
                            isLoading,
                            isLoadingMore,
                            isRefreshing,
                            pageNum,
                            params,
                            condition,
                            summaryData,
                            billList,
                            isLastPage
                        )
                    }
                }
            }
            val currentParams = CashbookStatisticsAllPanelLambda23(params)
            val currentCondition = CashbookStatisticsAllPanelLambda20(condition)
            // Loading is hidden before navigating, so the indicator does not stay over the filter
            // page.
            Uni.hideLoading()
            CashbookStatisticsAllPanelLambda11(onNavigateRef)(
                "pages/book/common/search_filter/search_filter",
                mapOf(
                    "title" to "筛选",
                    "carportList2" to currentFilterMap["carport"].asStringList(),
                    "carLabelList2" to currentFilterMap["carLabel"].asStringList(),
                    "payAccountList2" to currentFilterMap["payAccounts"].asStringList(),
                    "customerSourcesList2" to currentFilterMap["customerSource"].asStringList(),
                    "getcarChannelList2" to currentFilterMap["getcarChannel"].asStringList(),
                    "carportList" to currentCondition.carport,
                    "filterList" to currentCondition.filter,
                    "getcarChannelList" to currentCondition.getcarChannel,
                    "carLabelList" to currentCondition.carLabel,
                    "loanList" to currentCondition.loan,
                    "carports" to currentParams.carports,
                    "filters" to currentParams.filters,
                    "getcarChannels" to currentParams.getcarChannels,
                    "customerSources" to currentParams.customerSources,
                    "carLabels" to currentParams.carLabels,
                    "links" to currentParams.links.map { ref -> ref.toMapValue() },
                    "kaipiaos" to currentParams.kaipiaos,
                    "hechePersons" to currentParams.hechePersons.map { ref -> ref.toMapValue() },
                    "hechePersonList" to currentHechePersonList.map {
                        mapOf(
                            "name" to it.name,
                            "userId" to it.userId,
                            "portrait" to ""
                        )
                    },
                    "payAccounts" to currentParams.payAccounts,
                    "saletype" to currentParams.saletype,
                    "churus" to currentParams.churus,
                    "reports" to currentParams.reports,
                    "loan" to currentParams.loan,
                    "brand" to currentParams.brandInfo.toMapValue(),
                    "items" to currentParams.items,
                    "showItems" to "allcar",
                    "showBrand" to true,
                    "showPayAccount" to true,
                    "showCustomerSource" to true,
                    "showSaletype" to true,
                    "showChuru" to true,
                    "showReports" to true,
                    "showHechePersons" to true,
                    "event" to eventName,
                    "callbackId" to eventName,
                    "carType" to CashbookStatisticsAllPanelLambda14(billList).resolveCarType(),
                    "bookId" to currentBookId
                )
            )
        } catch (e: Exception) {
            // Any failure while loading or navigating only hides the indicator; the filter page is
            // not opened and the params stay unchanged.
            Uni.hideLoading()
        }
    }
}

/**
 * 根据编辑字段打开对应日期选择器。
 */
private fun CashbookStatisticsAllPanelOpenDatePickerBothByField(
    params: MutableState<AllQueryParams>,
    tempStartDateStr: MutableState<String>,
    tempEndDateStr: MutableState<String>,
    editingDateFieldType: MutableIntState,
    showDatePicker: MutableState<Boolean>,
    fieldType: Int
) {
    // Today's date is formatted once and passed to both the start and end date resolution.
    val today = LocalDate.now().format(dateFormatter)
    CashbookStatisticsAllPanelLambda54(
        tempStartDateStr,
        resolveDateTextForPicker(params.value.startDate, false, today)
    )
    CashbookStatisticsAllPanelLambda57(
        tempEndDateStr,
        resolveDateTextForPicker(params.value.endDate, true, today)
    )
    // Only fieldType 1 is stored as 1; every other value, including unknown ones, becomes 0.
    CashbookStatisticsAllPanelLambda60(editingDateFieldType, if (fieldType == 1) 1 else 0)
    Uni.hideKeyboard()
    // The picker is shown last, after both temporary dates and the edited field are set, so it
    // opens with those values already in place.
    CashbookStatisticsAllPanelLambda51(showDatePicker, true)
}
