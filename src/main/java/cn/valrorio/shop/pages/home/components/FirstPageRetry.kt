/*
 * Re-runs the first-page load after a delay, but only if nothing has changed since the failed
 * request was made. It sleeps, then checks the request against the shared ShopCarsState and the
 * store currently selected in shopService. If everything still matches, it calls loadFirstPage
 * with the attempt count raised by one.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyListState

import cn.valrorio.common.services.shopService
import cn.valrorio.shop.services.ShopCarQueryParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun retryFirstPageLoad(
    retryDelay: Long, requestVersion: Int, state: ShopCarsState, requestShopId: Long, status: String,
    requestParams: ShopCarQueryParams, scrollTopAfterLoad: Boolean, retryAttempt: Int,
    currentShopId: Long, scope: CoroutineScope, onCount: (Long, Int) -> Unit, listState: LazyListState
) {
    delay(retryDelay)
    // Any mismatch means the request is stale: a newer load bumped loadRequestVersion, the list
    // was rebound to another shop or status, or the selected store changed.
    if (requestVersion != state.loadRequestVersion || state.boundShopId != requestShopId || state.boundStatus != status || shopService.getStoreId() != requestShopId) {
        // 状态已切换，丢弃重试请求
        return
    }
    // The job reference is cleared before loading, so the state no longer points at this retry
    // while the new load runs.
    state.firstLoadRetryJob = null
    // The attempt count grows by one per retry; for example, attempt 2 reloads as attempt 3.
    loadFirstPage(
        state,
        currentShopId,
        scope,
        status,
        onCount,
        listState,
        true,
        requestParams,
        scrollTopAfterLoad,
        retryAttempt + 1
    )
}
