package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.discover.services.CitywideCarParam
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.toRequestMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handlers of the citywide cars list: they open the brand and filter pages, clear or remove
// a selection and reload the list, open a car's details, and apply a market match or a
// location to the citywide cars search.
// Helpers used here and declared with the rest of the CitywideCars code:
//   private fun currentParam(state: MutableState<CitywideCarParam>): CitywideCarParam
//   private fun conditionMap(state: MutableState<Map<String, List<String>>>): Map<String, List<String>>
//   private fun setBusy(state: MutableState<Boolean>, z: Boolean)
//   private fun setLoading(state: MutableState<Boolean>, z: Boolean)
//   private fun check(z: Boolean, function: (String, Map<String, Any?>) -> Unit): Boolean
//   private fun removeSelected(param: CitywideCarParam, type: String): CitywideCarParam
//   private fun clearSelected(param: CitywideCarParam): CitywideCarParam
//   private fun routeText(value: Any?, defaultValue: String?): String
//   private fun setParam(state: MutableState<CitywideCarParam>, param: CitywideCarParam)
//   private fun setReturnKey(state: MutableState<String>, s: String)
//   private fun setSearchText(state: MutableState<String>, s: String)
//   private fun setLastTap(state: MutableLongState, l: Long)
//   private fun setFocusKey(state: MutableState<String>, s: String)
//   private fun setNavStamp(state: MutableLongState, l: Long)
//   loadData, matchCars, saveReturnState

private fun openBrand(
    navigate: (String, Map<String, Any?>) -> Unit,
    loading: Boolean,
    paramState: MutableState<CitywideCarParam>,
) {
    // When check returns false, the handler stops here and does not navigate.
    if (!check(loading, navigate)) return
    // Only the first selected brand is sent. With no brand selected, both ids go out as empty
    // strings.
    val brand = currentParam(paramState).brand.firstOrNull()
    navigate(
        "pages/common/carsystem/carsystem",
        mapOf(
            "level" to 2,
            "event" to "citywide.brand",
            "carBrandId" to (brand?.carBrandId ?: ""),
            "carSeriesId" to (brand?.carSeriesId ?: ""),
        ),
    )
}

/**
 * With the default empty focus, the filter page gets no field to focus on.
 */
private fun openFilter(
    navigate: (String, Map<String, Any?>) -> Unit,
    loading: Boolean,
    conditionState: MutableState<Map<String, List<String>>>,
    paramState: MutableState<CitywideCarParam>,
    focus: String = "",
) {
    // This uses the same check gate as openBrand and opens nothing when check returns false.
    if (!check(loading, navigate)) return
    navigate(
        "pages/book/common/filter/filter",
        mapOf(
            "event" to "citywide.filter",
            "type" to "同行内网",
            "condition" to conditionMap(conditionState),
            "param" to currentParam(paramState).toRequestMap(),
            "focus" to focus,
        ),
    )
}

private fun removeSelectedAndReload(
    scope: CoroutineScope,
    paramState: MutableState<CitywideCarParam>,
    dataSource: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    param: MutableState<CitywideCarParam>,
    loaded: MutableState<CitywideCarParam>,
    items: MutableState<List<CitywideCarRow>>,
    noMore: MutableState<Boolean>,
    conditionState: MutableState<Map<String, List<String>>>,
    authReady: Boolean,
    key: String,
) {
    // The new param is written to state and also passed to loadData, so the launched reload uses
    // this value even if paramState changes before the coroutine runs.
    val next = removeSelected(currentParam(paramState), key)
    setParam(paramState, next)
    scope.launch {
        loadData(
            dataSource,
            paramState,
            loading,
            param,
            loaded,
            items,
            noMore,
            conditionState,
            authReady,
            scope,
            "reload",
            next,
        )
    }
}

private fun clearSelectedAndReload(
    scope: CoroutineScope,
    paramState: MutableState<CitywideCarParam>,
    dataSource: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    param: MutableState<CitywideCarParam>,
    loaded: MutableState<CitywideCarParam>,
    items: MutableState<List<CitywideCarRow>>,
    noMore: MutableState<Boolean>,
    conditionState: MutableState<Map<String, List<String>>>,
    authReady: Boolean,
) {
    // The cleared param is stored first, then that same value is handed to the reload so both stay
    // in step.
    val next = clearSelected(currentParam(paramState))
    setParam(paramState, next)
    scope.launch {
        loadData(
            dataSource,
            paramState,
            loading,
            param,
            loaded,
            items,
            noMore,
            conditionState,
            authReady,
            scope,
            "reload",
            next,
        )
    }
}

