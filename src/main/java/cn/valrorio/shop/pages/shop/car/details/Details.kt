/*
 * Shows a shop car's details page: two tabs, a car preview and car settings, sit in a horizontal
 * pager under a top bar with back, tab and share controls. The route params are split into bill,
 * shop and car maps. initCar then posts to the bill details endpoint with retries, merges the
 * reply into the bill map, may fetch a citywide order into the car map, and sets the content-ready
 * flag that swaps the loading view for the pager. The selected tab lives in activeTab and is
 * mirrored into DetailsTabMemory under the car's sbId; two effects keep the tab and the pager in
 * step in both directions. Event-bus listeners reload the car and ask the car lists to refresh.
 * The remaining helpers leniently convert loose map and JSON values, and build the JSON for share
 * routes.
 */
package cn.valrorio.shop.pages.shop.car.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getSystemService
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.utils.EventUtil
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.shop.R
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.ShopInfo
import org.json.JSONArray
import org.json.JSONObject
import cn.valrorio.common.models.asMap as asJsonMap
import cn.valrorio.common.models.asString
import cn.valrorio.shop.services.responseCode

private val detailsLogger: Logger = Logger("ShopCarDetails")

/**
 * Page id passed to visitPage when the page is first composed.
 */
private const val DETAILS_PAGE_ID = 30

/**
 * Counts retries after the first attempt, so one initCar call sends at most three requests, with
 * 500 ms between them.
 */
private const val DETAILS_MAX_RETRY = 2

private const val DETAILS_MAX_ORDER_RETRY = 2

/**
 * 店铺车辆详情
 *
 * @param onBack 返回
 */
