/*
 * Moves the car-details screen to another route and renders its two pager pages. Both pages send
 * navigation through navigateFromDetails, which records the current tab in DetailsTabMemory under
 * keyState's key, settles the pager on that tab, then calls onNavigate. shareCar checks the shop
 * and bill ids before it builds share data, and shopCarPagerPage assembles the parameters and
 * callbacks for each page.
 */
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

/**
 * The tab is saved synchronously, before the coroutine starts, so it is stored even if the scroll
 * or navigation is delayed. onNavigate runs only inside the launched coroutine.
 */
internal fun navigateFromDetails(
    scope: CoroutineScope,
    indexState: MutableIntState,
    keyState: MutableLongState,
    pagerState: PagerState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    pageReadyState: MutableState<Boolean>,
    route: String,
    params: Map<String, Any?>
) {
    // Only tabs 0 and 1 exist, so an out-of-range index is clamped; for example, 5 becomes 1 and
    // -2 becomes 0.
    val target = indexState.intValue.coerceIn(0, 1)
    // 跳转前记住用户所在 tab。
    DetailsTabMemory.set(keyState.longValue, target)
    scope.launch {
        // Scrolling is skipped before the page is ready, or when the pager already rests on the
        // target with an offset of at most 0.001. For example, sitting on page 1 with offset
        // 0.0005 skips the scroll, while offset 0.3 triggers it.
        val skipScrollAnimation = !pageReadyState.value ||
            (pagerState.currentPage == target && !(abs(pagerState.currentPageOffsetFraction) > 0.001f))
        if (!skipScrollAnimation) {
            try {
                // 跳转前先把 Pager 停到记住的 tab；滚动失败不能中断跳转。
                pagerState.scrollToPage(target)
            } catch (_: Throwable) {
                // 滚动失败不影响页面跳转。
            }
        }
        // This runs after the scroll finishes or is skipped, so navigation happens even when
        // scrolling throws.
        onNavigate(route, params)
    }
}

/**
 * Sharing needs positive storeId and sbId values.
 */
internal fun shareCar(
    shopState: MutableState<Map<String, Any?>>,
    billState: MutableState<Map<String, Any?>>,
    saleStatusState: MutableState<String>,
    scope: CoroutineScope,
    indexState: MutableIntState,
    keyState: MutableLongState,
    pagerState: PagerState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    pageReadyState: MutableState<Boolean>
) {
    // 检查必要的数据
    val storeId = shopState.value["storeId"].asLong()
    val sbId = billState.value["sbId"].asLong()
    // A zero or negative id stops the share with a toast, and no tab is saved.
    if (storeId <= 0 || sbId <= 0) {
        Uni.showFailToast("数据异常，无法分享")
        return
    }

    // 准备分享数据
    val billJson = toShareRouteJson(billState.value, storeId, saleStatusState.value)
    val shopJson = toShareRouteJson(shopState.value)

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

@Composable
internal fun PagerScope.shopCarPagerPage(
    onBack: () -> Unit,
    indexState: MutableIntState,
    keyState: MutableLongState,
    scope: CoroutineScope,
    pagerState: PagerState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    billState: MutableState<Map<String, Any?>>,
    shopState: MutableState<Map<String, Any?>>,
    carState: MutableState<Map<String, Any?>>,
    renderState: MutableLongState,
    saleStatusState: MutableState<String>,
    pageReadyState: MutableState<Boolean>,
    page: Int
) {
    // This map is rebuilt on every recomposition. renderToken carries the render counter to the
    // child page. isRoot falls back to true unless storeRole is "成员".
    val pageParams = mapOf(
        "bill" to billState.value,
        "shop" to shopState.value,
        "car" to carState.value,
        "isRoot" to shopState.value["isRoot"].asBoolean(shopState.value["storeRole"].asString() != "成员"),
        "renderToken" to renderState.longValue
    )
    // Page 0 is the info page with sharing; any other page index shows the settings page.
    if (page == 0) {
        // The remembered lambdas read the state holders when they are invoked, so they use the
        // current bill, shop and ready values at click time.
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
