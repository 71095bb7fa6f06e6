package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun onDatePickerBothConfirm(result: DatePickerBothResult) {
    editParams {
        it.startDate = result.startDate
        it.endDate = result.endDate
        // A new date range starts again from the first page.
        it.pageIndex = 1
    }
}

private fun onFilterClick() {
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            // Source data and the person list load one after another on IO, not in parallel.
            val sourceData = withContext(Dispatchers.IO) { loadSource() }

            val hechePersons = withContext(Dispatchers.IO) { getHechePersonList() }

            // 注册筛选回调
            val callbackId = registerCallback("filter", "filter") { res ->
                (res.asMap() ?: emptyMap()).let { resMap ->
                    val oldValue = param.copy()
                    // oldValue is copied before this edit, so the comparison below sees the state
                    // from before the filter result was applied.
                    val newValue = editParams {
                        it.filters = resMap["filters"].asStringList()
                        it.getcarChannels = resMap["getcarChannels"].asStringList()
                        it.carLabels = resMap["carLabels"].asStringList()
                        it.carports = resMap["carports"].asStringList()
                        it.payAccounts = resMap["payAccounts"].asStringList()
                        it.customerSources = resMap["customerSources"].asStringList()
                        it.saletype = resMap["saletype"].asString()
                        it.loan = resMap["loan"].asStringList()
                        it.churus = resMap["churus"].asStringList()
                        it.reports = resMap["reports"].asStringList()
                        it.items = resMap["items"].asStringList()
                        it.links = resMap["links"].toLinkBookFilterRefList()
                        it.kaipiaos = resMap["kaipiaos"].asStringList()
                        it.hechePersons = resMap["hechePersons"].toPersonFilterRefList()
                        val rawBrand = resMap["brand"].toBrandFilterInfo()
                        // A brand result with a blank carBrandId is replaced by an empty
                        // BrandFilterInfo, so clearing the brand on the filter page resets it here
                        // instead of keeping a half-filled entry.
                        it.brandInfo = rawBrand?.takeIf { entry ->
                            entry.carBrandId.isNotBlank()
                        } ?: BrandFilterInfo()
                        // Any new filter starts again from the first page.
                        it.pageIndex = 1
                    }
                    // 参数有变化时才重新加载
                    val hasChanged = newValue != oldValue
                    if (hasChanged) {
                        // The reload runs in its own coroutine on scope, so the callback returns
                        // without waiting for it.
                        scope.launch {
                            onFilterCallbackResult()
                        }
                    }
                }
            }

            // Both values are read once, so every entry in the map below comes from the same
            // state.
            val currentParam = param
            val currentCondition = condition

            // The loading box is closed before navigating. The catch block closes it too if either
            // load throws.
            Uni.hideLoading()
            // The same callbackId is sent under both "event" and "callbackId"; the filter page
            // reports back through the callback registered above.
            latestOnNavigate(
                "pages/book/common/search_filter/search_filter",
                mapOf(
                    "title" to "筛选",
                    "carportList2" to sourceData["carport"].asStringList(),
                    "carLabelList2" to sourceData["carLabel"].asStringList(),
                    "payAccountList2" to sourceData["payAccounts"].asStringList(),
                    "customerSourcesList2" to sourceData["customerSource"].asStringList(),
                    "getcarChannelList2" to sourceData["getcarChannel"].asStringList(),
                    "carportList" to currentCondition.carport,
                    "filterList" to currentCondition.filter,
                    "getcarChannelList" to currentCondition.getcarChannel,
                    "carLabelList" to currentCondition.carLabel,
                    "loanList" to currentCondition.loan,
                    "carports" to currentParam.carports,
                    "filters" to currentParam.filters,
                    "getcarChannels" to currentParam.getcarChannels,
                    "customerSources" to currentParam.customerSources,
                    "carLabels" to currentParam.carLabels,
                    "links" to currentParam.links.map { it.toMapValue() },
                    "kaipiaos" to currentParam.kaipiaos,
                    "hechePersons" to currentParam.hechePersons.map { it.toMapValue() },
                    "hechePersonList" to hechePersons.map { it.toMapValue() },
                    "payAccounts" to currentParam.payAccounts,
                    "saletype" to currentParam.saletype,
                    "churus" to currentParam.churus,
                    "reports" to currentParam.reports,
                    "loan" to currentParam.loan,
                    "brand" to currentParam.brandInfo.toMapValue(),
                    "items" to currentParam.items,
                    "showItems" to "complex",
                    "showBrand" to true,
                    "showPayAccount" to true,
                    "showCustomerSource" to true,
                    "showSaletype" to true,
                    "showChuru" to true,
                    "showReports" to true,
                    "showHechePersons" to true,
                    "event" to callbackId,
                    "callbackId" to callbackId,
                    "carType" to billList.resolveCarType(),
                    "bookId" to cacheBookId
                )
            )
        } catch (e: Exception) {
            // 出错时关闭加载框
            Uni.hideLoading()
        }
    }
}