@Composable
fun ShopCarDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Recomputed only when params change; it supplies the remembered tab key (sbId) and the
    // starting page, so the pager opens on the tab last used for this car.
    val tabSeed = remember(params) { detailsTabSeed(params) }
    val pagerState = rememberPagerState(initialPage = tabSeed.index, pageCount = { 2 })
    // Re-created when the seed changes, so a different car or a different remembered index resets
    // the selected tab.
    val activeTab = remember(tabSeed.key, tabSeed.index) { mutableIntStateOf(tabSeed.index) }
    // Holds the bill map (sbId, storeId, prices…); initCar receives it as detailMapState and
    // replaces it with the merged server reply.
    val billIdField = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val carDetail = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val shopInfo = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Set to true on every return path of initCar, including failures and missing ids, so the
    // loading view never outlasts a load.
    val contentReady = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val refreshCarFlag = remember { mutableStateOf(false) }
    // Initial sale status; it is kept only when neither the payload nor the bill supplies a
    // non-blank saleStatus.
    val carStatus = remember { mutableStateOf("库存") }
    // Bumped by one on each successful load and handed to every pager page, giving pages a value
    // that changes when fresh data arrives.
    val renderToken = remember { mutableLongStateOf(0L) }
    val visitPageId = remember { mutableIntStateOf(0) }
    val tabMemoryKey = remember(tabSeed.key) { mutableLongStateOf(tabSeed.key) }

    // Each new params object re-runs the full load: hide the pager, normalize the params, mark the
    // root flag, fetch, then log the view.
    LaunchedEffect(params) {
        contentReady.value = false
        refreshing.value = true

        normalizeInitialData(params, billIdField, shopInfo, carDetail, tabMemoryKey, activeTab, carStatus)

        val storeRole = shopInfo.value["storeRole"].asString()
        // Any storeRole other than that exact member value counts as root.
        val isRootFlag = (storeRole != "成员")
        shopInfo.value = shopInfo.value.plus("isRoot" to isRootFlag)

        // Must run after normalizeInitialData, because initCar reads sbId and storeId from the
        // bill and shop maps filled there; the sale status passed is the one that step settled on.
        initCar(onBack, carStatus, billIdField, shopInfo, contentReady, refreshing, renderToken, carDetail, carStatus.value)

        refreshing.value = false

        // Runs after initCar returns, whether the load succeeded or not.
        getSystemService().reportBehaviorLog("查看", "店铺车辆详情")
    }

    // Tab bar to pager: the clamped tab is stored first, even before content is ready, so the
    // choice survives; the pager is scrolled only once it is composed.
    LaunchedEffect(activeTab.intValue, contentReady.value) {
        val newPage = activeTab.intValue.coerceIn(0, 1)
        DetailsTabMemory.set(tabMemoryKey.longValue, newPage)
        if (!contentReady.value) {
            return@LaunchedEffect
        }

        // A scroll is needed when the pager sits on another page or is left partly between pages;
        // for example, page 0 with an offset of 0.3 still snaps.
        val needAnim = pagerState.currentPage != newPage || kotlin.math.abs(pagerState.currentPageOffsetFraction) > 0.001f

        if (needAnim) pagerState.scrollToPage(newPage)
    }

    // Pager to tab bar: fires when a swipe starts or ends, and does its work only once scrolling
    // has stopped.
    LaunchedEffect(pagerState.isScrollInProgress) {
        if (!contentReady.value || pagerState.isScrollInProgress) return@LaunchedEffect
        val settled = pagerState.currentPage.coerceIn(0, 1)
        val needSnap = kotlin.math.abs(pagerState.currentPageOffsetFraction) > 0.001f

        if (needSnap) pagerState.scrollToPage(settled)
        // Setting activeTab to the page already shown makes the effect above see no offset and no
        // page change, so the two effects do not keep triggering each other.
        if (activeTab.intValue != settled) {
            activeTab.intValue = settled
            DetailsTabMemory.set(tabMemoryKey.longValue, settled)
        }
    }

    LaunchedEffect(Unit) {
        // Report the page visit only once per page instance
        if (visitPageId.intValue == 0) {
            visitPageId.intValue = getSystemService().visitPage(DETAILS_PAGE_ID)
        }
    }

    DisposableEffect(Unit) {
        // Registered once for this page's lifetime; both listener ids are handed to
        // ShopCarDetailsDisposeEffect, whose result is this effect's disposal result.
        val updateInfoId = EventUtil.on("details-updateInfo") {
            // Runs in the composition scope with the same state holders that initCar receives.
            scope.launch { refreshCarInfo(onBack, carStatus, billIdField, shopInfo, contentReady, refreshing, renderToken, carDetail) }
        }
        val refreshCarId = EventUtil.on("details-refreshCar") {
            // The reload itself happens in the effect below; this handler raises the flag and
            // tells the car lists to refresh this sbId.
            refreshCarFlag.value = true
            EventUtil.fire("minishop-refreshCarsInfo", mapOf("refresh" to true, "sbId" to asLong(billIdField.value["sbId"])))
        }
        ShopCarDetailsDisposeEffect(updateInfoId, refreshCarId, scope, visitPageId)
    }

    // Keyed on the flag, so resetting it to false restarts this effect; initCar is launched in the
    // composition scope so that restart does not cancel the reload.
    LaunchedEffect(refreshCarFlag.value) {
        if (refreshCarFlag.value) {
            refreshCarFlag.value = false
            scope.launch { initCar(onBack, carStatus, billIdField, shopInfo, contentReady, refreshing, renderToken, carDetail, carStatus.value) }
        }
    }

    Column(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(cn.valrorio.shop.R.color.color_FFFFFF))
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        // A tab click updates activeTab and the memory at once; the pager follows through the
        // effect keyed on activeTab.
        DetailsTopBar(activeTab.intValue, onBack, { tab ->
            activeTab.intValue = tab
            DetailsTabMemory.set(tabMemoryKey.longValue, tab)
        }, {
            shareCar(shopInfo, billIdField, carStatus, scope, activeTab, tabMemoryKey, pagerState, onNavigate, contentReady)
        })

        // The pager exists only after contentReady turns true; until then LoadingState shows a
        // spinner while refreshing is true, and is empty otherwise.
        if (contentReady.value) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) { page ->
                shopCarPagerPage(onBack, activeTab, tabMemoryKey, scope, pagerState, onNavigate, billIdField, shopInfo, carDetail, renderToken, carStatus, contentReady, page)
            }
        } else {
            LoadingState(refreshing.value)
        }
    }
}

