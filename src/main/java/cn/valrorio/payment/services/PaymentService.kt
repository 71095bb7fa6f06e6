package cn.valrorio.payment.services

import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.PayForAccountsResult
import cn.valrorio.payment.models.PayForType
import cn.valrorio.payment.models.PayForUser
import cn.valrorio.payment.models.PayForVipItemsResult
import cn.valrorio.payment.models.PaymentServiceVipItem
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList
import cn.valrorio.payment.models.asText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PaymentService private constructor() {

    private val logger = Logger("PaymentService")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Zero marks an empty cache, since real user ids are positive.
     */
    private var vipItemsCacheUserId: Long = 0L
    private var vipItemsCache: List<PaymentServiceVipItem> = emptyList()

    // Hands out copies so callers never share the cached detail lists.
    fun getVipItemsCache(): List<PaymentServiceVipItem> = vipItemsCache.map { item ->
        item.copy(details = item.details.toList())
    }

    suspend fun getPayForUsers(type: PayForType): PayForAccountsResult {
        val userId = getUserService().getRuntimeUserId()
        // A user id of zero or less means nobody is logged in, and no request is made.
        if (userId <= 0L) return PayForAccountsResult(false, null, "请先登录")
        return try {
            val response = getHttpManager().post(
                "payment/get/accounts",
                mapOf("userId" to userId, "type" to type.value)
            ) as Map<String, Any?>
            if (responseCode(response) != 200) {
                return PayForAccountsResult(false, null, asText(response["msg"], "获取付款账号失败"))
            }
            val list = asMapList(response["data"])
                .map { PayForUser(it) }
                .filter { it.userId > 0L }
            PayForAccountsResult(true, list)
        } catch (error: Exception) {
            logger.error("[PaymentService] getPayForUsers error", error.message)
            PayForAccountsResult(false, null, "网络异常，请稍后再试")
        }
    }

    /**
     * Unlike refreshVipItems, this reads the items for any given user and never touches the cache.
     */
    suspend fun getPayForVipItems(userId: Long): PayForVipItemsResult {
        if (userId <= 0L) return PayForVipItemsResult(false, null, "账号信息异常")
        return try {
            val response = getHttpManager().post(
                "vip/get/items",
                mapOf("userId" to userId)
            ) as Map<String, Any?>
            if (responseCode(response) != 200) {
                return PayForVipItemsResult(false, null, asText(response["msg"], "获取VIP信息失败"))
            }
            val list = asMapList(response["data"]).map { PaymentServiceVipItem(it) }
            PayForVipItemsResult(true, list)
        } catch (error: Exception) {
            logger.error("[PaymentService] getPayForVipItems error", error.message)
            PayForVipItemsResult(false, null, "网络异常，请稍后再试")
        }
    }

    /**
     * Served from cache when it holds items for the current user; otherwise the list is fetched
     * again.
     */
    suspend fun initVip(): List<PaymentServiceVipItem> {
        val userId = getUserService().getUser().userId
        if (userId <= 0L) {
            clearVipItemsCache()
            return emptyList()
        }
        // An empty cache counts as a miss, so a user whose last fetch returned no items is fetched
        // again on every call.
        return if (vipItemsCacheUserId == userId && vipItemsCache.isNotEmpty()) {
            getVipItemsCache()
        } else {
            refreshVipItems()
        }
    }

    suspend fun refreshVipItems(): List<PaymentServiceVipItem> {
        val userId = getUserService().getUser().userId
        if (userId <= 0L) {
            clearVipItemsCache()
            return emptyList()
        }

        return try {
            val response = getHttpManager().post(
                "vip/get/items",
                mapOf("userId" to userId)
            ) as Map<String, Any?>

            if (responseCode(response) == 200) {
                val list = asMapList(response["data"]).map { PaymentServiceVipItem(it) }
                setVipItemsCache(userId, list)
                getVipItemsCache()
            } else {
                // A failed response keeps serving the previous list only when it belongs to the
                // same user, so one account never sees another's items.
                if (vipItemsCacheUserId == userId) getVipItemsCache() else emptyList()
            }
        } catch (error: Exception) {
            logger.error("[PaymentService] refreshVipItems error", error.message)
            if (vipItemsCacheUserId == userId) getVipItemsCache() else emptyList()
        }
    }

    suspend fun handleVipPurchaseSuccess(onBack: (() -> Unit)? = null) {
        try {
            refreshVipItems()
        } catch (error: Exception) {
            logger.warn("[PaymentService] refreshVipItems in handleVipPurchaseSuccess failed", error.message)
        }

        val info = try {
            getUserService().refreshVip()
        } catch (error: Exception) {
            logger.warn("[PaymentService] refreshVip in handleVipPurchaseSuccess failed", error.message)
            null
        }
        // The event fires only when the user refresh returned info; a failed or null refresh
        // leaves listeners untouched.
        if (info != null) {
            EventUtil.fireSticky("user.info.updated", mapOf("source" to "vipPurchase"))
        }

        // The callback runs on the main dispatcher after both refreshes have finished, so it sees
        // the updated VIP state; failures of either refresh do not stop it.
        onBack?.let { callback ->
            scope.launch {
                callback()
            }
        }
    }

    suspend fun unifiedVipOrder(
        payerUserId: Long,
        targetUserId: Long,
        item: PaymentServiceVipItem
    ): CashierOrderInfo? {
        val productId = item.vid.trim()
        // A blank money value falls back to price, so the order always carries one of the two.
        val price = item.money.ifBlank { item.price }
        // Missing ids or a blank product id return null without a request; callers treat null as
        // no order.
        if (payerUserId <= 0L || targetUserId <= 0L || productId.isEmpty()) return null
        return try {
            val response = getHttpManager().post(
                "vip/unified/order",
                mapOf(
                    "userId" to payerUserId,
                    "target" to targetUserId,
                    "productId" to productId,
                    "price" to price,
                    "version" to "V2"
                )
            ) as Map<String, Any?>
            if (responseCode(response) != 200) return null
            // The trimmed product id is passed along, so the order info matches what was sent.
            asMap(response["data"])?.let { data -> CashierOrderInfo(data, productId) }
        } catch (error: Exception) {
            logger.error("[PaymentService] unifiedVipOrder error", error.message)
            null
        }
    }

    companion object {
        @Volatile
        private var instance: PaymentService? = null
        /**
         * Double-checked locking; the volatile field lets the first read skip the lock once the
         * instance is set.
         */
        fun getInstance(): PaymentService = instance ?: synchronized(this) {
            instance ?: PaymentService().also { instance = it }
        }
    }
}
