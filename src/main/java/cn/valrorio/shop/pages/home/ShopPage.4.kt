package cn.valrorio.shop.pages.home

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.shop.services.shopSoldCarService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun syncSoldCountIfNeeded(
    state: ShopPageState,
    shop: Shop,
    scope: CoroutineScope
) {
    val storeId = shop.storeId
    // These cases clear any earlier values and skip the request, so no stale count remains.
    if (storeId <= 0L || shop.market || !shop.showSoldCount) {
        state.curSolds = null
        state.soldCount = 0
        return
    }
    scope.launch {
        val soldCount = syncShopSoldCount(storeId)
        // Ignore the result if the user has switched to another shop meanwhile.
        if (state.currentShopId == storeId) {
            state.curSolds = soldCount
            state.soldCount = soldCount
        }
    }
}

private suspend fun syncShopScore(storeId: Long): Double? {
    val currentUserId = userService.getRuntimeUserId()
    // Without a positive user id or store id, nothing is requested and the score is null.
    if (currentUserId <= 0L || storeId <= 0L) {
        return null
    }
    return withContext(Dispatchers.IO) {
        shopService.setShopScore(currentUserId, storeId, 0)
        // Two attempts to read the score, waiting briefly before the second one.
        repeat(2) { attempt ->
            shopService.getShopScoreOrNull(currentUserId, storeId)?.let { return@withContext it }
            if (attempt == 0) {
                delay(200L)
            }
        }
        null
    }
}

private suspend fun syncShopSoldCount(storeId: Long): Int {
    if (storeId <= 0L) {
        return 0
    }
    val result = withContext(Dispatchers.IO) {
        // One item per page is enough because only the reported total is used.
        shopSoldCarService.getList(storeId = storeId, page = 1, pagesize = 1)
    }
    // A non-positive total falls back to the list size, which is at most 1 with one-item pages;
    // totals 0 with one car listed gives 1.
    return result.condition.totals.takeIf { it > 0 } ?: result.list.size
}
