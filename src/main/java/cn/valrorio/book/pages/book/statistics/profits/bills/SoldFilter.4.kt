package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The picker's indexes follow this order.
 */
private val soldDateTypeOptions = listOf("销售日期", "收车日期", "上牌日期")

private fun localSoldFilterOnFilterClick(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    filters: SoldCondition,
    activeCarType: String,
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>
) {
    scope.launch {
        Uni.showLoading()
        val delFilters = withContext(Dispatchers.IO) {
            loadSoldFilterOptions(activeBookId, activeParams)
        }
        Uni.hideLoading()
        val localizedDelFilters = delFilters.first
        val delChecked = delFilters.second
        // An empty loan list from the loader falls back to the list in filters.
        val loanList = if (delFilters.third.isEmpty()) filters.loan else delFilters.third

        // The timestamp gives each opening of the filter page its own event name, so a listener
        // left from an earlier opening never receives this result. The same name is sent as both
        // "event" and "callbackId".
        val callbackEvent = "sold_filter_cb_${System.currentTimeMillis()}"
        // Declared before registering so the handler can capture it and unregister itself. It is
        // assigned before any result can arrive.
        var listenerId = ""
        // Receives the filter page's result once, applies it and unregisters itself.
        listenerId = EventUtil.on(callbackEvent) { payload ->
            val data = payload.asMap() ?: emptyMap()
            // Starts from the current params. Each key overrides only when present with a non-null
            // value, so an absent key keeps the earlier selection.
            var next = activeParams.value
            data["filters"]?.let { next = next.copy(filters = it.asStringList()) }
            data["getcarChannels"]?.let { next = next.copy(getcarChannels = it.asStringList()) }
            data["customerSources"]?.let { next = next.copy(customerSources = it.asStringList()) }
            data["carLabels"]?.let { next = next.copy(carLabels = it.asStringList()) }
            data["carports"]?.let { next = next.copy(carports = it.asStringList()) }
            data["payAccounts"]?.let { next = next.copy(payAccounts = it.asStringList()) }
            data["saletype"]?.let { next = next.copy(saletype = it.toString()) }
            data["loan"]?.let { next = next.copy(loan = it.asStringList()) }
            data["churus"]?.let { next = next.copy(churus = it.asStringList()) }
            data["items"]?.let { next = next.copy(items = it.asStringList()) }
            data["reports"]?.let { next = next.copy(reports = it.asStringList()) }
            data["links"]?.let { next = next.copy(links = it.toLinkBookFilterRefList()) }
            data["kaipiaos"]?.let { next = next.copy(kaipiaos = it.asStringList()) }
            data["brand"]?.let { brandValue ->
                val info = brandValue.toBrandFilterInfo()
                if (info != null) {
                    // A blank carBrandId means no brand, so the params are reset to "全部" with an
                    // empty BrandFilterInfo. trim drops the space when series is empty, e.g. brand
                    // "X" and series "" give "X".
                    next = if (info.carBrandId.isNotBlank()) {
                        next.copy(brand = "${info.brand} ${info.series}".trim(), brandInfo = info)
                    } else {
                        next.copy(brand = "全部", brandInfo = BrandFilterInfo())
                    }
                }
            }
            // Unlike the keys above, this one is applied whenever the key is present, even with a
            // null value.
            if (data.containsKey("hechePersons")) {
                next = next.copy(hechePersons = data["hechePersons"].toPersonFilterRefList())
            }
            localSoldFilterCommitParams(
                onParamsChange,
                onPersistDateSelection,
                onReloadNeeded,
                activeParams,
                searchText,
                next
            )
            // Unregistered after the commit, so each opening applies at most one result.
            EventUtil.off(callbackEvent, listenerId)
        }

        // Navigation happens only after the listener is registered, so the page's result cannot be
        // posted before anyone listens.
        onNavigate(
            "pages/book/common/search_filter/search_filter",
            mapOf(
                "title" to "筛选",
                "carportList" to filters.carport,
                "carportList2" to localizedDelFilters.carport,
                "filterList" to filters.filter,
                "getcarChannelList" to filters.getcarChannel,
                "getcarChannelList2" to localizedDelFilters.getcarChannel,
                "customerSourcesList" to filters.customerSource,
                "customerSourcesList2" to localizedDelFilters.customerSource,
                "carLabelList" to filters.carLabel,
                "carLabelList2" to localizedDelFilters.carLabel,
                "payAccountList2" to localizedDelFilters.payAccounts,
                "loanList" to loanList,
                "carports" to activeParams.value.carports,
                "filters" to activeParams.value.filters,
                "getcarChannels" to activeParams.value.getcarChannels,
                "customerSources" to activeParams.value.customerSources,
                "links" to activeParams.value.links.map { it.toMapValue() },
                "kaipiaos" to activeParams.value.kaipiaos,
                "hechePersons" to activeParams.value.hechePersons.map { it.toMapValue() },
                "hechePersonList" to delChecked.map {
                    // Only name, userId and portrait are passed for each person.
                    mapOf(
                        "name" to it.name,
                        "userId" to it.userId,
                        "portrait" to it.portrait
                    )
                },
                "carLabels" to activeParams.value.carLabels,
                "payAccounts" to activeParams.value.payAccounts,
                "churus" to activeParams.value.churus,
                "saletype" to activeParams.value.saletype,
                "loan" to activeParams.value.loan,
                "reports" to activeParams.value.reports,
                "brand" to activeParams.value.brandInfo.toMapValue(),
                "items" to activeParams.value.items,
                "showItems" to "sold",
                "showBrand" to true,
                "showCustomerSource" to true,
                "showSaletype" to true,
                "showChuru" to true,
                "showReports" to true,
                "showHechePersons" to true,
                "event" to callbackEvent,
                "callbackId" to callbackEvent,
                "carType" to activeCarType
            )
        )
    }
}

private fun localSoldFilterOnDateTypeClick(
    onOptionsRequest: (LabelPickerOptions) -> Unit,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>
) {
    // indexOf returns -1 for a date type not in the list. Coercing it to 0 preselects the first
    // option.
    val index = soldDateTypeOptions.indexOf(resolveDateType(activeParams.value.dateType)).coerceAtLeast(0)
    onOptionsRequest(
        LabelPickerOptions(
            items = soldDateTypeOptions.map { PickerItem(label = it, value = it) },
            selectedIndexes = listOf(index),
            onResult = { result ->
                val selected = result.label
                if (resolveDateType(activeParams.value.dateType) != selected) {
                    // Commits only when the choice actually changes, so picking the current type
                    // triggers no reload.
                    localSoldFilterCommitParams(
                        onParamsChange,
                        onPersistDateSelection,
                        onReloadNeeded,
                        activeParams,
                        searchText,
                        activeParams.value.copy(dateType = selected),
                        true
                    )
                }
            }
        )
    )
}
