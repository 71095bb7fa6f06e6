package cn.valrorio.shop.pages.shop.share.shop.components.link

import cn.valrorio.common.models.Shop
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Share reports sent to the server on the IO dispatcher; request failures are ignored.
private suspend fun addShareCoin() {
    val userId = runtimeUserId()
    // A non-positive user id sends no request, so an unidentified user earns no share coin.
    if (userId <= 0L) return
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post("coin/addShareCoin", mapOf("userId" to userId))
        }
    }
}

private suspend fun reportUserShare() {
    val userId = runtimeUserId()
    if (userId <= 0L) return
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post("other/user/share", mapOf("userId" to userId, "type" to 0L))
        }
    }
}

private suspend fun setShopScore(state: ShareShopLinkState, shop: Shop) {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    // Both ids must be positive. If the user or the store id is missing or non-positive, nothing
    // is posted instead of sending a score for id zero.
    if (userId <= 0L || storeId <= 0L) return
    runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post(
                "stores/setShopScore",
                mapOf("userId" to userId, "storeId" to storeId, "type" to 1L)
            )
        }
    }
}
