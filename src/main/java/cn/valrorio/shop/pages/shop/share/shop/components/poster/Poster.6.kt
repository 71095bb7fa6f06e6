package cn.valrorio.shop.pages.shop.share.shop.components.poster

import cn.valrorio.common.models.Shop
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reports a shop score for the current user and store; failures are ignored.
private suspend fun setShopScore(state: ShareShopPosterState, shop: Shop) {
    val userId = runtimeUserId()
    val storeId = getStoreId(state, shop)
    // A zero or negative id means no user or store is known, so nothing is reported.
    if (userId <= 0L || storeId <= 0L) return
    try {
        // Runs the post on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            httpManager.post(
                "stores/setShopScore",
                mapOf(
                    "userId" to userId,
                    "storeId" to storeId,
                    "type" to 1L,
                ),
            )
        }
    } catch (_: Throwable) {
    }
}

private suspend fun shareImageByAction(action: Int, image: String): Boolean {
    return shareShopPosterImageByAction(action, image)
}
