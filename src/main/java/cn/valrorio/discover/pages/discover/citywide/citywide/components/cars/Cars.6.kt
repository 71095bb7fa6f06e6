package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.discover.services.CitywideCarParam
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun handleBrand(
  scope: CoroutineScope,
  paramState: MutableState<CitywideCarParam>,
  loadingState: MutableState<Boolean>,
  smoothList: SmoothPagedListDataSource<CitywideCarRow>,
  secondLoadingState: MutableState<Boolean>,
  pendingReloadState: MutableState<CitywideCarParam>,
  pagingState: MutableState<CitywideCarParam>,
  dataListState: MutableState<List<CitywideCarRow>>,
  noCarsState: MutableState<Boolean>,
  conditionState: MutableState<Map<String, List<String>>>,
  funcAuth: Boolean,
  item: Any?
) {
  val brandItems = item.toCitywideBrandResult()
  // An empty brand result changes nothing and starts no reload, so this event can never clear the
  // brand condition.
  if (brandItems.isEmpty()) {
    return
  }
  // 中文注释：品牌事件覆盖品牌条件、清空关键词并回到第一页。
  val nextParam = readParam(paramState).copy(
    page = 1,
    brandIds = brandItems,
    keyword = ""
  )
  // paramState is written before the coroutine starts, so an event arriving right after builds on
  // this change. loadData also gets nextParam directly, so the request uses this snapshot even if
  // paramState changes before the coroutine runs.
  writeParam(paramState, nextParam)
  // The loading flag is set synchronously, so it is already true before the launched reload runs.
  setLoading(loadingState, true)
  scope.launch {
    loadData(
      smoothList,
      paramState,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      scope,
      "reload",
      nextParam
    )
  }
}

private fun handleFilter(
  paramState: MutableState<CitywideCarParam>,
  scope: CoroutineScope,
  loadingState: MutableState<Boolean>,
  smoothList: SmoothPagedListDataSource<CitywideCarRow>,
  secondLoadingState: MutableState<Boolean>,
  pendingReloadState: MutableState<CitywideCarParam>,
  pagingState: MutableState<CitywideCarParam>,
  dataListState: MutableState<List<CitywideCarRow>>,
  noCarsState: MutableState<Boolean>,
  conditionState: MutableState<Map<String, List<String>>>,
  funcAuth: Boolean,
  item: Any?
) {
  // The filter result is built from the current param rather than a fresh one.
  val filter = item.toFilterResult(readParam(paramState))
  applyFilter(
    scope,
    paramState,
    loadingState,
    smoothList,
    secondLoadingState,
    pendingReloadState,
    pagingState,
    dataListState,
    noCarsState,
    conditionState,
    funcAuth,
    filter
  )
}

private fun handleCartype(
  scope: CoroutineScope,
  paramState: MutableState<CitywideCarParam>,
  loadingState: MutableState<Boolean>,
  smoothList: SmoothPagedListDataSource<CitywideCarRow>,
  secondLoadingState: MutableState<Boolean>,
  pendingReloadState: MutableState<CitywideCarParam>,
  pagingState: MutableState<CitywideCarParam>,
  dataListState: MutableState<List<CitywideCarRow>>,
  noCarsState: MutableState<Boolean>,
  conditionState: MutableState<Map<String, List<String>>>,
  funcAuth: Boolean,
  item: Any?
) {
  // A blank, "不限" or "全部" value becomes an empty typeNames list, which drops the car-type
  // condition instead of filtering on that text.
  val carType = item.routeText().let {
    // 中文注释：车型为空、“不限”或“全部”时视为取消车型筛选。
    if (it.isBlank() || it == "不限" || it == "全部") null else it
  }
  // 中文注释：车型事件覆盖车型条件并回到第一页。
  val nextParam = readParam(paramState).copy(
    page = 1,
    typeNames = carType?.let { listOf(it) }.orEmpty()
  )
  writeParam(paramState, nextParam)
  setLoading(loadingState, true)
  scope.launch {
    loadData(
      smoothList,
      paramState,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      scope,
      "reload",
      nextParam
    )
  }
}

/**
 * Subscribes the car list to market-match, location, brand, filter, car-type and route-transition
 * events. It then replays any pending sticky events through the same handlers and returns the
 * dispose result that receives every unsubscribe handle.
 */
