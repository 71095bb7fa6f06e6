package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Unlike reload, this neither scrolls to the top nor retries a failed load.
 */
private fun refresh(
    scope: CoroutineScope,
    pagingParam: MutableState<WholesaleParam>,
    wholesaleDataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    wholesaleParam: MutableState<WholesaleParam>,
    wholesale: MutableState<List<WholesaleCarRow>>,
    isError: MutableState<Boolean>,
    condition: MutableState<WholesaleCondition>
) {
    scope.launch {
        // pageSize is reset to 1 for every query.
        val queryParam = paramValue(pagingParam).copy(pageSize = 1)
        loadData(
            wholesaleDataSource,
            pagingParam,
            isLoading,
            isRefreshing,
            wholesaleParam,
            wholesale,
            isError,
            condition,
            "refresh",
            queryParam
        )
    }
}

private fun reload(
    scope: CoroutineScope,
    pagingParam: MutableState<WholesaleParam>,
    listState: LazyListState,
    wholesale: MutableState<List<WholesaleCarRow>>,
    wholesaleDataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    wholesaleParam: MutableState<WholesaleParam>,
    isError: MutableState<Boolean>,
    condition: MutableState<WholesaleCondition>,
    queryParam: WholesaleParam = paramValue(pagingParam)
) {
    scope.launch {
        // Scrolling is skipped when there are no rows, since there is no item 0 to scroll to.
        if (carRows(wholesale).isNotEmpty()) {
            listState.scrollToItem(0)
        }

        val firstQueryParam = queryParam.copy(pageSize = 1)
        var loaded = loadData(
            wholesaleDataSource,
            pagingParam,
            isLoading,
            isRefreshing,
            wholesaleParam,
            wholesale,
            isError,
            condition,
            "reload",
            firstQueryParam
        )

        // Retry at most twice, 500 ms apart, until a load succeeds.
        var retries = 0
        // Together with the first attempt this makes at most three loads, all with the same
        // firstQueryParam.
        while (!loaded && retries < 2) {
            retries++
            delay(500)
            loaded = loadData(
                wholesaleDataSource,
                pagingParam,
                isLoading,
                isRefreshing,
                wholesaleParam,
                wholesale,
                isError,
                condition,
                "reload",
                firstQueryParam
            )
        }
    }
}

private fun applyFilter(
    pagingParam: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    wholesale: MutableState<List<WholesaleCarRow>>,
    wholesaleDataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    wholesaleParam: MutableState<WholesaleParam>,
    isError: MutableState<Boolean>,
    condition: MutableState<WholesaleCondition>,
    result: WholesaleFilterResult
) {
    // Blank filter fields get default labels before comparison, so a blank result and an explicit
    // default compare equal.
    val current = paramValue(pagingParam)
    val selectedLocation = result.location
    val location = selectedLocation.ifBlank { "全国" }
    val quotedPrice = result.priceRate
    val quotedPriceText = quotedPrice.ifBlank { "不限" }
    val transmission = result.gearbox
    val transmissionText = transmission.normalizeDefault("全部", "全部", "不限")
    val plateAge = result.carAge
    val plateAgeText = plateAge.ifBlank { "全部" }
    val displacement = result.displacement
    val displacementText = displacement.ifBlank { "不限" }
    val selectedMileage = result.vehicleMileage
    val mileageText = selectedMileage.ifBlank { "不限" }
    val container = result.carport
    val containerText = container.ifBlank { "全部" }
    val sort = result.sort
    val sortType = sort.ifBlank { "最新上架" }
    val next = current.copy(
        location = location,
        cartype = result.cartype,
        priceRate = quotedPriceText,
        gearbox = transmissionText,
        brand = result.brand,
        markets = result.markets,
        sort = sortType,
        carport = containerText,
        outColor = result.outColor,
        innerColor = result.innerColor,
        environmentalStandard = result.environmentalStandard,
        displacement = displacementText,
        fuel = result.fuel,
        vehicleMileage = mileageText,
        driveMode = result.driveMode,
        zuowei = result.zuowei,
        carAge = plateAgeText,
        pageSize = 1
    )
    val old = paramValue(pagingParam)
    val baseline = old.copy(pageSize = 1)
    // The comparison ignores pageSize, because both sides carry 1, so a filter result matching the
    // current parameters triggers no reload or scroll.
    if (next == baseline) {
        return
    }

    // The new parameters are stored before the reload starts, and reload also receives next
    // directly, so its first query does not depend on reading pagingParam again.
    setParam(pagingParam, next)
    reload(
        scope,
        pagingParam,
        listState,
        wholesale,
        wholesaleDataSource,
        isLoading,
        isRefreshing,
        wholesaleParam,
        isError,
        condition,
        next
    )
}

