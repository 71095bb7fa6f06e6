package cn.valrorio.payment.services

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsAccountActionResult
import cn.valrorio.payment.models.KsInfoForm
import cn.valrorio.payment.models.KsInfoSubmitResult
import cn.valrorio.payment.models.PaymentZhiboItem
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList
import cn.valrorio.payment.models.asText

/**
 * Wraps the zhiboAuth endpoints for the runtime user. No method throws on failure: list calls
 * yield an empty list, the order call yields null, and account actions yield a result whose
 * message explains the failure.
 */
class PaymentService {
    private val logger = Logger("PaymentService")

    suspend fun initZhiboAuth(): List<PaymentZhiboItem> {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return emptyList()
        // Transport failures and parse failures are caught separately so each returns early with
        // an empty list before any mapping runs.
        val response = try {
            httpManager.post(
                "zhiboAuth/get/items",
                mapOf("userId" to userId)
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] initZhiboAuth error", e.message)
            return emptyList()
        }
        return try {
            // A single malformed item makes PaymentZhiboItem throw, which discards the whole list
            // rather than skipping that item.
            asMapList(response["data"]).map { PaymentZhiboItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] initZhiboAuth error", e.message)
            emptyList()
        }
    }

    /**
     * Returns null without a request when there is no user or the trimmed productId is blank or
     * "0". The trimmed id, not the raw one, is both sent and stored in the CashierOrderInfo. price
     * goes out untrimmed.
     */
    suspend fun unifiedZhiboOrder(productId: String, price: String): CashierOrderInfo? {
        val userId = userService.getRuntimeUserId()
        val trimmedProductId = productId.trim()
        if (userId <= 0L || trimmedProductId.isEmpty() || trimmedProductId == "0") return null
        val response = try {
            httpManager.post(
                "zhiboAuth/unified/order",
                mapOf(
                    "userId" to userId,
                    "productId" to trimmedProductId,
                    "price" to price
                )
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedZhiboOrder error", e.message)
            return null
        }
        return try {
            // Only code 200 with a map under "data" produces an order. A 200 with missing or
            // non-map data still yields null.
            if (responseCode(response) == 200) {
                asMap(response["data"])?.let { CashierOrderInfo(it, trimmedProductId) }
            } else {
                null
            }
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedZhiboOrder error", e.message)
            null
        }
    }

    suspend fun getDyAccounts(): List<DyAccount> {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return emptyList()
        // Fetches only the first page of at most 100 accounts. Anything beyond the 100th is never
        // returned. "type" is sent as -1.
        val response = try {
            httpManager.post(
                "zhiboAuth/get/dyAccounts",
                mapOf(
                    "userId" to userId,
                    "type" to -1L,
                    "pageNum" to 1L,
                    "pageSize" to 100L
                )
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] getDyAccounts error", e.message)
            return emptyList()
        }
        return try {
            if (responseCode(response) != 200) return emptyList()
            // A missing "data" map is treated as empty, so the result is an empty list rather than
            // an error.
            val data = asMap(response["data"]) ?: emptyMap()
            asMapList(data["list"]).map { DyAccount(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getDyAccounts error", e.message)
            emptyList()
        }
    }

    suspend fun getKsAccounts(): List<KsAccount> {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return emptyList()
        // Uses the same single-page, 100-item request shape as getDyAccounts.
        val response = try {
            httpManager.post(
                "zhiboAuth/get/ksAccounts",
                mapOf(
                    "userId" to userId,
                    "type" to -1L,
                    "pageNum" to 1L,
                    "pageSize" to 100L
                )
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] getKsAccounts error", e.message)
            return emptyList()
        }
        return try {
            if (responseCode(response) != 200) return emptyList()
            val data = asMap(response["data"]) ?: emptyMap()
            asMapList(data["list"]).map { KsAccount(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getKsAccounts error", e.message)
            emptyList()
        }
    }

    /**
     * Never throws. success defaults to false except when the server answers code 200. The message
     * is always non-blank.
     */
    suspend fun unbindKsAccount(id: Long): KsAccountActionResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return KsAccountActionResult(message = "用户信息异常，请重新登录")
        val response = try {
            httpManager.post(
                "zhiboAuth/unbind/ksAccount",
                mapOf("userId" to userId, "id" to id)
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] unbindKsAccount error", e.message)
            return KsAccountActionResult(message = "网络异常，请稍后再试")
        }
        return try {
            KsAccountActionResult(
                success = responseCode(response) == 200,
                message = asText(response["msg"]).ifBlank { "解绑失败" }
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] unbindKsAccount error", e.message)
            KsAccountActionResult(message = "网络异常，请稍后再试")
        }
    }

    /**
     * The request body comes entirely from info.toRequestMap, with the user id supplied here, so
     * the form cannot carry a different user.
     */
    suspend fun applyKsAccount(info: KsInfoForm): KsInfoSubmitResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return KsInfoSubmitResult(message = "用户信息异常，请重新登录")
        val response = try {
            httpManager.post("zhiboAuth/apply/ksAccount", info.toRequestMap(userId))
        } catch (e: Exception) {
            logger.error("[PaymentService] applyKsAccount error", e.message)
            return KsInfoSubmitResult(message = "网络异常，请稍后再试")
        }
        return try {
            KsInfoSubmitResult(
                success = responseCode(response) == 200,
                message = asText(response["msg"]).ifBlank { "提交失败" }
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] applyKsAccount error", e.message)
            KsInfoSubmitResult(message = "网络异常，请稍后再试")
        }
    }

}