private fun openCar(
    onCarDetailData: (Map<String, Any?>) -> Unit,
    navigate: (String, Map<String, Any?>) -> Unit,
    noAuth: Boolean,
    lastTapAt: MutableLongState,
    detailsNavigationLoading: MutableState<Boolean>,
    searchRunId: MutableState<String>,
    returnCarKey: MutableState<String>,
    dataSource: SmoothPagedListDataSource<CitywideCarRow>,
    listState: LazyListState,
    paramState: MutableState<CitywideCarParam>,
    conditionState: MutableState<Map<String, List<String>>>,
    noMore: MutableState<Boolean>,
    savedScroll: MutableState<String>,
    scrollToken: MutableState<String>,
    scrollAction: MutableLongState,
    returnFocusKey: MutableState<String>,
    navigationStartedAt: MutableLongState,
    car: CitywideCarRow,
) {
    // The open is refused when check returns false; none of the state below is touched.
    if (!check(noAuth, navigate)) return
    // The tap time, the details loading flag and the search run id are reset before the route
    // changes.
    setLastTap(lastTapAt, 0L)
    setLoading(detailsNavigationLoading, false)
    setSearchText(searchRunId, "")
    // The return key must be set before saveReturnState, which is handed returnCarKey and saves it
    // along with the scroll state.
    setReturnKey(returnCarKey, car.stableKey())
    saveReturnState(
        dataSource,
        listState,
        paramState,
        conditionState,
        noMore,
        savedScroll,
        scrollToken,
        scrollAction,
        returnCarKey,
    )
    // One nanoTime value serves as both the navigation stamp and the route's transition request
    // id, so the two can be matched up later.
    val requestKey = System.nanoTime()
    setFocusKey(returnFocusKey, car.stableKey())
    setNavStamp(navigationStartedAt, requestKey)
    // The raw car data is handed over before navigate is called, so it is already set when the
    // details page opens.
    onCarDetailData(car.raw)
    navigate(
        "pages/discover/citywide/details/details",
        mapOf("id" to car.id, "car" to car.raw, "__routeTransitionRequestId" to requestKey),
    )
}

private fun handleMarketMatch(
    scope: CoroutineScope,
    searchRunId: MutableState<String>,
    detailsNavigationLoading: MutableState<Boolean>,
    returnFocusKey: MutableState<String>,
    paramState: MutableState<CitywideCarParam>,
    items: MutableState<List<CitywideCarRow>>,
    noMore: MutableState<Boolean>,
    dataSource: SmoothPagedListDataSource<CitywideCarRow>,
    loading: MutableState<Boolean>,
    param: MutableState<CitywideCarParam>,
    loaded: MutableState<CitywideCarParam>,
    conditionState: MutableState<Map<String, List<String>>>,
    authReady: Boolean,
    data: Any?,
) {
    // If asMap yields null, no match runs and the list is left as it is.
    asMap(data)?.let {
        matchCars(
            scope,
            searchRunId,
            detailsNavigationLoading,
            returnFocusKey,
            paramState,
            items,
            noMore,
            dataSource,
            loading,
            param,
            loaded,
            conditionState,
            authReady,
            it,
        )
    }
}

private fun handleLocation(
    scope: CoroutineScope,
    paramState: MutableState<CitywideCarParam>,
    loading: MutableState<Boolean>,
    dataSource: SmoothPagedListDataSource<CitywideCarRow>,
    busy: MutableState<Boolean>,
    param: MutableState<CitywideCarParam>,
    loaded: MutableState<CitywideCarParam>,
    items: MutableState<List<CitywideCarRow>>,
    noMore: MutableState<Boolean>,
    conditionState: MutableState<Map<String, List<String>>>,
    authReady: Boolean,
    data: Any?,
) {
    val location = asMap(data)
    // The province is used when the city is missing or empty.
    val city = routeText(location?.get("city"), routeText(location?.get("province")))
    // A blank result falls back to the fixed label instead of sending an empty city.
    val label = city.ifBlank { "全国" }
    // The page resets to 1 so the reload starts at the first page for the new location.
    val next = currentParam(paramState).copy(
        locationCityId = label,
        currentPage = 1,
    )
    setParam(paramState, next)
    // The loading flag is raised before the reload is launched.
    setBusy(loading, true)
    scope.launch {
        loadData(
            dataSource,
            paramState,
            busy,
            param,
            loaded,
            items,
            noMore,
            conditionState,
            authReady,
            scope,
            "reload",
            next,
        )
    }
}
