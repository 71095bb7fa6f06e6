/*
 * Sends one request that links a share store to the current book and returns the response map.
 */
package cn.valrorio.book.pages.book.car.share.stores

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun postSyncStatus(item: ShareStoresStoreItem, bookIdState: MutableState<Long>): Map<String, Any?> {
    // bookIdState.value is read once, when the request map is built.
    return httpManager.post(
        "stores/modify/syncStatus", mapOf(
            "userId" to userService.user.userId,
            "storeId" to item.storeId,
            "syncType" to "账本",
            "syncId" to bookIdState.value,
        )
    )
}
