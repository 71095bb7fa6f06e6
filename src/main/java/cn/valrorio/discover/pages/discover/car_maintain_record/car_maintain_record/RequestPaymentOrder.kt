/*
 * Posts a maintenance-record purchase order for the signed-in user, sending the product id, the
 * chosen price and a fixed "V2" version, and returns the response map.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun requestPaymentOrder(productId: String, selectedPrice: Double): Map<String, Any> {
    val data = mapOf(
        "userId" to userService.user.userId,
        "productId" to productId,
        "price" to selectedPrice,
        "version" to "V2"
    )
    return httpManager.post("maintainRecordBuy/unified/order", data)
}
