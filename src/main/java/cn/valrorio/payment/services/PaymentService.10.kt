package cn.valrorio.payment.services

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.ExpiredCoinPageResult
import cn.valrorio.payment.models.GetCoinPageResult
import cn.valrorio.payment.models.PaymentServiceVipItem
import cn.valrorio.payment.models.QmyItem
import cn.valrorio.payment.models.UseCoinPageResult
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asMap

class PaymentService private constructor() {
    private var vipItemsCache: List<PaymentServiceVipItem> = emptyList()
    private var vipItemsCacheUserId: Long = 0L
    private val logger = Logger("PaymentService")

    companion object {
        @Volatile
        private var instance: PaymentService? = null

        fun getInstance(): PaymentService {
            // Double-checked locking: the @Volatile read skips the lock once set, and the second
            // null check inside the lock stops two threads that both saw null from building
            // separate instances.
            return instance ?: synchronized(this) {
                instance ?: PaymentService().also { instance = it }
            }
        }
    }

    suspend fun unifiedQmyOrder(item: QmyItem): CashierOrderInfo? {
        val userId = userService.getRuntimeUserId()
        // A missing user id (zero or negative) or a blank product id never reaches the server; the
        // caller gets null, just as on a failed call.
        if (userId <= 0 || item.qmyId.isBlank()) return null
        return try {
            val body = mapOf(
                "userId" to userId,
                "productId" to item.qmyId,
                "price" to item.money,
                "version" to "V2",
            )
            val json = httpManager.post("qimoyiBuy/unified/order", body)
            // Only a response code of exactly 200 counts as success; any other code, or a missing
            // or non-map "data", yields null rather than a partial order.
            if (responseCode(json) != 200) return null
            val data = asMap(json["data"]) ?: return null
            // The QmyItem's qmyId travels with the order as its packageIds, so later steps can
            // tell which product was bought.
            CashierOrderInfo(raw = data, packageIds = item.qmyId)
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedQmyOrder error", e.message)
            null
        }
    }

    suspend fun getMyCoin(): Int {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) return 0
        return try {
            val json = httpManager.post("coin/getCoin", mapOf("userId" to userId))
            // Failure, a non-200 code and a logged-out user all report 0 coins, so a caller can't
            // tell "no coins" from "lookup failed".
            if (responseCode(json) == 200) json["data"].asInt() else 0
        } catch (e: Exception) {
            logger.error("[PaymentService] getMyCoin error", e.message)
            0
        }
    }

    suspend fun getExpiredCoinRecords(
        currentPage: Int,
        pageSize: Int,
    ): ExpiredCoinPageResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) return ExpiredCoinPageResult()
        return try {
            val json = httpManager.post(
                "coin/get/expired",
                mapOf(
                    "userId" to userId,
                    "currentPage" to currentPage,
                    "pageSize" to pageSize,
                ),
            )
            if (responseCode(json) == 200) {
                ExpiredCoinPageResult(asMap(json["data"]) ?: emptyMap())
            } else {
                ExpiredCoinPageResult()
            }
        } catch (e: Exception) {
            logger.error("[PaymentService] getExpiredCoinRecords error", e.message)
            // Unlike the order and balance calls, the record queries log and rethrow, so network
            // errors reach the caller while a non-200 code still gives an empty page.
            throw e
        }
    }

    suspend fun getCoinRecords(
        currentPage: Int,
        pageSize: Int,
    ): GetCoinPageResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) return GetCoinPageResult()
        return try {
            val json = httpManager.post(
                "coin/get/records",
                mapOf(
                    "userId" to userId,
                    "currentPage" to currentPage,
                    "pageSize" to pageSize,
                ),
            )
            if (responseCode(json) == 200) {
                GetCoinPageResult(asMap(json["data"]) ?: emptyMap())
            } else {
                GetCoinPageResult()
            }
        } catch (e: Exception) {
            logger.error("[PaymentService] getCoinRecords error", e.message)
            throw e
        }
    }

    suspend fun getUseCoinRecords(
        currentPage: Int,
        pageSize: Int,
    ): UseCoinPageResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) return UseCoinPageResult()
        return try {
            val json = httpManager.post(
                "coin/get/useRecords",
                mapOf(
                    "userId" to userId,
                    "currentPage" to currentPage,
                    "pageSize" to pageSize,
                ),
            )
            if (responseCode(json) == 200) {
                UseCoinPageResult(asMap(json["data"]) ?: emptyMap())
            } else {
                UseCoinPageResult()
            }
        } catch (e: Exception) {
            logger.error("[PaymentService] getUseCoinRecords error", e.message)
            throw e
        }
    }

    private fun setVipItemsCache(
        userId: Long,
        source: List<PaymentServiceVipItem>,
    ) {
        // Non-positive user ids are stored as 0, the same value clearVipItemsCache uses for "no
        // owner".
        vipItemsCacheUserId = if (userId > 0) userId else 0L
        // Copy each item with its own details list so the cache is detached from the caller's data
        vipItemsCache = source.map {
            it.copy(
                details = it.details.toList(),
            )
        }
    }

    private fun clearVipItemsCache() {
        vipItemsCache = emptyList()
        vipItemsCacheUserId = 0L
    }

    private fun getOrderStatusUrlByType(type: String): String {
        // Several order types share one status endpoint, e.g. both "MAINTAIN" and "MAINTAIN2"
        // query maintainBuy. An unknown type gives an empty string, so callers must check for it
        // before posting.
        return when (type) {
            "IDCARD" -> "idcardAuth/get/order/status"
            "COMPANY" -> "companyAuthBuy/get/order/status"
            "CONTRACT" -> "contractBuy/get/order/status"
            "BATTERY",
            "BATTERY2",
            -> "batteryReport/pay/getOrderStatus"
            "VIP" -> "vip/get/order/status"
            "ZHIBO" -> "zhiboAuth/get/order/status"
            "MAINTAIN",
            "MAINTAIN2",
            -> "maintainBuy/get/order/status"
            "MAINTAIN_RECORD",
            "MAINTAIN_RECORD2",
            -> "maintainRecordBuy/get/order/status"
            "QIMOYI" -> "qimoyiBuy/get/order/status"
            "FINANCE" -> "financeBuy/get/order/status"
            "INVOICE" -> "invoiceBuy/get/order/status"
            "SMS" -> "smsBuy/get/order/status"
            else -> ""
        }
    }

}
