/*
 * Posts one request that links the item's store to a target book id for a user, using a fixed sync
 * type and a map-typed reply.
 */
package cn.valrorio.book.pages.book.manage.sync_shop

import cn.valrorio.core.services.httpManager

private suspend fun postSyncStatus(
    userId: Long,
    item: SyncShopStoreItem,
    targetBookId: Long,
) = httpManager.post<Map<String, Any?>>(
    "stores/modify/syncStatus",
    mapOf(
        "userId" to userId,
        "storeId" to item.storeId,
        "syncType" to "账本",
        "syncId" to targetBookId,
    ),
)
