package cn.valrorio.payment.services

import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.IdcardAuthItem
import cn.valrorio.payment.models.PaymentCompanyItem
import cn.valrorio.payment.models.PaymentCorpInfo
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList

// 支付服务接口
// 管理支付方式 / 认证项列表 / 下单 / 个体户公司开通与切换
class PaymentService {

    private val logger = Logger("PaymentService")

    suspend fun getPaymentCorps(): List<PaymentCorpInfo> {
        val userId = userService.getRuntimeUserId()
        // No logged-in user (id zero or negative) returns an empty list without a request;
        // failures also return empty, so empty never means an error by itself.
        if (userId <= 0L) return emptyList()
        return try {
            val params = mapOf("userId" to userId)
            val res = httpManager.post("corp/getCorps", params)
            if (responseCode(res) != 200) return emptyList()
            asMapList(res["data"]).map { PaymentCorpInfo(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getPaymentCorps error", e.message)
            emptyList()
        }
    }

    suspend fun getIdcardFree(): Boolean {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return false
        return try {
            val params = mapOf("userId" to userId)
            val res = httpManager.post("idcardAuth/getFree", params)
            if (responseCode(res) != 200) return false
            asBool(res["data"])
        } catch (e: Exception) {
            logger.error("[PaymentService] getIdcardFree error", e.message)
            false
        }
    }

    /**
     * Null means unknown (no user, blank product, non-200 or exception), kept distinct from a
     * definite false.
     */
    suspend fun checkIdcardOrder(productId: String): Boolean? {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L || productId.isBlank()) return null
        return try {
            val params = mapOf("userId" to userId, "productId" to productId)
            val res = httpManager.post("idcardAuth/check/order", params)
            if (responseCode(res) != 200) return null
            asBool(res["data"])
        } catch (e: Exception) {
            logger.error("[PaymentService] checkIdcardOrder error", e.message)
            null
        }
    }

    suspend fun unifiedIdcardOrder(item: IdcardAuthItem): CashierOrderInfo? {
        val userId = userService.getRuntimeUserId()
        // The product id doubles as the order key passed to CashierOrderInfo, so a blank id never
        // reaches the server.
        if (userId <= 0L || item.idcardId.isBlank()) return null
        return try {
            val params = mapOf(
                "userId" to userId,
                "productId" to item.idcardId,
                "price" to item.money,
                "version" to "V2",
            )
            val res = httpManager.post("idcardAuth/unified/order", params)
            if (responseCode(res) != 200) return null
            // A 200 whose data is not a map is treated the same as a failed order.
            val dataMap = asMap(res["data"]) ?: return null
            CashierOrderInfo(dataMap, item.idcardId)
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedIdcardOrder error", e.message)
            null
        }
    }

    suspend fun checkIdcardAuthSuccess(): Boolean {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return false
        return try {
            // Type "0" is sent as a string, not a number.
            val params = mapOf("userId" to userId, "type" to "0")
            val res = httpManager.post("user/check/ifAuthSuccess", params)
            // Only the response code is checked; the data field is ignored, so any 200 counts as
            // authenticated.
            responseCode(res) == 200
        } catch (e: Exception) {
            logger.error("[PaymentService] checkIdcardAuthSuccess error", e.message)
            false
        }
    }

    suspend fun saveIdentitySignature(signature: String): Map<String, Any> {
        val userId = userService.getRuntimeUserId()
        // Blank signature or no logged-in user yields an empty map, which callers cannot tell
        // apart from a thrown request.
        if (userId <= 0L || signature.isBlank()) return emptyMap()
        val params = mapOf("userId" to userId, "signature" to signature)
        return try {
            val res = httpManager.post("identityAuth/modify/signature", params)
            // A 200 from the identity endpoint returns its raw response; any other code retries
            // the same params on the user endpoint, whose response is returned whatever its code,
            // so callers must check the code themselves.
            if (responseCode(res) == 200) return res
            // Fall back to the user endpoint when the identity endpoint rejects the request
            httpManager.post("user/modify/signature", params)
        } catch (e: Exception) {
            logger.error("[PaymentService] saveIdentitySignature error", e.message)
            emptyMap()
        }
    }

    suspend fun getCompanyAuthItems(): List<PaymentCompanyItem> {
        // Reads the id from getUser() rather than getRuntimeUserId() like every other method, so
        // the two sources can disagree.
        val userId = userService.getUser().userId
        if (userId <= 0L) return emptyList()
        return try {
            val params = mapOf("userId" to userId)
            val res = httpManager.post("companyAuthBuy/get/items", params)
            if (responseCode(res) != 200) return emptyList()
            asMapList(res["data"]).map { PaymentCompanyItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getCompanyAuthItems error", e.message)
            emptyList()
        }
    }

}
