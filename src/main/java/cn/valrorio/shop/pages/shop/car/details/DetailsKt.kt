package cn.valrorio.shop.pages.shop.car.details

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.pages.shop.car.details.components.info.ShopCarDetailsComponentsInfoPage
import cn.valrorio.shop.pages.shop.car.details.components.setting.ShopCarDetailsComponentsSettingPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asString

private fun navigateFromDetails(
    scope: CoroutineScope,
    indexState: MutableIntState,
    keyState: MutableLongState,
    pagerState: PagerState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    pageReadyState: MutableState<Boolean>,
    route: String,
    params: Map<String, Any>
) {
    // There are only two pages (0 is the info page, anything else is the setting page), so a stray
    // index is clamped: 5 becomes 1 and -1 becomes 0.
    val target = readTabIndex(indexState).coerceIn(0, 1)
    // 跳转前记住用户所在 tab。
    DetailsTabMemory.set(readStoreKey(keyState), target)
    scope.launch {
        // Animation is skipped when the page is not ready, or the Pager already sits on the target
        // with an offset of 0.001 or less, so there is nothing to scroll.
        val skipScrollAnimation = !isPageReady(pageReadyState) ||
            (pagerState.currentPage == target && !(abs(pagerState.currentPageOffsetFraction) > 0.001f))
        if (!skipScrollAnimation) {
            try {
                // 跳转前先把 Pager 停到记住的 tab；滚动失败不能中断跳转。
                pagerState.scrollToPage(target)
            } catch (_: Throwable) {
                // 滚动失败不影响页面跳转。
            }
        }
        // This runs inside the coroutine after any scroll has returned or thrown, so navigation
        // always happens, after the Pager has settled.
        onNavigate(route, params)
    }
}

private fun shareCar(
    shopState: MutableState<Map<String, Any>>,
    billState: MutableState<Map<String, Any>>,
    saleStatusState: MutableState<String>,
    scope: CoroutineScope,
    indexState: MutableIntState,
    keyState: MutableLongState,
    pagerState: PagerState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    pageReadyState: MutableState<Boolean>
) {
    // 检查必要的数据
    val storeId = readShopValues(shopState)["storeId"].asLong()
    val sbId = readBillValues(billState)["sbId"].asLong()
    // Sharing needs both ids to be positive. Otherwise the user sees a toast and nothing is
    // navigated.
    if (storeId <= 0 || sbId <= 0) {
        Uni.showFailToast("数据异常，无法分享")
        return
    }

    // 准备分享数据
    val billJson = readBillValues(billState).toShareRouteJson(storeId, readSaleStatus(saleStatusState))
    val shopJson = readShopValues(shopState).toShareRouteJson()

    navigateFromDetails(
        scope = scope,
        indexState = indexState,
        keyState = keyState,
        pagerState = pagerState,
        onNavigate = onNavigate,
        pageReadyState = pageReadyState,
        route = "pages/shop/share/car/car",
        params = mapOf(
        "bill" to billJson,
        "car" to billJson,
        "shop" to shopJson
        )
    )
}

private fun detailsDisposableEffect(
    scope: CoroutineScope,
    shopState: MutableState<Map<String, Any>>,
    onBack: () -> Unit,
    billState: MutableState<Map<String, Any>>,
    saleStatusState: MutableState<String>,
    carState: MutableState<Map<String, Any>>,
    extraState: MutableState<Map<String, Any>>,
    keyState: MutableLongState,
    pageReadyState: MutableState<Boolean>,
    carChangedState: MutableState<Boolean>,
    indexState: MutableIntState,
    disposableScope: DisposableEffectScope
): DisposableEffectResult {
    val updateInfoListener = EventUtil.on("details-updateInfo") {
        scope.launch { updateInfoId(shopState, onBack, billState, saleStatusState, carState, extraState, keyState, pageReadyState) }
    }
    val refreshCarListener = EventUtil.on("details-refreshCar") {
        setCarChanged(carChangedState, true)
        // Other listeners are told to refresh this car, identified by the current sbId.
        EventUtil.fire("minishop-refreshCarsInfo", mapOf("refresh" to true, "sbId" to readBillValues(billState)["sbId"].asLong()))
    }
    // Both listeners are removed on dispose, so re-entering the effect does not stack duplicate
    // handlers.
    return disposableScope.onDispose {
        EventUtil.off(updateInfoListener)
        EventUtil.off(refreshCarListener)
    }
}

private fun onTabSelected(indexState: MutableIntState, keyState: MutableLongState, index: Int) {
    setTabIndex(indexState, index)
    // 记住用户选择的 Tab。
    DetailsTabMemory.set(readStoreKey(keyState), index)
}

@Composable
private fun PagerScope.shopCarPagerPage(
    onBack: () -> Unit,
    indexState: MutableIntState,
    keyState: MutableLongState,
    scope: CoroutineScope,
    pagerState: PagerState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    billState: MutableState<Map<String, Any>>,
    shopState: MutableState<Map<String, Any>>,
    carState: MutableState<Map<String, Any>>,
    renderState: MutableLongState,
    saleStatusState: MutableState<String>,
    pageReadyState: MutableState<Boolean>,
    page: Int
) {
    val pageParams = mapOf(
        "bill" to readBillValues(billState),
        "shop" to readShopValues(shopState),
        "car" to readCarValues(carState),
        "isRoot" to readShopValues(shopState)["isRoot"].asBoolean(readShopValues(shopState)["storeRole"].asString() != "成员"),
        "renderToken" to readRenderToken(renderState)
    )
    if (page == 0) {
        // The states are passed as objects and read when the lambda runs, so the keys need not
        // include them to see current values.
        val onShare = remember(indexState, keyState, scope, pagerState, onNavigate) {
            { shareCar(shopState, billState, saleStatusState, scope, indexState, keyState, pagerState, onNavigate, pageReadyState) }
        }
        val onInfoNavigate = remember(indexState, keyState, scope, pagerState, onNavigate) {
            { route: String, params: Map<String, Any> ->
                navigateFromDetails(scope, indexState, keyState, pagerState, onNavigate, pageReadyState, route, params)
            }
        }
        ShopCarDetailsComponentsInfoPage(pageParams, onBack, onShare, onInfoNavigate)
    } else {
        val onSettingNavigate = remember(indexState, keyState, scope, pagerState, onNavigate) {
            { route: String, params: Map<String, Any> ->
                navigateFromDetails(scope, indexState, keyState, pagerState, onNavigate, pageReadyState, route, params)
            }
        }
        ShopCarDetailsComponentsSettingPage(pageParams, onBack, onSettingNavigate)
    }
}
