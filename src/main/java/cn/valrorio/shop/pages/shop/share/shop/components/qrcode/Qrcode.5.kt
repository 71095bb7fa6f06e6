package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import cn.valrorio.common.models.Shop
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suspending helpers that post share-related records to the server; each is
// skipped without a signed-in user and swallows request failures.
private suspend fun addShareCoin() {
    val userId = runtimeUserId()
    if (userId <= 0L) return
    runCatching { withContext(Dispatchers.IO) { httpManager.post("coin/addShareCoin", mapOf("userId" to userId)) } }
}

private suspend fun reportUserShare() {
    val userId = runtimeUserId()
    if (userId <= 0L) return
    runCatching { withContext(Dispatchers.IO) { httpManager.post("other/user/share", mapOf("userId" to userId, "type" to 0L)) } }
}

private suspend fun setShopScore(state: ShareShopQrcodeState, shop: Shop) {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    // Both ids must be positive, so a shop whose store id resolves to zero or less is never
    // scored.
    if (userId <= 0L || storeId <= 0L) return
    runCatching {
        // Posts on the IO dispatcher so callers can suspend from the main thread.
        withContext(Dispatchers.IO) {
            httpManager.post("stores/setShopScore", mapOf("userId" to userId, "storeId" to storeId, "type" to 1L))
        }
    }
}
