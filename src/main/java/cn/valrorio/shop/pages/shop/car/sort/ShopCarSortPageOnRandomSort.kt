/*
 * Asks the server to randomly reorder a store's cars and then reloads the list. If the user
 * context is missing, it shows a toast and sends nothing. Otherwise a loading dialog covers the
 * post.
 */
package cn.valrorio.shop.pages.shop.car.sort

import androidx.compose.foundation.lazy.LazyListState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal suspend fun shopCarSortPageOnRandomSort(
    state: ShopCarSortState,
    log: Logger,
    params: Map<String, Any?>,
    scope: CoroutineScope,
    listState: LazyListState
) {
    if (!shopCarSortPageEnsureContext(params, state)) {
        Uni.showToast("用户信息缺失，请重新登录")
        return
    }
    Uni.showLoading("请稍候...")
    try {
        // The store id is sent both as shopId and as storeId.
        val res = httpManager.post<Map<String, Any?>>(
            "stores/car/sort/random",
            mapOf(
                "userId" to userService.getRuntimeUserId(),
                "shopId" to state.storeId,
                "storeId" to state.storeId
            )
        )
        @Suppress("UNCHECKED_CAST")
        val map = res as Map<String, Any?>
        val code = responseCode(map)
        // Only code 200 counts as success and reloads the cars. Any other code shows the server
        // message through responseMsg, with 排序失败 passed as the fallback.
        if (code == 200) {
            Uni.showSuccessToast("排序成功")
            shopCarSortPageLoadCars(state, scope, listState, log, params, SortLoadType.Reload)
            shopCarSortPageTriggerReloadCars(state)
        } else {
            Uni.showFailToast(responseMsg(map, "排序失败"))
        }
    } catch (e: Exception) {
        // Only the exception message is logged, not the stack trace.
        log.error("[Sort] random sort failed", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    } finally {
        // Runs in finally, so the loading dialog closes after success, failure or a thrown
        // exception.
        Uni.hideLoading()
    }
}
