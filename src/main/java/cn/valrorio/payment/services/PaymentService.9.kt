package cn.valrorio.payment.services

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.models.BatteryItem
import cn.valrorio.payment.models.BatteryOrder
import cn.valrorio.payment.models.BatteryPkg
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.CashierPaymentParams
import cn.valrorio.payment.models.ContractItem
import cn.valrorio.payment.models.OrderStatusResponse
import cn.valrorio.payment.models.asDouble
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList

class PaymentService(
) {
    private val logger = Logger("PaymentService")

    suspend fun unifiedContractOrder(payerUserId: Long, targetUserId: Long, item: ContractItem): CashierOrderInfo? {
        val productId = item.contractId.trim()
        // Both user ids must be positive and the trimmed contract id must be neither empty nor
        // "0"; otherwise no request is sent and the result is null.
        if (payerUserId <= 0 || targetUserId <= 0 || productId.isEmpty() || productId == "0") return null
        return try {
            val response = httpManager.post("contractBuy/unified/order", mapOf(
                "userId" to payerUserId,
                "target" to targetUserId,
                "bookId" to 0,
                "productId" to productId,
                "price" to item.money,
                "version" to "V2",
            ))
            // Any code other than 200 counts as failure, the same as a missing or non-map "data"
            // field.
            if (responseCode(response) != 200) return null
            val data = asMap(response["data"]) ?: return null
            // The trimmed id is passed in, so the order carries the same product id that was sent.
            val order = CashierOrderInfo(data, productId)
            // The order may come back without a price; fall back to the contract's own price.
            if (order.price == 0.0) order.copy(price = asDouble(item.money)) else order
        } catch (e: Exception) {
            // Errors are logged and turned into null, so callers cannot tell a network failure
            // from a rejected order.
            logger.error("[PaymentService] unifiedContractOrder error", e.message)
            null
        }
    }

    suspend fun getBatteryPkg(bookId: Long): BatteryPkg {
        val userId = userService.runtimeUserId
        // Without a logged-in user or a valid book, an empty package keyed by the book id is
        // returned instead of null, so callers always get an object.
        if (userId <= 0 || bookId <= 0) return BatteryPkg(bookId)
        return try {
            val response = httpManager.post("batteryReport/pay/getBookPkg", mapOf(
                "userId" to userId,
                "bookId" to bookId,
            ))
            if (responseCode(response) != 200) return BatteryPkg(bookId)
            // A 200 response with no map in "data" still yields a package built from an empty map.
            BatteryPkg(asMap(response["data"]) ?: emptyMap(), bookId)
        } catch (e: Exception) {
            logger.error("[PaymentService] getBatteryPkg error", e.message)
            BatteryPkg(bookId)
        }
    }

    suspend fun getBatteryItems(bookId: Long): List<BatteryItem> {
        val userId = userService.runtimeUserId
        if (userId <= 0 || bookId <= 0) return emptyList()
        return try {
            val response = httpManager.post("batteryReport/pay/getPkg", mapOf(
                "userId" to userId,
                "bookId" to bookId,
            ))
            if (responseCode(response) != 200) return emptyList()
            asMapList(response["data"]).map { BatteryItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getBatteryItems error", e.message)
            emptyList()
        }
    }

    suspend fun unifiedBatteryOrder(bookId: Long, item: BatteryItem): BatteryOrder? {
        val userId = userService.runtimeUserId
        val productId = item.batteryId.trim()
        if (userId <= 0 || bookId <= 0 || productId.isEmpty() || productId == "0") return null
        return try {
            val response = httpManager.post("batteryReport/pay/unifiedOrder", mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "productId" to productId,
                "price" to item.money,
                "version" to "V2",
            ))
            if (responseCode(response) != 200) return null
            val data = asMap(response["data"]) ?: return null
            // The item's price is passed along with the response data for the order to use.
            BatteryOrder(data, item.money)
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedBatteryOrder error", e.message)
            null
        }
    }

    /**
     * Returns the raw response map with no status check; on an exception the map is empty, so
     * callers must test the code themselves.
     */
    suspend fun createCashierPayment(params: CashierPaymentParams): Map<String, Any?> {
        return try {
            httpManager.post("payment/unified/order/v2", params.toRequestMap())
        } catch (e: Exception) {
            logger.error("[PaymentService] createCashierPayment error", e.message)
            emptyMap()
        }
    }

    suspend fun getCashierOrderStatus(type: String, order: CashierOrderInfo): OrderStatusResponse? {
        val userId = userService.runtimeUserId
        val urlPath = getOrderStatusUrlByType(type)
        // A blank path means the type has no status endpoint; an order with no id or the "0"
        // number placeholder cannot be polled, so no request is made.
        if (userId <= 0 || order.id <= 0 || order.orderNumber == "0" || urlPath.isBlank()) {
            return null
        }
        return try {
            val response = httpManager.post(urlPath, mapOf(
                "userId" to userId,
                "orderId" to order.id,
                "orderNumber" to order.orderNumber,
            ))
            if (responseCode(response) != 200) return null
            val data = asMap(response["data"]) ?: return null
            OrderStatusResponse(data)
        } catch (e: Exception) {
            logger.error("[PaymentService] getCashierOrderStatus error", e.message)
            null
        }
    }

}
