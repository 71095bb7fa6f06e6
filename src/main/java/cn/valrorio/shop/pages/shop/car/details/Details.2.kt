package cn.valrorio.shop.pages.shop.car.details

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.delay

private val detailsLogger = Logger("ShopCarDetails")
@Suppress("UNCHECKED_CAST")
private suspend fun initCar(
  onBack: () -> Unit,
  backStackPathState: MutableState<String>,
  detailMapState: MutableState<Map<String, Any?>>,
  storeMapState: MutableState<Map<String, Any?>>,
  pendingState: MutableState<Boolean>,
  loadingState: MutableState<Boolean>,
  refreshCountState: MutableLongState,
  orderInfoState: MutableState<Map<String, Any?>>,
  saleStatus: String = getSaleStatus(backStackPathState),
  retry: Int = 0,
  showLoading: Boolean = true,
) {
  val userId = userService.getRuntimeUserId()
  val routeSbId = asLong(getDetailMap(detailMapState)["sbId"])
  val routeStoreId = asLong(getStoreMap(storeMapState)["storeId"])
  // A missing user id only marks the page pending, silently; missing route ids also show an error
  // toast and leave the page.
  if (routeSbId <= 0L || routeStoreId <= 0L || userId <= 0L) {
    setPendingFlag(pendingState, true)
    if (routeSbId <= 0L || routeStoreId <= 0L) {
      Uni.showFailToast("页面参数错误")
      onBack()
    }
    return
  }
  // The dialog is shown only on the first attempt and is hidden before each retry, so retries run
  // without it.
  if (retry == 0 && showLoading) {
    Uni.showLoading()
  }
  setLoadingFlag(loadingState, true)

  val response = runCatching {
    httpManager.post<Map<String, Any?>>(
      path = "stores/get/bill/details",
      body = mapOf(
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
    setLoadingFlag(loadingState, false)
    detailsLogger.error("[Details] initCar failed", error?.message)
    // Up to two more attempts after a short pause
    if (retry < 2) {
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
    setPendingFlag(pendingState, true)
    return
  }

  val result = response.getOrThrow()
  val code = result.responseCode()
  if (showLoading) {
    Uni.hideLoading()
  }
  setLoadingFlag(loadingState, false)
  if (code == 200) {
    val data = result["data"].asMap()
    if (data != null) {
      val currentInfo = getDetailMap(detailMapState)
      // The response is merged with the current detail map rather than replacing it outright.
      val mergedInfo = mergePriceBadgeFallback(data, currentInfo)
      setDetailMap(detailMapState, mergedInfo)
      // If the response has no usable storeId, the one from the route is kept.
      if (asLong(getDetailMap(detailMapState)["storeId"]) <= 0L && routeStoreId > 0L) {
        setDetailMap(detailMapState, getDetailMap(detailMapState) + ("storeId" to routeStoreId))
      }
      setPendingFlag(pendingState, true)
      // The refresh count is bumped only on success; pending is set on every exit.
      setRefreshCount(refreshCountState, getRefreshCount(refreshCountState) + 1)

      if (asLong(getDetailMap(detailMapState)["wideCarId"]) != 0L) {
        initOrder(detailMapState, orderInfoState)
      }
      // Deletion is checked before sale, so only one handler runs.
      if (asBoolean(getDetailMap(detailMapState)["deleted"])) {
        handleDeleted(onBack, detailMapState)
      } else if (asBoolean(getDetailMap(detailMapState)["isSold"])) {
        handleSold(onBack, detailMapState)
      }
      return
    }
  }
  // A non-200 code or a null "data" shares the retry budget with thrown failures, so there are at
  // most three requests in total.
  if (retry < 2) {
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
  setPendingFlag(pendingState, true)
  detailsLogger.warn( "[Details] initCar ignored response code=$code message=${result.responseMsg("")}")
}