private fun openLocation(emit: (String, Map<String, Any>) -> Unit, wholesaleParam: MutableState<WholesaleParam>) {
    Uni.hideKeyboard()
    val currentLocation = paramValue(wholesaleParam).location.ifBlank { "全国" }
    val arg = mapOf(
        "event" to "wholesale.location",
        "location" to mapOf(
            "province" to if (currentLocation == "全国") "" else currentLocation,
            "city" to currentLocation
        )
    )
    emit("pages/common/location/location", arg)
}

private fun openBrand(emit: (String, Map<String, Any>) -> Unit, wholesaleParam: MutableState<WholesaleParam>) {
    Uni.hideKeyboard()
    // Only the first selected brand is passed on; with none selected both ids go out as empty
    // strings.
    val brand = paramValue(wholesaleParam).brand.firstOrNull()
    val arg = mapOf(
        "level" to 2,
        "event" to "wholesale.brand",
        "carBrandId" to (brand?.carBrandId ?: ""),
        "carSeriesId" to (brand?.carSeriesId ?: "")
    )
    emit("pages/common/carsystem/carsystem", arg)
}

private fun openFilter(
    emit: (String, Map<String, Any>) -> Unit,
    condition: MutableState<WholesaleCondition>,
    wholesaleParam: MutableState<WholesaleParam>,
    focus: String = ""
) {
    Uni.hideKeyboard()
    val arg = mapOf(
        "event" to "wholesale.filter",
        "type" to "全国批发",
        "condition" to conditionValue(condition).toRequestMap(),
        "param" to paramValue(wholesaleParam).toFilterParamMap(),
        "focus" to focus
    )
    emit("pages/book/common/filter/filter", arg)
}

private fun openEnvironmentalStandard(
    emit: (String, Map<String, Any>) -> Unit,
    condition: MutableState<WholesaleCondition>,
    wholesaleParam: MutableState<WholesaleParam>
) {
    Uni.hideKeyboard()
    val options = conditionValue(condition).environmentalStandard
    // With no standard options available, the full filter page opens focused on the "排放标准" section
    // instead of the selector.
    if (options.isEmpty()) {
        openFilter(emit, condition, wholesaleParam, "排放标准")
        return
    }

    // Only the first selected standard is shown as the current value, with "不限" when none or
    // blank.
    val value = paramValue(wholesaleParam).environmentalStandard.firstOrNull().orEmpty()
    val arg = mapOf(
        "title" to "选择排放标准",
        "list" to options,
        "value" to value.ifBlank { "不限" },
        "event" to "wholesale.environmentalStandard"
    )
    emit("pages/book/common/search_selector/search_selector", arg)
}

private fun executeSearch(
    pagingParam: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    wholesale: MutableState<List<WholesaleCarRow>>,
    wholesaleDataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    wholesaleParam: MutableState<WholesaleParam>,
    isError: MutableState<Boolean>,
    condition: MutableState<WholesaleCondition>,
    keyword: String
) {
    // The keyword is trimmed and pageSize is reset to 1, so every search starts from a fresh
    // query.
    val next = paramValue(pagingParam).copy(pageSize = 1, text = keyword.trim())
    setParam(pagingParam, next)
    reload(
        scope,
        pagingParam,
        listState,
        wholesale,
        wholesaleDataSource,
        isLoading,
        isRefreshing,
        wholesaleParam,
        isError,
        condition,
        next
    )
}

private fun submitSearch(
    keywordLoading: MutableState<Boolean>,
    pagingParam: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    wholesale: MutableState<List<WholesaleCarRow>>,
    wholesaleDataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    wholesaleParam: MutableState<WholesaleParam>,
    isError: MutableState<Boolean>,
    condition: MutableState<WholesaleCondition>,
    keyword: String
) {
    // The loading flag is set before the keyboard is hidden and the search starts.
    setLoading(keywordLoading, true)
    Uni.hideKeyboard()
    executeSearch(
        pagingParam,
        scope,
        listState,
        wholesale,
        wholesaleDataSource,
        isLoading,
        isRefreshing,
        wholesaleParam,
        isError,
        condition,
        keyword
    )
}
