/*
 * Holds helpers for the car details page. One registers two EventUtil listeners for a
 * DisposableEffect and removes both on dispose. The other records the chosen tab. The update
 * listener reloads the details through updateInfoId. The refresh listener marks the car as changed
 * and broadcasts a refresh for the current sbId.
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
 * Returns the effect result itself, so the caller passes in its own DisposableEffectScope.
 */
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
        // The reload runs as a coroutine in scope, so the event handler returns at once.
        scope.launch { updateInfoId(shopState, onBack, billState, saleStatusState, carState, extraState, keyState, pageReadyState) }
    }
    val refreshCarListener = EventUtil.on("details-refreshCar") {
        // The changed flag is set before the broadcast below is fired.
        setCarChanged(carChangedState, true)
        // Other listeners are told to refresh this car, identified by the current sbId.
        EventUtil.fire("minishop-refreshCarsInfo", mapOf("refresh" to true, "sbId" to readBillValues(billState)["sbId"].asLong()))
    }
    // Both listeners are removed on dispose, so re-entering the effect does not stack duplicate
    // handlers.
    return disposableScope.onDispose {
        // Each listener is removed by the id that EventUtil.on returned.
        EventUtil.off(updateInfoListener)
        EventUtil.off(refreshCarListener)
    }
}

private fun onTabSelected(indexState: MutableIntState, keyState: MutableLongState, index: Int) {
    // The on-screen index updates first, and then the same index is stored under the key read from
    // keyState.
    setTabIndex(indexState, index)
    // 记住用户选择的 Tab。
    DetailsTabMemory.set(readStoreKey(keyState), index)
}

