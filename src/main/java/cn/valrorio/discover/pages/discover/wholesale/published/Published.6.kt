package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.getWholesaleService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun publishWholesale(
    scope: CoroutineScope,
    navigate: (String, Map<String, Any?>?) -> Unit,
    screen: String,
    listState: LazyListState,
    scrollState: ScrollState,
    paramState: MutableState<PublishedParam>,
    conditionState: MutableState<PublishedCondition>,
    carRowsState: MutableState<List<PublishedCarRow>>,
    loadingState: MutableState<Boolean>,
) {
    // Users without verified real-name status are sent to ID verification before they can publish.
    // This branch covers accounts where hideTrade is false.
    if (getUserService().user.identity.status != "已实名" && !getUserService().user.hideTrade) {
        Uni.showModal(
            content = "您暂未实名认证！无法使用该功能",
            cancelText = "取消",
            confirmText = "去认证",
        ) { result ->
            if (result.confirm) {
                navigateChild(navigate, screen, listState, scrollState, paramState, conditionState, carRowsState, loadingState, "pages/payment/idcard/idcard", emptyMap())
            }
        }
        return
    }
    // Reached only when hideTrade is true. The status rule is the same but the modal wording
    // differs, and it leads to the same ID-card page.
    if (getUserService().user.identity.status != "已实名") {
        Uni.showModal(
            content = "仅实名用户可以发布批发",
            cancelText = "取消",
            confirmText = "去实名",
        ) { result ->
            if (result.confirm) {
                navigateChild(navigate, screen, listState, scrollState, paramState, conditionState, carRowsState, loadingState, "pages/payment/idcard/idcard", emptyMap())
            }
        }
        return
    }
    // The behaviour log runs in its own coroutine, so navigation never waits on it or fails
    // because of it.
    scope.launch {
        getSystemService().reportBehaviorLog("点击", "发布批发")
    }
    navigateChild(navigate, screen, listState, scrollState, paramState, conditionState, carRowsState, loadingState, "pages/discover/wholesale/publish/books/books", emptyMap())
}

/**
 * Registers the live listeners first, then replays any sticky values, so a value posted before
 * this screen subscribed is still applied once. Returns the disposal that unregisters all five.
 */
