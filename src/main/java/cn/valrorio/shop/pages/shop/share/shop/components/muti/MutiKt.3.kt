package cn.valrorio.shop.pages.shop.share.shop.components.muti

import cn.valrorio.common.models.Shop
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reports a user share to the server; failures are ignored.
private suspend fun reportUserShare() {
    val userId = runtimeUserId()
    // Nothing is posted unless the user id is positive.
    if (userId <= 0L) return

    // runCatching also catches CancellationException, so cancelling the caller ends this call
    // quietly instead of rethrowing.
    runCatching {
        withContext(Dispatchers.IO) {
            val http = getHttpManager()
            val params = mapOf(
                "userId" to userId,
                "type" to 0L,
            )
            http.post(
                "other/user/share",
                params,
            )
        }
    }
}

// Sets the shop score for the current user and store; failures are ignored.
private suspend fun setShopScore(state: ShareShopMutiState, shop: Shop) {
    val userId = runtimeUserId()
    val shopId = getStoreId(state, shop)
    // Both ids must be positive; otherwise no request is sent.
    if (userId <= 0L || shopId <= 0L) return

    runCatching {
        withContext(Dispatchers.IO) {
            val http = getHttpManager()
            val params = mapOf(
                "userId" to userId,
                "storeId" to shopId,
                "type" to 1L,
            )
            http.post(
                "stores/setShopScore",
                params,
            )
        }
    }
}
