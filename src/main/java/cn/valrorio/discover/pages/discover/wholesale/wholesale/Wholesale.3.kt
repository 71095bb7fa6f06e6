package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.services.asMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 搜索框失焦：若已标记跳过本次搜索，则只清除标记
private fun blurSearch(
    skipSearchNextState: MutableState<Boolean>,
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    keyword: String,
) {
    // The skip flag is single-use. A blur that sees it set only clears it, so the next blur
    // searches again.
    if (skipSearchNextState.value) {
        skipSearchNextState.value = false
        return
    }
    executeSearch(
        paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, keyword,
    )
}

private fun removeSelected(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    key: String,
) {
    // Page is forced back to 1. The compare below also sets page to 1 on the current value, so
    // being on a later page alone never counts as a change.
    val nextParam = removeSelected(paramState.value, key).copy(page = 1)
    // 参数未变化时不重新加载
    if (nextParam == paramState.value.copy(page = 1)) {
        return
    }
    paramState.value = nextParam
    reload(
        scope, paramState, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, nextParam,
    )
}

private fun clearSelected(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
) {
    // Clearing also empties the keyword, so a search term alone is enough to make this differ from
    // the current value and reload.
    val nextParam = clearSelected(paramState.value).copy(keyword = "", page = 1)
    if (nextParam == paramState.value.copy(page = 1)) {
        return
    }
    paramState.value = nextParam
    reload(
        scope, paramState, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, nextParam,
    )
}

private fun openCar(
    scope: CoroutineScope,
    isVerified: Boolean,
    navigate: (String, Map<String, Any>) -> Unit,
    isSendCar: Boolean,
    enterTimeState: MutableLongState,
    dwellTimeState: MutableLongState,
    openingState: MutableState<Boolean>,
    selectedKeyState: MutableState<String>,
    pendingKeyState: MutableState<String>,
    pendingTimeState: MutableLongState,
    row: WholesaleCarRow,
) {
    // The keyboard is hidden before the verification check, so it closes even when the modal is
    // shown instead of opening the car.
    Uni.hideKeyboard()
    // The log is launched and not awaited. It runs for every tap, verified or not.
    scope.launch {
        systemService.reportBehaviorLog("点击", "批发车辆")
    }
    // For unverified users, nothing below runs: timers, flags and pending key stay as they were.
    if (!isVerified) {
        Uni.showModal(
            content = "您暂未实名认证！无法使用该功能",
            cancelText = "取消",
            confirmText = "去认证",
        ) { result ->
            if (result.confirm) {
                navigate("pages/payment/idcard/idcard", emptyMap())
            }
        }
        return
    }
    // Timers and the opening flag are reset before the new navigation starts, so no values carry
    // over from the previous car.
    enterTimeState.longValue = 0L
    dwellTimeState.longValue = 0L
    openingState.value = false
    selectedKeyState.value = row.stableKey()
    // 以 nanoTime 作为本次路由转场的请求标识
    val requestId = System.nanoTime()
    // The pending key and time are set before navigate, and the time is the same requestId sent
    // below.
    pendingKeyState.value = row.stableKey()
    pendingTimeState.longValue = requestId
    // returnEvent names the "wholesale-car" event that this page listens for.
    navigate(
        "pages/discover/wholesale/details/details",
        mapOf(
            "car" to row.raw,
            "id" to row.id,
            "sendCar" to isSendCar,
            "returnEvent" to "wholesale-car",
            "__routeTransitionRequestId" to requestId,
        ),
    )
}

private fun openMyPublished(navigate: (String, Map<String, Any>) -> Unit) {
    navigate("pages/discover/wholesale/published/published", emptyMap())
}

private fun publishWholesale(
    isVerified: Boolean,
    scope: CoroutineScope,
    navigate: (String, Map<String, Any>) -> Unit,
) {
    // This has two gates. The verification flag is checked first, then the identity status string.
    // Both modals lead to the same page.
    if (!isVerified) {
        Uni.showModal(
            content = "您暂未实名认证！无法使用该功能",
            cancelText = "取消",
            confirmText = "去认证",
        ) { result ->
            if (result.confirm) {
                navigate("pages/payment/idcard/idcard", emptyMap())
            }
        }
        return
    }
    if (userService.user.identity.status != "已实名") {
        Uni.showModal(
            content = "仅实名用户可以发布批发",
            cancelText = "取消",
            confirmText = "去实名",
        ) { result ->
            if (result.confirm) {
                navigate("pages/payment/idcard/idcard", emptyMap())
            }
        }
        return
    }
    // Unlike openCar, the click is logged only after both checks pass.
    scope.launch {
        systemService.reportBehaviorLog("点击", "发布批发")
    }
    navigate("pages/discover/wholesale/publish/books/books", emptyMap())
}

private fun exitPage(onExit: () -> Unit) {
    // The return store is cleared before onExit runs.
    WholesaleReturnStateStore.clearOnPageExit()
    onExit()
}