/**
 * At its call sites on this page, backStackPathState receives the sale status, detailMapState the
 * bill map, storeMapState the shop map, pendingState the content-ready flag, loadingState the
 * refreshing flag, refreshCountState the render token and orderInfoState the car map.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun initCar(
  onBack: () -> Unit,
  backStackPathState: MutableState<String>,
  detailMapState: MutableState<Map<String, Any?>>,
  storeMapState: MutableState<Map<String, Any?>>,
  pendingState: MutableState<Boolean>,
  loadingState: MutableState<Boolean>,
  refreshCountState: MutableLongState,
  orderInfoState: MutableState<Map<String, Any?>>,
  saleStatus: String = backStackPathState.value,
  retry: Int = 0,
  showLoading: Boolean = true,
) {
  val userId = userService.getRuntimeUserId()
  val routeSbId = asLong(detailMapState.value["sbId"])
  val routeStoreId = asLong(storeMapState.value["storeId"])
  // Any id of zero or below stops the load with the content marked ready; only a missing sbId or
  // storeId shows a toast and goes back, while a missing user id returns silently.
  if (routeSbId <= 0L || routeStoreId <= 0L || userId <= 0L) {
    pendingState.value = true
    if (routeSbId <= 0L || routeStoreId <= 0L) {
      Uni.showFailToast("页面参数错误")
      onBack()
    }
    return
  }
  // Only the first attempt shows the overlay; because every failed attempt hides it before
  // retrying, the later attempts run without it.
  if (retry == 0 && showLoading) {
    Uni.showLoading()
  }
  loadingState.value = true

  val response = runCatching {
    httpManager.post<Map<String, Any?>>(
      url = "stores/get/bill/details",
      data = mapOf(
        "userId" to userId,
        "storeId" to routeStoreId,
        "sbId" to routeSbId,
        "saleStatus" to saleStatus,
      )
    )
  }

  if (response.isFailure) {
    val error = response.exceptionOrNull()
    if (showLoading) {
      Uni.hideLoading()
    }
    loadingState.value = false
    detailsLogger.error("[Details] initCar failed", error?.message)
    // Up to two more attempts after a short pause
    if (retry < DETAILS_MAX_RETRY) {
      delay(500L)
      initCar(
        onBack = onBack,
        backStackPathState = backStackPathState,
        detailMapState = detailMapState,
        storeMapState = storeMapState,
        pendingState = pendingState,
        loadingState = loadingState,
        refreshCountState = refreshCountState,
        orderInfoState = orderInfoState,
        saleStatus = saleStatus,
        retry = retry + 1,
        showLoading = showLoading,
      )
      return
    }
    pendingState.value = true
    return
  }

  // Cannot throw here, since the failure case has already returned.
  val result = response.getOrThrow()
  val code = result.responseCode()
  if (showLoading) {
    Uni.hideLoading()
  }
  loadingState.value = false
  // A 200 code with no data map falls through to the same retry path as any other code.
  if (code == 200) {
    val data = result["data"].asJsonMap()
    if (data != null) {
      val currentInfo = detailMapState.value
      // Keys the reply omits keep their current values, and a price type the reply leaves blank or
      // as "0" keeps a valid current one.
      val mergedInfo = mergePriceBadgeFallback(data, currentInfo)
      detailMapState.value = mergedInfo
      // When the reply carries no usable storeId, the route's storeId is put back so later reloads
      // and events still have it.
      if (asLong(detailMapState.value["storeId"]) <= 0L && routeStoreId > 0L) {
        detailMapState.value = detailMapState.value + ("storeId" to routeStoreId)
      }
      pendingState.value = true
      refreshCountState.longValue = refreshCountState.longValue + 1

      // The order request is awaited before the deleted and sold checks; any non-zero wideCarId
      // triggers it.
      if (asLong(detailMapState.value["wideCarId"]) != 0L) {
        initOrder(detailMapState, orderInfoState)
      }
      // Deleted is checked first, so a car that is both deleted and sold only takes the deleted
      // path.
      if (asBoolean(detailMapState.value["deleted"])) {
        handleDeleted(onBack, detailMapState)
      } else if (asBoolean(detailMapState.value["isSold"])) {
        handleSold(onBack, detailMapState)
      }
      return
    }
  }
  if (retry < DETAILS_MAX_RETRY) {
    delay(500L)
    initCar(
      onBack = onBack,
      backStackPathState = backStackPathState,
      detailMapState = detailMapState,
      storeMapState = storeMapState,
      pendingState = pendingState,
      loadingState = loadingState,
      refreshCountState = refreshCountState,
      orderInfoState = orderInfoState,
      saleStatus = saleStatus,
      retry = retry + 1,
      showLoading = showLoading,
    )
    return
  }
  pendingState.value = true
  // Logged only after the last retry; the message falls back to an empty string when msg is
  // missing or blank.
  detailsLogger.warn( "[Details] initCar ignored response code=$code message=${responseMsg(result, "")}")
}

// Fills the page state from the route params: bill, shop and car maps, the remembered tab and the
// sale status.
private fun normalizeInitialData(
  params: Map<String, Any?>,
  billState: MutableState<Map<String, Any?>>,
  shopState: MutableState<Map<String, Any?>>,
  carState: MutableState<Map<String, Any?>>,
  tabMemoryKey: MutableLongState,
  activeTab: MutableIntState,
  saleStatusState: MutableState<String>,
) {
  // A nested data value (map, JSONObject or JSON string) takes precedence; otherwise the params
  // themselves act as the payload.
  val payload = asMap(params["data"]) ?: params
  // Without a bill entry, the whitelisted flat payload keys serve as the bill.
  billState.value = asMap(payload["bill"]) ?: payload.filterBillFields()
  shopState.value = toShopRouteMap(payload["shop"])
  carState.value = asMap(payload["car"]) ?: emptyMap()
  val seed = detailsTabSeed(params)
  tabMemoryKey.longValue = seed.key
  activeTab.intValue = seed.index
  // The payload's saleStatus wins, then the bill's, then the value already held; blank strings
  // count as absent at the first step.
  saleStatusState.value = asString(payload["saleStatus"]).ifBlank { asString(billState.value["saleStatus"], saleStatusState.value) }
}

// The response replaces the shown bill, except that a price type it leaves empty keeps the current one.
private fun mergePriceBadgeFallback(data: Map<String, Any?>, current: Map<String, Any?>): Map<String, Any?> {
  // For example, current priceType "2" with reply priceType "0" keeps "2", while reply "3"
  // replaces it; hallPriceType follows the same rule.
  val kept = listOf("priceType", "hallPriceType")
    .filter { !isValidPriceTypeValue(asString(data[it])) && isValidPriceTypeValue(asString(current[it])) }
  // The later maps win, so data overrides current and kept overrides data.
  return current + data + kept.associateWith { current[it] }
}

// The citywide order of the car (wideCarId) goes into the car map as citywideOrder.
private suspend fun initOrder(detailMapState: MutableState<Map<String, Any?>>, orderInfoState: MutableState<Map<String, Any?>>) {
  // A failed request or a reply without a data map leaves the car map untouched, with no toast or
  // retry.
  val result = runCatching {
    httpManager.post<Map<String, Any?>>(
      "citywide/get/car/details",
      mapOf("userId" to userService.getRuntimeUserId(), "id" to asLong(detailMapState.value["wideCarId"]))
    )
  }.getOrNull() ?: return
  val order = asMap(result["data"]) ?: return
  orderInfoState.value = orderInfoState.value + ("citywideOrder" to order)
}

/**
 * Tells the car lists to refresh this sbId, then leaves the page.
 */
