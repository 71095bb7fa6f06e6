package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.CitywideCarParam
import cn.valrorio.discover.services.toRequestMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun applyFilter(
    scope: CoroutineScope,
    param: MutableState<CitywideCarParam>,
    isLoading: MutableState<Boolean>,
    smoothList: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    pendingReloadParam: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    dataList: MutableState<List<CitywideCarRow>>,
    noCars: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    result: CitywideFilterResult
) {
    val current = param.value
    // Blank filter fields fall back to fixed default labels, and paging restarts at page 1 so
    // results from the old filter are never appended to.
    val nextParam = current.copy(
        location = result.location.ifBlank { "全国" },
        brand = result.brand,
        cartype = result.cartype,
        price = result.priceRate.ifBlank { "不限" },
        year = result.carAge.ifBlank { "全部" },
        color = result.outColor,
        incolor = result.innerColor,
        transmission = normalizeDefault(result.gearbox, "全部", "全部", "不限"),
        milage = result.vehicleMileage.ifBlank { "不限" },
        displace = result.displacement.ifBlank { "不限" },
        emissions = result.environmentalStandard,
        fuel = result.fuel,
        drivem = result.driveMode,
        count = result.zuowei,
        pageindex = 1,
    )
    param.value = nextParam
    isLoading.value = true
    // The new param is passed in directly, so this load uses the value captured here even if param
    // changes before the coroutine runs.
    scope.launch { loadData(smoothList, param, loading, pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, scope, "reload", nextParam) }
}

private fun matchCars(
    scope: CoroutineScope,
    lastMatchKey: MutableState<String>,
    isLoading: MutableState<Boolean>,
    brandKey: MutableState<String>,
    param: MutableState<CitywideCarParam>,
    rows: MutableState<List<CitywideCarRow>>,
    noCars: MutableState<Boolean>,
    source: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    pendingReloadParam: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    customer: Map<String, Any?>
) {
    val matchParam = buildMatchParam(customer)
    val key = matchKey(matchParam)
    // The same match is already loading
    if (key == lastMatchKey.value && isLoading.value) return
    // A repeat of the same match is skipped only while it is still loading, so the same match is
    // reloaded once that load has finished.
    lastMatchKey.value = key
    brandKey.value = brandListKey(matchParam.brand)
    param.value = matchParam
    // Old rows and the empty state are cleared before loading, so results from the previous match
    // are not shown under the new one.
    rows.value = listOf()
    noCars.value = false
    isLoading.value = true
    scope.launch { loadData(source, param, loading, pendingReloadParam, pagingParam, rows, noCars, condition, funcAuth, scope, "reload", matchParam) }
}

private fun openLocation(fire: (String, Map<String, Any?>) -> Unit, funcAuth: Boolean, param: MutableState<CitywideCarParam>) {
    // Navigation happens only when check passes for funcAuth.
    if (!check(funcAuth, fire)) return
    val location = param.value.location
    // The single stored location is sent as both province and city.
    fire("pages/common/location/location", mapOf("event" to "citywide.location", "location" to mapOf("province" to location, "city" to location)))
}

private fun executeSearch(
    scope: CoroutineScope,
    param: MutableState<CitywideCarParam>,
    isLoading: MutableState<Boolean>,
    source: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    pendingReloadParam: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    dataList: MutableState<List<CitywideCarRow>>,
    noCars: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    keyword: String
) {
    // The keyword is trimmed and paging restarts at page 1.
    val nextParam = param.value.copy(pageindex = 1, keyword = keyword.trim())
    param.value = nextParam
    isLoading.value = true
    scope.launch { loadData(source, param, loading, pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, scope, "reload", nextParam) }
}

private fun submitSearch(
    searchFocused: MutableState<Boolean>,
    scope: CoroutineScope,
    param: MutableState<CitywideCarParam>,
    isLoading: MutableState<Boolean>,
    source: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    pendingReloadParam: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    dataList: MutableState<List<CitywideCarRow>>,
    noCars: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    keyword: String
) {
    // The flag is set before hiding the keyboard so that a blur which follows finds it set and
    // does not run the same search a second time.
    searchFocused.value = true
    Uni.hideKeyboard()
    executeSearch(scope, param, isLoading, source, loading, pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, keyword)
}

private fun blurSearch(
    searchFocused: MutableState<Boolean>,
    scope: CoroutineScope,
    param: MutableState<CitywideCarParam>,
    isLoading: MutableState<Boolean>,
    source: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    pendingReloadParam: MutableState<CitywideCarParam?>,
    pagingParam: MutableState<CitywideCarParam>,
    dataList: MutableState<List<CitywideCarRow>>,
    noCars: MutableState<Boolean>,
    condition: MutableState<Map<String, List<String>>>,
    funcAuth: Boolean,
    keyword: String
) {
    // A submit already ran the search; only clear the flag
    if (searchFocused.value) {
        searchFocused.value = false
        return
    }
    // A blur with no submit before it searches with the current keyword.
    executeSearch(scope, param, isLoading, source, loading, pendingReloadParam, pagingParam, dataList, noCars, condition, funcAuth, keyword)
}

private fun openCartype(fire: (String, Map<String, Any?>) -> Unit, funcAuth: Boolean, condition: MutableState<Map<String, List<String>>>, param: MutableState<CitywideCarParam>) {
    if (!check(funcAuth, fire)) return
    val list = condition.value["cartype"] ?: listOf()
    // With no type options available, the full filter page opens with type in focus instead of the
    // selector.
    if (list.isEmpty()) {
        fire("pages/book/common/filter/filter", mapOf("event" to "citywide.filter", "type" to "同行内网", "condition" to condition.value, "param" to param.value.toRequestMap(), "focus" to "类型"))
        return
    }
    // Only the first selected type is preselected, and none selected shows the default label.
    val value = param.value.cartype.firstOrNull().orEmpty().ifBlank { "不限" }
    fire("pages/book/common/search_selector/search_selector", mapOf("title" to "选择类型", "list" to list, "value" to value, "event" to "citywide.cartype"))
}