private fun DisposableEffectScope.registerCarsEvents(
  scope: CoroutineScope,
  originParams: MutableState<CitywideCarParam>,
  loadingState: MutableState<Boolean>,
  marketLoading: MutableState<Boolean>,
  paramState: MutableState<CitywideCarParam>,
  dataListState: MutableState<List<CitywideCarRow>>,
  noCarsState: MutableState<Boolean>,
  smoothList: SmoothPagedListDataSource<CitywideCarRow>,
  secondLoadingState: MutableState<Boolean>,
  pendingReloadState: MutableState<CitywideCarParam>,
  pagingState: MutableState<CitywideCarParam>,
  conditionState: MutableState<Map<String, List<String>>>,
  funcAuth: Boolean,
  routeRequestId: MutableLongState,
  routeText: MutableState<String>,
  listState: LazyListState,
  sortAnchor: MutableLongState,
  destroyed: MutableState<Boolean>
): DisposableEffectResult {
  val marketMatchOff = EventUtil.on("market-match") { item ->
    handleMarketMatch(
      scope,
      originParams,
      loadingState,
      marketLoading,
      paramState,
      dataListState,
      noCarsState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      conditionState,
      funcAuth,
      item
    )
  }
  val locationOff = EventUtil.on("citywide.location") { item ->
    handleLocation(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      item
    )
  }
  val brandOff = EventUtil.on("citywide.brand") { item ->
    handleBrand(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      item
    )
  }
  val filterOff = EventUtil.on("citywide.filter") { item ->
    handleFilter(
      paramState,
      scope,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      item
    )
  }
  val cartypeOff = EventUtil.on("citywide.cartype") { item ->
    handleCartype(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      item
    )
  }

  // 路由过渡结束后，若事件携带的 requestId 与当前记录一致，则清空 routeText 并释放 requestId。
  val transitionFinishedOff = EventUtil.on("main.routeTransition.finished") { payload ->
    val map = asMap(payload)
    val payloadRequestId = map?.get("__routeTransitionRequestId").asLong()
    // A payload id of 0 is rejected because 0 is what the recorded id holds when no transition is
    // pending. A non-matching id belongs to another transition and must not clear routeText.
    if (payloadRequestId == 0L || payloadRequestId != readRequestId(routeRequestId)) {
      return@on
    }
    setRouteText(routeText, "")
    // Resetting the recorded id to 0 means a repeated finished event with the same id is ignored
    // by the check above.
    writeRequestId(routeRequestId, 0L)
  }

  // 中文注释：进入 Compose 后立刻消费一次市场匹配粘性事件。
  val initialMarketMatch = EventUtil.consumeSticky("market-match")
  if (initialMarketMatch != null) {
    handleMarketMatch(
      scope,
      originParams,
      loadingState,
      marketLoading,
      paramState,
      dataListState,
      noCarsState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      conditionState,
      funcAuth,
      initialMarketMatch
    )
  }
  // 中文注释：进入 Compose 后立刻消费一次地址粘性事件。
  val initialLocation = EventUtil.consumeSticky("citywide.location")
  if (initialLocation != null) {
    handleLocation(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      initialLocation
    )
  }
  // 中文注释：进入 Compose 后立刻消费一次品牌粘性事件。
  val initialBrand = EventUtil.consumeSticky("citywide.brand")
  if (initialBrand != null) {
    handleBrand(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      initialBrand
    )
  }
  // 中文注释：进入 Compose 后立刻消费一次筛选粘性事件。
  val initialFilter = EventUtil.consumeSticky("citywide.filter")
  if (initialFilter != null) {
    handleFilter(
      paramState,
      scope,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      initialFilter
    )
  }
  // 中文注释：进入 Compose 后立刻消费一次车型粘性事件。
  val initialCartype = EventUtil.consumeSticky("citywide.cartype")
  if (initialCartype != null) {
    handleCartype(
      scope,
      paramState,
      loadingState,
      smoothList,
      secondLoadingState,
      pendingReloadState,
      pagingState,
      dataListState,
      noCarsState,
      conditionState,
      funcAuth,
      initialCartype
    )
  }
  // Every off handle is passed here so the subscriptions can be released when the effect leaves
  // composition.
  return onDisposeCars(
    marketMatchOff,
    locationOff,
    brandOff,
    filterOff,
    cartypeOff,
    transitionFinishedOff,
    smoothList,
    listState,
    paramState,
    conditionState,
    noCarsState,
    marketLoading,
    originParams,
    sortAnchor,
    destroyed
  )
}

/**
 * 更新筛选参数中的关键词。
 */
private fun updateParamValue(
  paramState: MutableState<CitywideCarParam>,
  keyword: String
) {
  // Only the keyword changes here. The page is not reset and no reload is started.
  writeParam(paramState, readParam(paramState).copy(keyword = keyword))
}

private fun openPriceFilter(
  open: (String, Map<String, Any>) -> Unit,
  funcAuth: Boolean,
  conditionState: MutableState<Map<String, List<String>>>,
  paramState: MutableState<CitywideCarParam>
) {
  // 中文注释：价格菜单以“价格”标签打开筛选。
  openFilter(open, funcAuth, conditionState, paramState, "价格")
}

/**
 * The empty label keeps this entry separate from the labelled menus such as "价格".
 */
private fun openUnnamedFilter(
  open: (String, Map<String, Any>) -> Unit,
  funcAuth: Boolean,
  conditionState: MutableState<Map<String, List<String>>>,
  paramState: MutableState<CitywideCarParam>
) {
  // 中文注释：「筛选」入口以空标签打开筛选。
  openFilter(open, funcAuth, conditionState, paramState, "")
}
