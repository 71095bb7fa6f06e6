/*
 * Builds the lazy list content for the car list, with one keyed item per car, each wrapped in a
 * shake animation and a card. Clicking a card records the scroll position in ShopCarsState,
 * persists it together with a pending shake key in ShopCarRuntimeState, and navigates to the car
 * info page. When the list is shown again, the card whose key equals state.pendingShakeKey shakes
 * and then clears that key.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.common.services.shopService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun shopCarItemsContent(
    items: List<ShopCar>,
    status: String,
    currentShop: Shop?,
    livingStatus: List<LivingStatusInfo>,
    bindKs: Boolean,
    returnShakeSignal: Long,
    state: ShopCarsState,
    showSyncStatus: Boolean,
    showDouyin: Boolean,
    showKuaishou: Boolean,
    showWx: Boolean,
    onNavigate: (String, String) -> Unit,
    listState: LazyListState,
    scope: kotlinx.coroutines.CoroutineScope
): LazyListScope.() -> Unit = {
    items(items = items, key = { car -> shakeKey(car, status) }) { car ->
        val currentShakeKey = shakeKey(car, status)
        // The card receives a car value derived from the current shop, the live status list and
        // bindKs, recomputed each time the item composes.
        val carWithReason = car.withLiveReason(currentShop, livingStatus, bindKs)
        // 从详情页返回时只让待回晃的车辆晃动一次。
        val hasPendingShake = state.pendingShakeKey == currentShakeKey
        // The callback is remembered per state and key, so it stays stable across recompositions.
        // It re-checks the key before clearing, so a pending key that has since moved to another
        // car is left alone.
        val clearPendingShake = remember(state, currentShakeKey) {
            { if (state.pendingShakeKey == currentShakeKey) state.pendingShakeKey = "" }
        }
        // returnShakeSignal is passed as the trigger token, and only the card whose key matches
        // the pending one is told to consume it.
        ShakeCarItem(
            returnToken = returnShakeSignal,
            consumePending = hasPendingShake,
            onShakeSettled = clearPendingShake
        ) {
            CarItemWrapper(
                carInfo = carWithReason,
                status = status,
                livingStatus = livingStatus,
                showSyncStatus = showSyncStatus,
                showDouyin = showDouyin,
                showKuaishou = showKuaishou,
                showWx = showWx,
                shakeKey = currentShakeKey,
                onCardClick = {
                    state.scrollIndex = listState.firstVisibleItemIndex
                    state.scrollOffset = listState.firstVisibleItemScrollOffset
                    scope.launch {
                        // The in-memory index and offset are set synchronously first, then
                        // persisted under the current store id and status. Navigation below does
                        // not wait for this coroutine, and listState is read again when the
                        // coroutine runs.
                        ShopCarRuntimeState.saveListPosition(
                            storeId = shopService.getStoreId(),
                            status = status,
                            scrollIndex = listState.firstVisibleItemIndex,
                            scrollOffset = listState.firstVisibleItemScrollOffset,
                            lastClickedId = car.id
                        )
                        // The clicked car's key becomes the pending shake key for this store and
                        // status, the value later compared with state.pendingShakeKey.
                        ShopCarRuntimeState.setPendingShakeKey(
                            storeId = shopService.getStoreId(),
                            status = status,
                            pendingShakeKey = currentShakeKey
                        )
                    }
                    onNavigate(Routerconfig.SHOP_CAR_INFO_PAGE, car.id.toString())
                }
            )
        }
    }
}
