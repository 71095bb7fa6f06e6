package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.Uni
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads the filter options and the hechePerson list, registers the result callback and
// opens the filter page with the current filter state.
internal fun onFilterClick(
    scope: CoroutineScope,
    cacheBookId: Long,
    paramState: MutableState<HistoryQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<HistoryCondition>,
    summaryDataState: MutableState<ComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    callbackRecords: Map<String, Pair<String, String>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    Uni.hideKeyboard()

    scope.launch {
        Uni.showLoading()
        try {
            // Both lists load one after the other off the main thread. The callback is registered
            // and the page opened only if both succeed.
            val filterApiResult = withContext(Dispatchers.IO) { loadFilterOptions() }
            val filterListData = filterApiResult
            val hechePersonApiResult = withContext(Dispatchers.IO) { loadHechePersonList() }
            val hechePersonListData = hechePersonApiResult

            // Applies the filter page's result and reloads the list only when the params changed
            val key = registerCallback(callbackRecords, cacheBookId, "filter", "filter") { result ->
                val map = result.asMap() ?: emptyMap()
                // The copy is taken before the edit, so the check below compares against the old
                // values even if the block changes the current object in place.
                val cur = paramState.value.copy()

                val updated = editParams(paramState) {
                    it.apply {
                        filters = map["filters"].asStringList()
                        getcarChannels = map["getcarChannels"].asStringList()
                        carLabels = map["carLabels"].asStringList()
                        carports = map["carports"].asStringList()
                        payAccounts = map["payAccounts"].asStringList()
                        customerSources = map["customerSources"].asStringList()
                        saletype = map["saletype"].asString()
                        loan = map["loan"].asStringList()
                        churus = map["churus"].asStringList()
                        reports = map["reports"].asStringList()
                        items = map["items"].asStringList()
                        links = map["links"].toLinkBookFilterRefList()
                        kaipiaos = map["kaipiaos"].asStringList()
                        hechePersons = map["hechePersons"].toPersonFilterRefList()
                        // A missing brand or one with a blank carBrandId becomes an empty
                        // BrandFilterInfo, so clearing the brand on the filter page clears it here
                        // too.
                        brandInfo = map["brand"].toBrandFilterInfo()
                            ?.takeIf { info -> info.carBrandId.isNotBlank() }
                            ?: BrandFilterInfo()
                        // Every applied result restarts at page 1. If the list had been paged
                        // further, the params differ even when no filter changed, so the list
                        // reloads.
                        pageIndex = 1
                    }
                }

                // An identical result, including page 1, skips the reload so the current list and
                // scroll position stay.
                if (updated == cur) return@registerCallback

                // The callback runs after this coroutine has finished, so the reload needs its own
                // launch in the same scope.
                scope.launch {
                    loadFilteredBills(
                        smoothList, loadingState, loadingMoreState, refreshingState,
                        pageNumState, paramState, conditionState, summaryDataState,
                        billListState, lastPageState
                    )
                }
            }

            // The params and conditions are read after the loads so the page receives the latest
            // state.
            val p = paramState.value
            val c = conditionState.value

            Uni.hideLoading()
            // The registered key goes out as both event and callbackId so the page's result
            // reaches the callback above.
            latestOnNavigate.value(
                "pages/book/common/search_filter/search_filter", mapOf(
                    "title" to "筛选",
                    "carportList2" to filterListData["carport"].asStringList(),
                    "carLabelList2" to filterListData["carLabel"].asStringList(),
                    "payAccountList2" to filterListData["payAccounts"].asStringList(),
                    "customerSourcesList2" to filterListData["customerSource"].asStringList(),
                    "getcarChannelList2" to filterListData["getcarChannel"].asStringList(),
                    "carportList" to c.carport,
                    "filterList" to c.filter,
                    "getcarChannelList" to c.getcarChannel,
                    "carLabelList" to c.carLabel,
                    "loanList" to c.loan,
                    "carports" to p.carports,
                    "filters" to p.filters,
                    "getcarChannels" to p.getcarChannels,
                    "customerSources" to p.customerSources,
                    "carLabels" to p.carLabels,
                    "links" to p.links.map { it.toMapValue() },
                    "kaipiaos" to p.kaipiaos,
                    "hechePersons" to p.hechePersons.map { it.toMapValue() },
                    "hechePersonList" to hechePersonListData.map {
                        // The portrait is always sent empty.
                        mapOf("name" to it.name, "userId" to it.userId, "portrait" to "")
                    },
                    "payAccounts" to p.payAccounts,
                    "saletype" to p.saletype,
                    "churus" to p.churus,
                    "reports" to p.reports,
                    "loan" to p.loan,
                    "brand" to p.brandInfo.toMapValue(),
                    "items" to p.items,
                    "showItems" to "history",
                    "showBrand" to true, "showPayAccount" to true,
                    "showCustomerSource" to true, "showSaletype" to true,
                    "showChuru" to true, "showReports" to true,
                    "showHechePersons" to true,
                    "event" to key, "callbackId" to key,
                    "carType" to billListState.value.resolveCarType(), "bookId" to cacheBookId
                )
            )
        } catch (e: Exception) {
            // On any failure the loading indicator is cleared and the filter page is not opened.
            Uni.hideLoading()
        }
    }
}

// Opens the single date picker, preset to the start date or to yesterday when none is set
internal fun openDatePickerSingle(
    paramState: MutableState<HistoryQueryParams>,
    selectedDate: MutableState<String>,
    showDatePickerSingle: MutableState<Boolean>
) {
    var ds = paramState.value.startDate.normalizeDateForPicker()
    if (ds.isBlank()) {
        // With no start date set, the picker opens on the day before today.
        ds = LocalDate.now().minusDays(1).format(dateFormatter)
    }
    // The date is set before the picker is shown so it opens on that date.
    selectedDate.value = ds
    Uni.hideKeyboard()
    showDatePickerSingle.value = true
}