private fun handleLocation(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    data: Any?,
) {
    val mapData = asMap(data)
    // Province is the fallback when city is missing. Blank after both means nationwide ("全国").
    val city = routeText(mapData?.get("city"), routeText(mapData?.get("province")))
    val newCity = if (city.isBlank()) "全国" else city
    val nextParam = paramState.value.copy(location = newCity, page = 1)
    if (nextParam == paramState.value.copy(page = 1)) {
        return
    }
    paramState.value = nextParam
    reload(
        scope, paramState, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, nextParam,
    )
}

private fun handleBrand(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    data: Any?,
) {
    val result = toWholesaleBrandResult(data)
    // An empty brand result is ignored, so this event can never clear the brand filter.
    if (result.isNotEmpty()) {
        val nextParam = paramState.value.copy(brands = result, page = 1)
        if (nextParam != paramState.value.copy(page = 1)) {
            paramState.value = nextParam
            reload(
                scope, paramState, listState, carRowsState, source, loadingState, refreshingState,
                pendingParamState, hasMoreState, conditionState, nextParam,
            )
        }
    }
}

private fun handleFilter(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    data: Any?,
) {
    // The current param is handed to toFilterResult, so the result is built from the existing
    // selection.
    applyFilter(
        paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, toFilterResult(data, paramState.value),
    )
}

private fun handleEnvironmentalStandard(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    data: Any?,
) {
    val selectedLabel = routeText(data)
    // Blank, "全部" and "不限" all mean no filter, stored as an empty list.
    val filters = if (!selectedLabel.isBlank() && selectedLabel != "全部" && selectedLabel != "不限") {
        listOf(selectedLabel)
    } else {
        emptyList()
    }
    val nextParam = paramState.value.copy(environmentalStandards = filters, page = 1)
    if (nextParam == paramState.value.copy(page = 1)) {
        return
    }
    paramState.value = nextParam
    reload(
        scope, paramState, listState, carRowsState, source, loadingState, refreshingState,
        pendingParamState, hasMoreState, conditionState, nextParam,
    )
}

// 注册页面事件监听，并消费进入页面前已发出的粘性事件
private fun DisposableEffectScope.wholesaleEventEffect(
    paramState: MutableState<WholesaleParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<WholesaleCarRow>>,
    source: SmoothPagedListDataSource<WholesaleCarRow>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pendingParamState: MutableState<WholesaleParam>,
    hasMoreState: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    returnShakeState: MutableState<Boolean>,
    returnOffsetState: MutableState<Float>,
    returnStartState: MutableLongState,
    returnDwellState: MutableLongState,
    routeTransitionOpenStartState: MutableLongState,
    activeRouteRequestIdState: MutableState<String>,
    enterTime: Long,
    scrollState: ScrollState,
    disposeKeyState: MutableState<String>,
): DisposableEffectResult {
    // Listeners are registered before the sticky events are consumed below.
    val locationListener = EventUtil.on("wholesale.location") { data ->
        handleLocation(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    val brandListener = EventUtil.on("wholesale.brand") { data ->
        handleBrand(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    val filterListener = EventUtil.on("wholesale.filter") { data ->
        handleFilter(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    val standardListener = EventUtil.on("wholesale.environmentalStandard") { data ->
        handleEnvironmentalStandard(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    val carListener = EventUtil.on("wholesale-car") { data ->
        handleCarReturn(returnShakeState, returnOffsetState, returnStartState, returnDwellState, data)
    }
    val routeListener = EventUtil.on("main.routeTransition.finished") { data ->
        handleRouteFinished(routeTransitionOpenStartState, activeRouteRequestIdState, data)
    }
    // Sticky events are applied in a fixed order: location, brand, filter, then standard. Each
    // handler reads the paramState the previous one wrote, and each one that changes it starts its
    // own reload, so up to four reloads can run here.
    EventUtil.consumeSticky("wholesale.location")?.let { data ->
        handleLocation(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    EventUtil.consumeSticky("wholesale.brand")?.let { data ->
        handleBrand(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    EventUtil.consumeSticky("wholesale.filter")?.let { data ->
        handleFilter(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    EventUtil.consumeSticky("wholesale.environmentalStandard")?.let { data ->
        handleEnvironmentalStandard(
            paramState, scope, listState, carRowsState, source, loadingState, refreshingState,
            pendingParamState, hasMoreState, conditionState, data,
        )
    }
    // For the car return, only whether a sticky event exists matters. Its data is ignored, unlike
    // in the live listener.
    if (EventUtil.consumeSticky("wholesale-car") != null) {
        triggerReturnShake(returnShakeState, returnOffsetState, returnStartState, returnDwellState)
    }
    // All six listener handles go to wholesaleOnDispose together with the states it needs when the
    // effect leaves composition.
    return wholesaleOnDispose(
        enterTime, source, listState, scrollState,
        locationListener, brandListener, filterListener, standardListener, carListener, routeListener,
        paramState, conditionState, disposeKeyState, hasMoreState, returnShakeState,
    )
}
