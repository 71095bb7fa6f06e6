package cn.valrorio.payment.services

import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.MaintainItem
import cn.valrorio.payment.models.MaintainPkg
import cn.valrorio.payment.models.MaintainRecordItem
import cn.valrorio.payment.models.MaintainRecordPkg
import cn.valrorio.payment.models.QmyItem
import cn.valrorio.payment.models.UnifiedOrderParams
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList

class PaymentService {
    private val logger = Logger("PaymentService")

    // 保养项目列表 (maintainBuy)
    suspend fun getMaintainItems(bookId: Long): List<MaintainItem> {
        val userId = getUserService().user.userId
        // Without a logged-in user or a positive bookId the request is skipped and an empty list
        // returned; request and cast failures also end in an empty list.
        if (userId == 0L || bookId <= 0L) return emptyList()
        return try {
            @Suppress("UNCHECKED_CAST")
            val resp = getHttpManager().post("maintainBuy/get/items", mapOf("userId" to userId, "bookId" to bookId)) as Map<String, Any?>
            asMapList(resp["data"]).map { MaintainItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getMaintainItems error", e.message)
            emptyList()
        }
    }

    // 保养权益状态 (carMaintain/get/bookPkg)
    suspend fun getMaintainPkg(bookId: Long): MaintainPkg {
        // The package queries use runtimeUserId and reject any non-positive id, while the item
        // lists use user.userId and reject only zero.
        val userId = getUserService().runtimeUserId
        if (userId <= 0L || bookId <= 0L) return MaintainPkg(bookId = bookId)
        return try {
            @Suppress("UNCHECKED_CAST")
            val resp = getHttpManager().post("carMaintain/get/bookPkg", mapOf("userId" to userId, "bookId" to bookId, "other" to false)) as Map<String, Any?>
            // Any code other than 200 falls back to an empty package for this bookId, so callers
            // always get a non-null result.
            if (responseCode(resp) == 200) {
                MaintainPkg(asMap(resp["data"]) ?: emptyMap(), bookId)
            } else {
                MaintainPkg(bookId = bookId)
            }
        } catch (e: Exception) {
            logger.error("[PaymentService] getMaintainPkg error", e.message)
            MaintainPkg(bookId = bookId)
        }
    }

    // 保养记录项目列表 (maintainRecordBuy)
    suspend fun getMaintainRecordItems(bookId: Long = getBookService().bookId): List<MaintainRecordItem> {
        val userId = getUserService().user.userId
        if (userId == 0L || bookId <= 0L) return emptyList()
        return try {
            @Suppress("UNCHECKED_CAST")
            val resp = getHttpManager().post("maintainRecordBuy/get/items", mapOf("userId" to userId, "bookId" to bookId)) as Map<String, Any?>
            asMapList(resp["data"]).map { MaintainRecordItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getMaintainRecordItems error", e.message)
            emptyList()
        }
    }

    // 保养记录权益状态 (maintainRecord/get/bookPkg)
    suspend fun getMaintainRecordPkg(bookId: Long): MaintainRecordPkg {
        val userId = getUserService().runtimeUserId
        if (userId <= 0L || bookId <= 0L) return MaintainRecordPkg(bookId = bookId)
        return try {
            @Suppress("UNCHECKED_CAST")
            val resp = getHttpManager().post("maintainRecord/get/bookPkg", mapOf("userId" to userId, "bookId" to bookId, "other" to false)) as Map<String, Any?>
            if (responseCode(resp) == 200) {
                MaintainRecordPkg(asMap(resp["data"]) ?: emptyMap(), bookId)
            } else {
                MaintainRecordPkg(bookId = bookId)
            }
        } catch (e: Exception) {
            logger.error("[PaymentService] getMaintainRecordPkg error", e.message)
            MaintainRecordPkg(bookId = bookId)
        }
    }

    // 保养记录统一下单 (maintainRecordBuy/unified/order)
    // productId 依次取 maintainId、maintainRecordId、payId 中第一个非空值。
    suspend fun unifiedMaintainRecordOrder(bookId: Long, item: MaintainRecordItem): CashierOrderInfo? {
        val userId = getUserService().runtimeUserId
        // The first non-blank of maintainId, maintainRecordId and payId becomes productId, each
        // trimmed; e.g. maintainId " " and maintainRecordId "17" give "17". A result of "0" is
        // treated like an empty id and no order is placed.
        val productId = item.maintainId.trim().ifBlank { item.maintainRecordId.trim() }.ifBlank { item.payId.trim() }
        if (userId <= 0L || bookId <= 0L || productId.isEmpty() || productId == "0") return null
        return try {
            val body = linkedMapOf<String, Any>(
                "userId" to userId,
                "bookId" to bookId,
                "productId" to productId,
                "price" to item.money,
                "version" to "V2"
            )
            // payId is sent only when present, so a blank payId adds no key to the body, even when
            // it already served as productId.
            if (item.payId.isNotBlank()) body["payId"] = item.payId
            @Suppress("UNCHECKED_CAST")
            val resp = getHttpManager().post("maintainRecordBuy/unified/order", body) as Map<String, Any?>
            if (responseCode(resp) == 200) {
                // A 200 response without a map in data yields null, the same as a failed order;
                // productId is passed along because the response alone does not carry the chosen
                // id.
                asMap(resp["data"])?.let { CashierOrderInfo(it, productId) }
            } else {
                null
            }
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedMaintainRecordOrder error", e.message)
            null
        }
    }

    // 统一下单 (maintainBuy/unified/order)
    suspend fun unifiedOrder(params: UnifiedOrderParams): Map<String, Any?>? {
        return try {
            @Suppress("UNCHECKED_CAST")
            getHttpManager().post("maintainBuy/unified/order", params.toRequestMap()) as Map<String, Any?>
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedOrder error", e.message)
            null
        }
    }

    // Qmy 项目列表 (qimoyiBuy)
    suspend fun getQmyItems(): List<QmyItem> {
        val userId = getUserService().user.userId
        if (userId == 0L) return emptyList()
        return try {
            @Suppress("UNCHECKED_CAST")
            val resp = getHttpManager().post("qimoyiBuy/get/items", mapOf("userId" to userId)) as Map<String, Any?>
            asMapList(resp["data"]).map { QmyItem(it) }
        } catch (e: Exception) {
            // Failures here return an empty list without logging, unlike the other lookups.
            emptyList()
        }
    }

}
