package cn.valrorio.payment.services

import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.IdcardAuthItem
import cn.valrorio.payment.models.SmsItem
import cn.valrorio.payment.models.SmsOmitsSaveResult
import cn.valrorio.payment.models.asDouble
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList
import cn.valrorio.payment.models.asText

class PaymentService {

    private val logger = Logger("PaymentService")

    suspend fun saveSmsOmits(targetUserId: Long, omits: List<Long>): SmsOmitsSaveResult {
        // Rejects non-positive ids before any network call and returns a failure carrying a
        // user-facing message instead of null.
        if (targetUserId <= 0) return SmsOmitsSaveResult(false, "页面参数错误")
        return try {
            val body = getHttpManager().post(
                "smsBuy/set/omits",
                mapOf("userId" to targetUserId, "omits" to omits)
            )
            val code = responseCode(body)
            SmsOmitsSaveResult(
                code == 200,
                if (code == 200) "" else body["msg"].asText("操作失败")
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] saveSmsOmits error", e.message)
            SmsOmitsSaveResult(false, "网络异常，请稍后再试")
        }
    }

    suspend fun unifiedSmsOrder(payerUserId: Long, targetUserId: Long, item: SmsItem): CashierOrderInfo? {
        val smsId = item.smsId.trim()
        // An smsId of "0" is rejected like a blank one, so no order request is sent for a
        // placeholder product.
        if (payerUserId <= 0 || targetUserId <= 0 || smsId.isEmpty() || smsId == "0") return null
        return try {
            val body = getHttpManager().post(
                "smsBuy/unified/order",
                mapOf(
                    "userId" to payerUserId,
                    "target" to targetUserId,
                    "productId" to smsId,
                    "price" to item.money,
                    "version" to "V2"
                )
            )
            // Any non-200 code or a data field that is not a map yields null, the same result as a
            // network exception, so callers cannot tell these cases apart.
            if (responseCode(body) != 200) return null
            val data = body["data"].asMap() ?: return null
            val info = CashierOrderInfo(data, smsId)
            // A zero price from the server is treated as missing, so the order falls back to the
            // client-side item.money parsed as a number; an actual free order would therefore show
            // the item price instead.
            if (info.price == 0.0) info.copy(price = item.money.asDouble()) else info
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedSmsOrder error", e.message)
            null
        }
    }

    /**
     * Returns the raw response map; on any exception it returns an empty map, so callers must
     * treat a missing code as failure.
     */
    suspend fun requestIdcardPhoneCode(phone: String): Map<String, Any?> {
        return try {
            getHttpManager().post("code/get", mapOf("phone" to phone))
        } catch (e: Exception) {
            logger.error("[PaymentService] requestIdcardPhoneCode error", e.message)
            emptyMap()
        }
    }

    suspend fun modifyEsignPhone(userId: Long, phone: String, code: String): Map<String, Any?> {
        if (userId <= 0) return emptyMap()
        return try {
            getHttpManager().post(
                "esign/modify/phone?",
                mapOf("userId" to userId, "phone" to phone, "code" to code)
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] modifyEsignPhone error", e.message)
            emptyMap()
        }
    }

    /**
     * Uses the runtime user rather than a parameter; with no signed-in user (id <= 0) nothing is
     * sent and an empty map is returned.
     */
    suspend fun getPersonalAuth2Url(type: String = "", bookId: Long = 0, free: Boolean = true): Map<String, Any?> {
        val userId = getUserService().runtimeUserId
        if (userId <= 0) return emptyMap()
        return try {
            getHttpManager().post("contract/get/personalAuth2Url", mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "type" to type,
                "free" to free,
                "platform" to "android"
            ))
        } catch (e: Exception) {
            logger.error("[PaymentService] getPersonalAuth2Url error", e.message)
            emptyMap()
        }
    }

    suspend fun deleteIdentityIdcard(idcard: String): Map<String, Any?> {
        val userId = getUserService().runtimeUserId
        if (userId <= 0) return emptyMap()
        return try {
            getHttpManager().post("identityAuth/del/idcard", mapOf(
                "userId" to userId,
                "idcard" to idcard
            ))
        } catch (e: Exception) {
            logger.error("[PaymentService] deleteIdentityIdcard error", e.message)
            emptyMap()
        }
    }

    suspend fun getIdcardAuthItems(): List<IdcardAuthItem> {
        val userId = getUserService().runtimeUserId
        if (userId <= 0) return emptyList()
        return try {
            val body = getHttpManager().post("idcardAuth/get/items", mapOf("userId" to userId))
            if (responseCode(body) != 200) return emptyList()
            // A non-list data field is passed through asMapList, and each map is wrapped as one
            // IdcardAuthItem in server order.
            body["data"].asMapList().map { IdcardAuthItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getIdcardAuthItems error", e.message)
            emptyList()
        }
    }

}
