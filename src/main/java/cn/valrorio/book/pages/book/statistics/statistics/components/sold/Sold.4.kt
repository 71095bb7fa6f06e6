package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.Pair

/**
 * Labels are shown in this order, and the chosen label string itself, not its index, is stored as
 * dateType and compared against it.
 */
private val soldDateTypeOptions = listOf("销售日期", "收车日期", "上牌日期")

/**
 * 筛选按钮点击：加载筛选选项后打开筛选页，回调中更新查询参数，参数有变化时重新加载列表。
 */
fun cashbookStatisticsSoldPanelOnFilterClick(
    scope: CoroutineScope,
    cacheBookId: Long,
    paramState: MutableState<SoldStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<SoldStatCondition>,
    summaryDataState: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    callbackRecords: MutableMap<String, Pair<String, String>>,
    priceTargetState: MutableState<SoldPriceTarget>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    // The keyboard is closed before the loading overlay and the filter page appear.
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            // The two option lists are loaded one after the other off the main thread; if either
            // throws, nothing is shown.
            val payload = withContext(kotlinx.coroutines.Dispatchers.IO) {
                loadFilterSourceOptions()
            }
            val hechePersonList = withContext(kotlinx.coroutines.Dispatchers.IO) {
                loadHechePersonList()
            }
            // The returned id is passed to the filter page both as "event" and as "callbackId";
            // the page's result comes back through this lambda.
            val conditionCallback = cashbookStatisticsSoldPanelRegisterCallback(callbackRecords, cacheBookId, priceTargetState, "filter", "filter") { data ->
                val dataMap = data.asMap() ?: emptyMap()
                // The edit lambda assigns fields on the params object, so this copy keeps the old
                // values apart; without it the snapshot could be the very object being edited and
                // the change check below would never see a difference.
                val beforeParams = cashbookStatisticsSoldPanelParams(paramState).copy()
                val afterParams = cashbookStatisticsSoldPanelEditParams(paramState) {
                    it.filters = dataMap["filters"].asStringList()
                    it.getcarChannels = dataMap["getcarChannels"].asStringList()
                    it.carLabels = dataMap["carLabels"].asStringList()
                    it.carports = dataMap["carports"].asStringList()
                    it.payAccounts = dataMap["payAccounts"].asStringList()
                    it.customerSources = dataMap["customerSources"].asStringList()
                    it.saletype = dataMap["saletype"].asString()
                    it.loan = dataMap["loan"].asStringList()
                    it.churus = dataMap["churus"].asStringList()
                    it.reports = dataMap["reports"].asStringList()
                    it.profits = dataMap["profits"].asStringList()
                    it.items = dataMap["items"].asStringList()
                    it.links = dataMap["links"].toLinkBookFilterRefList()
                    it.kaipiaos = dataMap["kaipiaos"].asStringList()
                    it.hechePersons = dataMap["hechePersons"].toPersonFilterRefList()
                    // A brand with a blank carBrandId counts as no brand filter, as does a missing
                    // or unreadable value.
                    it.brandInfo = dataMap["brand"].toBrandFilterInfo()?.takeIf { info -> info.carBrandId.isNotBlank() } ?: BrandFilterInfo()
                    // New filters always restart at the first page.
                    it.pageIndex = 1
                }
                // Confirming the filter page without changing anything leaves the current list as
                // is; only a real change triggers a reload.
                if (afterParams != beforeParams) {
                    // The callback is not a coroutine, so the reload is started on the shared
                    // scope.
                    scope.launch {
                        reloadSoldFilterList(
                            smoothList = smoothList,
                            loadingState = loadingState,
                            loadingMoreState = loadingMoreState,
                            refreshingState = refreshingState,
                            pageNumState = pageNumState,
                            paramState = paramState,
                            conditionState = conditionState,
                            summaryDataState = summaryDataState,
                            billListState = billListState,
                            lastPageState = lastPageState,
                        )
                    }
                }
            }
            // Current params and conditions are read only after both loads finish, so the page
            // opens with the latest state.
            val paramsNow = cashbookStatisticsSoldPanelParams(paramState)
            val conditionNow = cashbookStatisticsSoldPanelCondition(conditionState)
            // The overlay is cleared before navigating so it does not stay over the filter page.
            Uni.hideLoading()
            cashbookStatisticsSoldPanelNavigate(latestOnNavigate)(
                "pages/book/common/search_filter/search_filter",
                mapOf(
                    "title" to "筛选",
                    "carportList2" to payload["carport"].asStringList(),
                    "carLabelList2" to payload["carLabel"].asStringList(),
                    "payAccountList2" to payload["payAccounts"].asStringList(),
                    "customerSourcesList2" to payload["customerSource"].asStringList(),
                    "getcarChannelList2" to payload["getcarChannel"].asStringList(),
                    "carportList" to conditionNow.carport,
                    "filterList" to conditionNow.filter,
                    "getcarChannelList" to conditionNow.getcarChannel,
                    "carLabelList" to conditionNow.carLabel,
                    "loanList" to conditionNow.loan,
                    "carports" to paramsNow.carports,
                    "filters" to paramsNow.filters,
                    "getcarChannels" to paramsNow.getcarChannels,
                    "customerSources" to paramsNow.customerSources,
                    "carLabels" to paramsNow.carLabels,
                    "links" to paramsNow.links.map { it.toMapValue() },
                    "kaipiaos" to paramsNow.kaipiaos,
                    "hechePersons" to paramsNow.hechePersons.map { it.toMapValue() },
                    "hechePersonList" to hechePersonList.map { mapOf("name" to it.name, "userId" to it.userId, "portrait" to "") },
                    "payAccounts" to paramsNow.payAccounts,
                    "saletype" to paramsNow.saletype,
                    "churus" to paramsNow.churus,
                    "reports" to paramsNow.reports,
                    "profits" to paramsNow.profits,
                    "loan" to paramsNow.loan,
                    "brand" to paramsNow.brandInfo.toMapValue(),
                    "items" to paramsNow.items,
                    "showItems" to "sold",
                    "showBrand" to true,
                    "showPayAccount" to true,
                    "showCustomerSource" to true,
                    "showSaletype" to true,
                    "showChuru" to true,
                    "showReports" to true,
                    "showProfits" to true,
                    "showHechePersons" to true,
                    "event" to conditionCallback,
                    "callbackId" to conditionCallback,
                    "carType" to cashbookStatisticsSoldPanelBillList(billListState).resolveCarType(),
                    "bookId" to cacheBookId,
                ),
            )
        } catch (_: Exception) {
            // Any failure while loading options or building the page arguments ends here: the
            // loading overlay is cleared and the filter page is not opened.
            Uni.hideLoading()
        }
    }
}

/**
 * 日期类型切换：更新 dateType 并重置页码，类型有变化时重新加载列表。
 */
fun cashbookStatisticsSoldPanelOnDateTypeClick(
    scope: CoroutineScope,
    paramState: MutableState<SoldStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<SoldStatCondition>,
    summaryDataState: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
) {
    Uni.showActionSheet(
        soldDateTypeOptions,
        title = "选择日期类型",
        success = { res ->
            val selected = soldDateTypeOptions.getOrNull(res.tapIndex)
            if (selected != null && selected != cashbookStatisticsSoldPanelParams(paramState).dateType) {
                cashbookStatisticsSoldPanelEditParams(paramState) {
                    it.dateType = selected
                    // A new date type restarts the list at the first page.
                    it.pageIndex = 1
                }
                scope.launch {
                    reloadSoldFilterList(
                        smoothList = smoothList,
                        loadingState = loadingState,
                        loadingMoreState = loadingMoreState,
                        refreshingState = refreshingState,
                        pageNumState = pageNumState,
                        paramState = paramState,
                        conditionState = conditionState,
                        summaryDataState = summaryDataState,
                        billListState = billListState,
                        lastPageState = lastPageState,
                    )
                }
            }
        },
    )
}
