/*
 * Posts a contact's userId with a store id to the shop permission endpoint and returns the raw
 * response unchanged.
 */
package cn.valrorio.book.pages.book.adjust_price.permission

import cn.valrorio.core.services.httpManager

suspend fun requestShopPermission(item: AdjustPricePermissionContact, currentStoreId: Long): Any? {
    return httpManager.post(
        "adjustPrice/shop/permission/set",
        mapOf(
            "userId" to item.userId,
            "storeId" to currentStoreId,
        )
    )
}