private fun DisposableEffectScope.registerEventListeners(
    scope: CoroutineScope,
    paramState: MutableState<PublishedParam>,
    listState: LazyListState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingParamState: MutableState<PublishedParam>,
    pageIntState: MutableIntState,
    conditionState: MutableState<PublishedCondition>,
    loadingState: MutableState<Boolean>,
): DisposableEffectResult {
    // Reload uses the current parameters; no filter is changed here.
    val listener = EventUtil.on("wholesale.info.updated") {
        reload(scope, paramState, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState)
    }
    val locationListener = EventUtil.on("published.location") { value ->
        handleLocation(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    val brandListener = EventUtil.on("published.brand") { value ->
        handleBrand(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    val filterListener = EventUtil.on("published.filter") { value ->
        handleFilter(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    val environmentalStandardListener = EventUtil.on("published.environmentalStandard") { value ->
        handleEnvironmentalStandard(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    // Sticky values are read after registration so that none posted in between is missed. Each one
    // goes through the same handler as the live event.
    EventUtil.consumeSticky("published.location")?.let { value ->
        handleLocation(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    EventUtil.consumeSticky("published.brand")?.let { value ->
        handleBrand(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    EventUtil.consumeSticky("published.filter")?.let { value ->
        handleFilter(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    EventUtil.consumeSticky("published.environmentalStandard")?.let { value ->
        handleEnvironmentalStandard(loadingState, paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, value)
    }
    // Every listener must be removed here, or a disposed screen would keep reloading into stale
    // state.
    return onDispose {
        EventUtil.off(listener)
        EventUtil.off(locationListener)
        EventUtil.off(brandListener)
        EventUtil.off(filterListener)
        EventUtil.off(environmentalStandardListener)
    }
}

/**
 * Applies a picked location. It resets brand and page, then reloads the list from page 1.
 */
private fun handleLocation(
    loadingState: MutableState<Boolean>,
    paramState: MutableState<PublishedParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingParamState: MutableState<PublishedParam>,
    pageIntState: MutableIntState,
    conditionState: MutableState<PublishedCondition>,
    value: Any?,
) {
    val payload = asMap(value)
    // City wins, then province, then the nationwide label, so region is never blank. For example,
    // a blank city with province "浙江" gives region "浙江".
    val region = routeText(payload?.get("city"), routeText(payload?.get("province"))).ifBlank { "全国" }
    setLoading(loadingState, true)
    val nextParam = currentParam(paramState).copy(region = region, brand = "", page = 1)
    // When only a province was picked, the stored city equals the province name.
    getWholesaleService().setLocation(mapOf(
        "province" to routeText(payload?.get("province"), region).ifBlank { region },
        "city" to region,
    ))
    // State is updated before reload, so anything reading paramState during the reload sees the
    // new region.
    setParam(paramState, nextParam)
    reload(scope, paramState, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, nextParam)
}

private fun handleBrand(
    loadingState: MutableState<Boolean>,
    paramState: MutableState<PublishedParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingParamState: MutableState<PublishedParam>,
    pageIntState: MutableIntState,
    conditionState: MutableState<PublishedCondition>,
    value: Any?,
) {
    // A null or non-map value yields an empty list, and the event is then ignored completely: no
    // loading flag and no reload.
    val brands = normalizeBrandList(listOfNotNull(asMap(value)))
    if (brands.isNotEmpty()) {
        setLoading(loadingState, true)
        // A single brand is cleared in favour of the brands list, and paging restarts at 1.
        val nextParam = currentParam(paramState).copy(brands = brands, brand = "", page = 1)
        setParam(paramState, nextParam)
        reload(scope, paramState, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, nextParam)
    }
}

/**
 * Always shows loading and delegates to applyFilter, whatever the payload holds.
 */
private fun handleFilter(
    loadingState: MutableState<Boolean>,
    paramState: MutableState<PublishedParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingParamState: MutableState<PublishedParam>,
    pageIntState: MutableIntState,
    conditionState: MutableState<PublishedCondition>,
    value: Any?,
) {
    setLoading(loadingState, true)
    applyFilter(paramState, scope, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, toFilterResult(value))
}

/**
 * Only one standard is kept. Blank, "全部" and "不限" all mean no restriction, so the list becomes
 * empty.
 */
private fun handleEnvironmentalStandard(
    loadingState: MutableState<Boolean>,
    paramState: MutableState<PublishedParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    refreshingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    emptyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
    pendingParamState: MutableState<PublishedParam>,
    pageIntState: MutableIntState,
    conditionState: MutableState<PublishedCondition>,
    value: Any?,
) {
    setLoading(loadingState, true)
    val standard = routeText(value)
    val nextParam = currentParam(paramState).copy(
        brand = "",
        environmentalStandards = if (standard.isBlank() || standard == "全部" || standard == "不限") emptyList() else listOf(standard),
        page = 1,
    )
    // When the resulting parameters equal the current ones, it returns before setParam and reload,
    // so no request is sent.
    if (nextParam == currentParam(paramState)) return
    setParam(paramState, nextParam)
    reload(scope, paramState, listState, carRowsState, refreshingState, loadingMoreState, emptyState, errorState, pendingParamState, pageIntState, conditionState, nextParam)
}

private fun priceFilterButton(
    paramState: MutableState<PublishedParam>,
    conditionState: MutableState<PublishedCondition>,
    navigate: (String, Map<String, Any?>?) -> Unit,
    screen: String,
    listState: LazyListState,
    scrollState: ScrollState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    loadingState: MutableState<Boolean>,
) {
    // Opens the shared filter screen on its price section.
    openFilter(paramState, conditionState, navigate, screen, listState, scrollState, carRowsState, loadingState, type = "价格")
}

private fun defaultFilterButton(
    paramState: MutableState<PublishedParam>,
    conditionState: MutableState<PublishedCondition>,
    navigate: (String, Map<String, Any?>?) -> Unit,
    screen: String,
    listState: LazyListState,
    scrollState: ScrollState,
    carRowsState: MutableState<List<PublishedCarRow>>,
    loadingState: MutableState<Boolean>,
) {
    // An empty type opens the filter screen without preselecting a section.
    openFilter(paramState, conditionState, navigate, screen, listState, scrollState, carRowsState, loadingState, type = "")
}

/**
 * Publish entry in the header. Taps go through publishWholesale, which enforces the real-name
 * check before navigating.
 */
@Composable
private fun publishButton(
    paramState: MutableState<PublishedParam>,
    listState: LazyListState,
    scrollState: ScrollState,
    navigate: (String, Map<String, Any?>?) -> Unit,
    scope: CoroutineScope,
    screen: String,
    conditionState: MutableState<PublishedCondition>,
    carRowsState: MutableState<List<PublishedCarRow>>,
    loadingState: MutableState<Boolean>,
) {
    Text(
        text = "发布批发",
        modifier = Modifier
            .padding(end = 15.dp)
            .clickable {
                publishWholesale(scope, navigate, screen, listState, scrollState, paramState, conditionState, carRowsState, loadingState)
            },
        color = colorResource(R.color.color_C40000),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
    )
}
