/*
 * Posts the runtime user id, the shop's storeId and the item's car sbId to the bill-details
 * endpoint, and returns the response map.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal class OpenScoreEditResponse(
    private val shop: Shop,
    private val item: ScoreCarItem,
) {
    suspend operator fun invoke(): Map<String, Any?> {
        val userId = userService.getRuntimeUserId()
        // If the runtime user id is not positive, no request is sent and an empty map is returned.
        if (userId <= 0L) return emptyMap()
        return httpManager.post<Map<String, Any?>>(
            url = "stores/get/bill/details",
            data = mapOf(
                "userId" to userId,
                "storeId" to shop.storeId,
                "sbId" to item.car.sbId,
                "saleStatus" to "库存",
            ),
        )
    }
}
