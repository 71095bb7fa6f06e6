package cn.valrorio.payment.services

import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.FinanceAuthItem
import cn.valrorio.payment.models.InvoiceAuthInfo
import cn.valrorio.payment.models.InvoiceAuthItem
import cn.valrorio.payment.models.InvoicesInvoiceItem
import cn.valrorio.payment.models.asDouble
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList

class PaymentService {
    private val logger = Logger("PaymentService")

    suspend fun getFinanceAuthItems(orderId: Long): List<FinanceAuthItem> {
        val userId = getUserService().getRuntimeUserId()
        // Without a logged-in runtime user no request is made and an empty list stands for "no
        // items".
        if (userId <= 0) return emptyList()
        return try {
            responseList("financeBuy/get/items", mapOf("userId" to userId, "orderId" to orderId)) { FinanceAuthItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getFinanceAuthItems error", e.message)
            emptyList()
        }
    }

    suspend fun unifiedFinanceOrder(item: FinanceAuthItem, targetUserId: Long = 0L, sourceOrderId: Long = 0L): CashierOrderInfo? {
        val userId = getUserService().getRuntimeUserId()
        // A non-positive target means "buy for myself", so the order falls back to the runtime
        // user.
        val target = targetUserId.takeIf { it > 0L } ?: userId
        val pid = item.pid.trim()
        // A pid that trims to empty or to "0" is treated as no product, so no order request is
        // sent.
        if (userId <= 0 || pid.isEmpty() || pid == "0") return null
        return try {
            // orderId is sent as 0 when no source order is given, and the price goes out exactly
            // as the item holds it.
            val map = responseData("financeBuy/unified/order", mapOf("userId" to userId, "target" to target, "orderId" to sourceOrderId, "bid" to item.bid, "productId" to pid, "price" to item.money, "version" to "V2"))
            // When the server returns no price, the item's own price is used.
            map?.let { CashierOrderInfo(it, pid).let { order -> if (order.price == 0.0) order.copy(price = item.money.asDouble()) else order } }
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedFinanceOrder error", e.message)
            null
        }
    }

    suspend fun getInvoiceAuthItems(orderId: Long = 0L): List<InvoiceAuthItem> {
        val userId = getUserService().getRuntimeUserId()
        if (userId <= 0) return emptyList()
        return try {
            responseList("invoiceBuy/get/items", mapOf("userId" to userId, "orderId" to orderId)) { InvoiceAuthItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getInvoiceAuthItems error", e.message)
            emptyList()
        }
    }

    suspend fun getInvoices(): List<InvoicesInvoiceItem> {
        val userId = getUserService().getRuntimeUserId()
        if (userId <= 0) return emptyList()
        return try {
            responseList("invoiceBuy/getInvoices", mapOf("userId" to userId)) { InvoicesInvoiceItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getInvoices error", e.message)
            emptyList()
        }
    }

    suspend fun getInvoiceInfoByOrderId(orderId: Long = 0L): InvoiceAuthInfo {
        val userId = getUserService().getRuntimeUserId()
        if (userId <= 0) return InvoiceAuthInfo()
        return try {
            val response = getHttpManager().post("invoiceBuy/get/info/byOrderId", mapOf("userId" to userId, "orderId" to orderId))
            // Any non-200 code, or a missing data map, yields an empty InvoiceAuthInfo rather than
            // null, so callers never need a null check.
            if (response.responseCode() == 200) InvoiceAuthInfo(response["data"].asMap().orEmpty()) else InvoiceAuthInfo()
        } catch (e: Exception) {
            logger.error("[PaymentService] getInvoiceInfoByOrderId error", e.message)
            InvoiceAuthInfo()
        }
    }

    suspend fun unifiedInvoiceAuthOrder(item: InvoiceAuthItem): CashierOrderInfo? {
        val userId = getUserService().getRuntimeUserId()
        if (userId <= 0 || item.pid.isBlank()) return null
        return try {
            // Invoice orders are always placed for the current user, so target equals userId;
            // unlike the finance path, pid is not trimmed and a zero price is kept as returned.
            responseData("invoiceBuy/unified/order", mapOf("userId" to userId, "target" to userId, "productId" to item.pid, "price" to item.money, "version" to "V2"))?.let { CashierOrderInfo(it, item.pid) }
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedInvoiceAuthOrder error", e.message)
            null
        }
    }

    /**
     * Returns null for any non-200 code or when data is not a map; network failures propagate to
     * the caller's catch.
     */
    private suspend fun responseData(path: String, payload: Map<String, Any>): Map<String, Any?>? {
        val response = getHttpManager().post(path, payload)
        return if (response.responseCode() == 200) response["data"].asMap() else null
    }

    /**
     * Each element of data is turned into T by mapItem; a non-200 code gives an empty list, so
     * errors and "no items" look the same to callers.
     */
    private suspend fun <T> responseList(path: String, payload: Map<String, Any>, mapItem: (Map<String, Any?>) -> T): List<T> {
        val response = getHttpManager().post(path, payload)
        return if (response.responseCode() == 200) response["data"].asMapList().map(mapItem) else emptyList()
    }
}
