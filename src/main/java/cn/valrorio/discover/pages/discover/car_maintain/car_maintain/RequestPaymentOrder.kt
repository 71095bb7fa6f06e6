/*
 * Posts a unified maintenance order for the current user with the product id, the chosen price and
 * a fixed version tag, and returns the response as a map.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

suspend fun requestPaymentOrder(productId: String, selectedPrice: Double): Map<String, Any?> =
    httpManager.post(
        "maintainBuy/unified/order",
        mapOf(
            "userId" to userService.getUser().userId,
            "productId" to productId,
            "price" to selectedPrice,
            "version" to "V2",
        ),
    )