private fun handleDeleted(onBack: () -> Unit, detailMapState: MutableState<Map<String, Any?>>) {
  Uni.showFailToast("车辆已删除")
  EventUtil.fire("minishop-refreshCarsInfo", mapOf("refresh" to true, "sbId" to asLong(detailMapState.value["sbId"])))
  onBack()
}

// A sold car stays open; the car lists are told to refresh it.
private fun handleSold(onBack: () -> Unit, detailMapState: MutableState<Map<String, Any?>>) {
  EventUtil.fire("minishop-refreshCarsInfo", mapOf("refresh" to true, "sbId" to asLong(detailMapState.value["sbId"])))
}

@Composable
private fun DetailsTopBar(
    currentTabIndex: Int,
    onBack: () -> Unit,
    onTabClick: (Int) -> Unit,
    onShare: () -> Unit
) {
    // The bar is 44 dp high: a 95 dp back area on the left, the tabs centered in the remaining
    // width, and a 90 dp share button on the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(end = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .width(95.dp)
                .height(44.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 45 dp tap target is larger than the 17-size icon it holds.
            Box(
                modifier = Modifier
                    .width(45.dp)
                    .height(44.dp)
                    .pressEffectClickable(position = PressPosition.Left, edgeContentInset = 5.dp, onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    symbol = "\ueab4",
                    iconColor = colorResource(id = R.color.color_000000),
                    iconSize = 17f,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .height(44.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Indexes 0 and 1 match the pager pages and the 0..1 clamp used everywhere for the
            // tab.
            DetailsTabItem(
                text = "预览车辆",
                selected = currentTabIndex == 0,
                onClick = remember(onTabClick) { { onTabClick(0) } }
            )
            DetailsTabItem(
                text = "设置车辆",
                selected = currentTabIndex == 1,
                onClick = remember(onTabClick) { { onTabClick(1) } }
            )
        }
        Row(
            modifier = Modifier
                .width(90.dp)
                .height(44.dp)
                .clickable(onClick = onShare),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.share2),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "分享车辆",
                modifier = Modifier.padding(start = 5.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// tab头的element展示
@Composable
private fun DetailsTabItem(text: String, selected: Boolean, onClick: () -> Unit) {
    // The 30 dp text row, 4 dp bar and 2 dp spacer stack to 36 dp at the bottom of a 44 dp column,
    // leaving 8 dp above the text.
    Column(
        modifier = Modifier
            .width(90.dp)
            .height(44.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.height(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                color = if (selected) Color(0xFFC40000) else colorResource(R.color.color_000000),
                fontSize = 17.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
        // Underline indicator, visible only for the selected tab
        Box(
            modifier = Modifier
                .width(40.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (selected) Color(0xFFC40000) else Color.Transparent)
        )
        Spacer(modifier = Modifier.height(2.dp))
    }
}

@Composable
private fun LoadingState(loadingData: Boolean) {
    Box(modifier = Modifier.fillMaxWidth().fillMaxSize(), contentAlignment = Alignment.Center) {
        // When loadingData is false the box stays empty.
        if (loadingData) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Color(0xFFC40000),
                    strokeWidth = 2.dp
                )
                Text(
                    text = "加载中...",
                    modifier = Modifier.padding(top = 10.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = 13.sp
                )
            }
        }
    }
}

// Keeps only the bill-related keys of the map
private fun Map<String, Any?>.filterBillFields(): Map<String, Any?> {
    // The 14 keys are bill ids, store id, sale status, car names, the price fields, the two price
    // types and the image.
    val allowed = setOf(
        "sbId", "billId", "storeId", "saleStatus", "carSystem", "carType", "shopPrice", "hallShopPrice", "externalBiddingPrice",
        "hallPrice", "floorPrice", "priceType", "hallPriceType", "carImg"
    )
    return this.filterKeys { it in allowed }
}

private fun detailsTabSeed(map: Map<String, Any?>): DetailsTabSeed {
    val payload = asMap(map["data"]) ?: map
    val bill = asMap(payload["bill"]) ?: payload.filterBillFields()
    // The first positive value wins; for example, a bill sbId of "0" and a payload sbId of 57 give
    // 57.
    val sbId = listOf(bill["sbId"], payload["sbId"], bill["billId"], payload["billId"])
        .map { asLong(it) }
        .firstOrNull { it > 0 }
        ?: 0L
    // Both the misspelled and the correct key are accepted.
    val toSetting = asBoolean(payload["toSettng"], asBoolean(payload["toSetting"], false))
    // The settings flag forces tab 1; otherwise the remembered index for this sbId is used, and
    // the clamp keeps any stored value within the two pages.
    val saved = if (toSetting) 1 else DetailsTabMemory.get(sbId)
    return DetailsTabSeed(sbId, saved.coerceIn(0, 1))
}

private fun toShopRouteMap(value: Any?): Map<String, Any?> {
    // A ShopInfo gives only storeId, a Shop gives the fields the page reads, such as storeRole and
    // the owner's phone, and anything else goes through asMap.
    return when (value) {
        is ShopInfo -> mapOf("storeId" to value.storeId)
        is Shop -> mapOf(
            "storeId" to value.storeId,
            "market" to value.market,
            "storeRole" to value.storeRole,
            "carRefresh" to value.carRefresh,
            "carDelete" to value.carDelete,
            "owner" to mapOf("phone" to value.owner.phone)
        )
        else -> asMap(value) ?: emptyMap()
    }
}

/**
 * Flattens a ShopCar into 13 route keys; asMap and the share JSON builder both rely on it.
 */
private fun toRouteMap(shopCar: ShopCar): Map<String, Any?> {
    return mapOf(
        "sbId" to shopCar.sbId,
        "carId" to shopCar.carId,
        "billId" to shopCar.billId,
        "carSystem" to shopCar.carSystem,
        "carSystemEn" to shopCar.carSystemEn,
        "carType" to shopCar.carType,
        "shopPrice" to shopCar.shopPrice,
        "hallShopPrice" to shopCar.hallShopPrice,
        "externalBiddingPrice" to shopCar.externalBiddingPrice,
        "hallPrice" to shopCar.hallPrice,
        "floorPrice" to shopCar.floorPrice,
        "priceType" to shopCar.priceType,
        "hallPriceType" to shopCar.hallPriceType
    )
}

/**
 * storeId is written only when positive and saleStatus only when non-blank, so otherwise the
 * values already in the map survive; for example, {sbId=5} with storeId 12 gives
 * {"sbId":5,"storeId":12}.
 */
internal fun toShareRouteJson(values: Map<String, Any?>, storeId: Long = 0L, saleStatus: String = ""): String {
    val payload = values.toMutableMap()
    if (storeId > 0) payload["storeId"] = storeId
    if (saleStatus.isNotBlank()) payload["saleStatus"] = saleStatus
    val json = JSONObject(payload.mapValues { (_, value) -> toJsonRouteValue(value) })
    return json.toString()
}

/**
 * Converts recursively: map keys become strings, nulls become JSONObject.NULL, and any other
 * unknown object becomes its toString text.
 */
private fun toJsonRouteValue(value: Any?): Any {
    return when (value) {
        null,
        JSONObject.NULL -> JSONObject.NULL
        is JSONObject,
        is JSONArray,
        is String,
        is Number,
        is Boolean -> value
        is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { toJsonRouteValue(it.value) })
        is List<*> -> JSONArray().apply {
            value.forEach { put(toJsonRouteValue(it)) }
        }
        is ShopCar -> JSONObject(toRouteMap(value).mapValues { (_, it) -> toJsonRouteValue(it) })
        else -> value.toString()
    }
}

private fun isValidPriceTypeValue(value: String): Boolean {
    // Trims first, so " 2 " is valid, while "", "0", "null" and "undefined" are not.
    return value.trim().takeIf { it.isNotBlank() && it != "0" && it != "null" && it != "undefined" } != null
}

private fun responseCode(map: Map<String, Any?>): Int {
    // Reads code first and falls back to status, then to 0.
    return asInt(map["code"], asInt(map["status"]))
}

private fun responseMsg(map: Map<String, Any?>, defaultMessage: String): String {
    // A msg that is missing, blank or not a plain value yields the default.
    return asString(map["msg"], defaultMessage).takeIf { it.isNotBlank() } ?: defaultMessage
}

/**
 * Map keys are stringified (if two keys share a string form, the later entry wins), a String is
 * parsed as a JSON object, and any other type, or an unparsable string, gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        is ShopCar -> toRouteMap(value)
        else -> null
    }
}

/**
 * Only the top level is converted; nested JSONObject and JSONArray values stay as they are.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    keys().forEach { key ->
        val item = opt(key)
        map[key] = if (item == JSONObject.NULL) null else item
    }
    return map
}

private fun JSONArray.toMapList(): List<Map<String, Any?>> {
    val list = mutableListOf<Map<String, Any?>>()
    for (index in 0 until length()) {
        // Elements that are not map-like are skipped, so the list can be shorter than the array.
        asMap(opt(index))?.let { list.add(it) }
    }
    return list
}

private fun asListOfMaps(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        is List<*> -> value.mapNotNull { asMap(it) }
        is JSONArray -> value.toMapList()
        is String -> runCatching { JSONArray(value).toMapList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    // Maps, lists and other objects yield the default rather than their text; numbers use
    // toString, so 12.0 becomes "12.0".
    return when (value) {
        null,
        JSONObject.NULL -> defaultValue
        is String -> value
        is Number,
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    // Numbers are truncated before the test, so 0.5 reads as false; unknown strings such as
    // "maybe" give the default.
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "y", "yes", "是" -> true
            "0", "false", "n", "no", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
