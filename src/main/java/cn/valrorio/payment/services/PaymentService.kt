/*
 * Wraps the backend payment endpoints: VIP, maintenance, zhibo accounts, SMS, identity, company,
 * finance, invoice, contract, battery, Qmy, coins and order status. Most methods follow one
 * pattern. They read a user id from the user service and return a default value before any request
 * when that id is not positive. Otherwise they post a map to a path, accept only code 200, map
 * data into a model, and on an exception log and return the same default. The only shared state is
 * a VIP item cache keyed by user id, which refreshVipItems writes and initVip reads. The unified
 * order calls produce a CashierOrderInfo, which getCashierOrderStatus later takes together with a
 * type string to look up the order's status.
 */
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
import cn.valrorio.common.services.getBookService
import cn.valrorio.payment.models.MaintainItem
import cn.valrorio.payment.models.MaintainPkg
import cn.valrorio.payment.models.MaintainRecordItem
import cn.valrorio.payment.models.MaintainRecordPkg
import cn.valrorio.payment.models.QmyItem
import cn.valrorio.payment.models.UnifiedOrderParams
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsAccountActionResult
import cn.valrorio.payment.models.KsInfoForm
import cn.valrorio.payment.models.KsInfoSubmitResult
import cn.valrorio.payment.models.PaymentZhiboItem
import cn.valrorio.core.services.HttpRequestGuardOptions
import cn.valrorio.payment.models.DyAuthActionResult
import cn.valrorio.payment.models.DyInfoForm
import cn.valrorio.payment.models.DyInfoSubmitResult
import cn.valrorio.payment.models.SmsItem
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.IdcardAuthItem
import cn.valrorio.payment.models.SmsOmitsSaveResult
import cn.valrorio.payment.models.asDouble
import cn.valrorio.payment.models.PaymentCompanyItem
import cn.valrorio.payment.models.PaymentCorpInfo
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.FinanceAuthItem
import cn.valrorio.payment.models.InvoiceAuthInfo
import cn.valrorio.payment.models.InvoiceAuthItem
import cn.valrorio.payment.models.InvoicesInvoiceItem
import cn.valrorio.payment.models.ContractItem
import cn.valrorio.payment.models.ContractOmitSetting
import cn.valrorio.payment.models.ContractSettingsSaveResult
import cn.valrorio.payment.models.InfoInvoiceInfo
import cn.valrorio.payment.models.InvoiceApplyInfoResult
import cn.valrorio.payment.models.BatteryItem
import cn.valrorio.payment.models.BatteryOrder
import cn.valrorio.payment.models.BatteryPkg
import cn.valrorio.payment.models.CashierPaymentParams
import cn.valrorio.payment.models.OrderStatusResponse
import cn.valrorio.payment.models.ExpiredCoinPageResult
import cn.valrorio.payment.models.GetCoinPageResult
import cn.valrorio.payment.models.UseCoinPageResult

/**
 * A process-wide singleton. The private constructor leaves getInstance as the only way to obtain
 * it, so every caller shares the logger, the launch scope and the VIP cache below.
 */
class PaymentService private constructor() {

    private val logger = Logger("PaymentService")
    /**
     * Used only to launch the onBack callback of handleVipPurchaseSuccess. The SupervisorJob keeps
     * one failing child from cancelling the scope. Main.immediate runs the callback on the main
     * thread, skipping the dispatch when the launcher is already on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Owner of vipItemsCache, with 0 meaning no owner. initVip serves the cache only when this
     * equals the current positive user id, and refreshVipItems falls back to the cache only under
     * the same test.
     */
    private var vipItemsCacheUserId: Long = 0L
    /**
     * The last list stored by a successful vip/get/items call in refreshVipItems, held as detached
     * copies. Only setVipItemsCache and clearVipItemsCache assign it.
     */
    private var vipItemsCache: List<PaymentServiceVipItem> = emptyList()

    // Hands out copies so callers never share the cached detail lists.
    fun getVipItemsCache(): List<PaymentServiceVipItem> = vipItemsCache.map { item ->
        item.copy(details = item.details.toList())
    }

    /**
     * Lists the accounts the signed-in user may pay for under the given type, using the runtime
     * user id. A non-positive id returns a failed result with a login message before any request
     * is made.
     */
    suspend fun getPayForUsers(type: PayForType): PayForAccountsResult {
        val userId = getUserService().getRuntimeUserId()
        if (userId <= 0L) return PayForAccountsResult(false, null, "请先登录")
        return try {
            // The unchecked cast throws ClassCastException if the reply is not a Map at all. The
            // catch below turns that into the same network-error result as any other exception.
            val response: Map<String, Any?> = getHttpManager().post(
                "payment/get/accounts",
                mapOf("userId" to userId, "type" to type.value)
            ) as Map<String, Any?>
            // Any code other than 200 becomes a failed result carrying the server's msg, with a
            // fixed fallback text given to asText as its default.
            if (responseCode(response) != 200) {
                return PayForAccountsResult(false, null, asText(response["msg"], "获取付款账号失败"))
            }
            // Entries are mapped first and then filtered. Any entry whose mapped userId is not
            // positive is dropped without notice, so the list holds only positive account ids.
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
     * Fetches VIP items for an explicit user id, such as an account picked from getPayForUsers.
     * Unlike refreshVipItems, it never reads or writes the cache, so it can look at another
     * account without disturbing the signed-in user's cached list.
     */
    suspend fun getPayForVipItems(userId: Long): PayForVipItemsResult {
        if (userId <= 0L) return PayForVipItemsResult(false, null, "账号信息异常")
        return try {
            val response: Map<String, Any?> = getHttpManager().post(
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
     * Cache-first load of VIP items for the getUser() id. A signed-out user (id of 0 or less)
     * clears the cache and gets an empty list, so items cached for an earlier user are never
     * handed to the next one.
     */
    suspend fun initVip(): List<PaymentServiceVipItem> {
        val userId = getUserService().getUser().userId
        if (userId <= 0L) {
            clearVipItemsCache()
            return emptyList()
        }
        // The cache is reused only when it belongs to this user and is non-empty, so an empty
        // cached list always triggers a new request. Example: cache owner 42 holding 3 items with
        // current user 42 returns copies of those 3. Current user 7 goes to refreshVipItems
        // instead.
        return if (vipItemsCacheUserId == userId && vipItemsCache.isNotEmpty()) {
            getVipItemsCache()
        } else {
            refreshVipItems()
        }
    }

    /**
     * Always requests vip/get/items for the getUser() id. Only a 200 reply replaces the cache. A
     * non-200 code or an exception leaves the cache untouched and returns a copy of it if it
     * belongs to this user, otherwise an empty list.
     */
    suspend fun refreshVipItems(): List<PaymentServiceVipItem> {
        val userId = getUserService().getUser().userId
        if (userId <= 0L) {
            clearVipItemsCache()
            return emptyList()
        }

        return try {
            val response: Map<String, Any?> = getHttpManager().post(
                "vip/get/items",
                mapOf("userId" to userId)
            ) as Map<String, Any?>

            if (responseCode(response) == 200) {
                val list = asMapList(response["data"]).map { PaymentServiceVipItem(it) }
                // The cache is written first, and the return value is taken from the stored list
                // through getVipItemsCache. Callers therefore receive copies, never the parsed
                // list or the cache itself.
                setVipItemsCache(userId, list)
                getVipItemsCache()
            } else {
                // A cache held for a different user is not returned here, and it is not cleared on
                // this path either.
                if (vipItemsCacheUserId == userId) getVipItemsCache() else emptyList()
            }
        } catch (error: Exception) {
            logger.error("[PaymentService] refreshVipItems error", error.message)
            if (vipItemsCacheUserId == userId) getVipItemsCache() else emptyList()
        }
    }

    /**
     * Post-purchase sequence: refresh the VIP item cache, refresh the user's VIP info, announce
     * the change, then hand control back. A failure in either refresh is logged as a warning and
     * does not stop the steps after it.
     */
    suspend fun handleVipPurchaseSuccess(onBack: (() -> Unit)? = null) {
        try {
            refreshVipItems()
        } catch (error: Exception) {
            logger.warn("[PaymentService] refreshVipItems in handleVipPurchaseSuccess failed", error.message)
        }

        // info ends up null both when refreshVip throws and when it returns null. In either case
        // no event is fired.
        val info = try {
            getUserService().refreshVip()
        } catch (error: Exception) {
            logger.warn("[PaymentService] refreshVip in handleVipPurchaseSuccess failed", error.message)
            null
        }
        if (info != null) {
            // Fired as a sticky event, so listeners that subscribe after the purchase still
            // receive the user.info.updated notice with its vipPurchase source marker.
            EventUtil.fireSticky("user.info.updated", mapOf("source" to "vipPurchase"))
        }

        // The callback is launched rather than called directly. This runs it on the main thread
        // through the service's scope, and this function does not wait for it. The callback starts
        // only after both refreshes above have finished.
        onBack?.let { callback ->
            scope.launch {
                callback()
            }
        }
    }

    /**
     * Creates a VIP order paid by payerUserId for targetUserId; the two ids differ when paying for
     * another account. It returns null before any request for a non-positive id or a blank vid. It
     * also returns null on a non-200 code, a reply without a data map, or an exception.
     */
    suspend fun unifiedVipOrder(
        payerUserId: Long,
        targetUserId: Long,
        item: PaymentServiceVipItem
    ): CashierOrderInfo? {
        val productId = item.vid.trim()
        // money wins, and price is used only when money is blank. Example: money blank and price
        // 30 sends 30; money 25 sends 25 whatever price holds.
        val price = item.money.ifBlank { item.price }
        if (payerUserId <= 0L || targetUserId <= 0L || productId.isEmpty()) return null
        return try {
            val response: Map<String, Any?> = getHttpManager().post(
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
            // The trimmed productId is handed to CashierOrderInfo together with the data map. A
            // reply whose data is not a map yields null through the safe call.
            asMap(response["data"])?.let { data -> CashierOrderInfo(data, productId) }
        } catch (error: Exception) {
            logger.error("[PaymentService] unifiedVipOrder error", error.message)
            null
        }
    }

    companion object {
        @Volatile
        private var instance: PaymentService? = null
        fun getInstance(): PaymentService = instance ?: synchronized(this) {
            instance ?: PaymentService().also { instance = it }
        }
    }


    // 保养项目列表 (maintainBuy)
    suspend fun getMaintainItems(bookId: Long): List<MaintainItem> {
        // Takes the id from getUser() rather than the runtime id. Only an id of exactly 0 is
        // rejected, while the book id must be positive.
        val userId = getUserService().user.userId
        if (userId == 0L || bookId <= 0L) return emptyList()
        return try {
            @Suppress("UNCHECKED_CAST")
            val resp = getHttpManager().post("maintainBuy/get/items", mapOf("userId" to userId, "bookId" to bookId)) as Map<String, Any?>
            // The response code is not consulted here: the items come straight from data, and any
            // failure is logged and returns an empty list.
            asMapList(resp["data"]).map { MaintainItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getMaintainItems error", e.message)
            emptyList()
        }
    }

    // 保养权益状态 (carMaintain/get/bookPkg)
    suspend fun getMaintainPkg(bookId: Long): MaintainPkg {
        val userId = getUserService().runtimeUserId
        // Every failure path (missing ids, a non-200 code, an exception) still returns a
        // MaintainPkg built with the requested bookId, so callers always receive an object for the
        // right book.
        if (userId <= 0L || bookId <= 0L) return MaintainPkg(bookId = bookId)
        return try {
            @Suppress("UNCHECKED_CAST")
            val resp = getHttpManager().post("carMaintain/get/bookPkg", mapOf("userId" to userId, "bookId" to bookId, "other" to false)) as Map<String, Any?>
            if (responseCode(resp) == 200) {
                // A 200 reply whose data is not a map is treated as an empty map, giving a package
                // with no server fields but still tied to bookId.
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
        // The bookId default is evaluated from the book service at each call that omits it, so the
        // current book is used. A non-positive book id returns an empty list without a request.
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
        // Same fallback rules as getMaintainPkg, including the fixed other=false flag, but against
        // the maintainRecord package endpoint.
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
        // Each candidate is trimmed before the blank test. Example: maintainId blank,
        // maintainRecordId blank and payId " p9 " give productId p9.
        val productId = item.maintainId.trim().ifBlank { item.maintainRecordId.trim() }.ifBlank { item.payId.trim() }
        // A productId of 0 is refused as well as an empty one, so an id field holding 0 never
        // reaches the server as a product.
        if (userId <= 0L || bookId <= 0L || productId.isEmpty() || productId == "0") return null
        return try {
            // linkedMapOf gives a mutable map, which lets payId be appended afterwards, and it
            // keeps the keys in insertion order.
            val body = linkedMapOf<String, Any>(
                "userId" to userId,
                "bookId" to bookId,
                "productId" to productId,
                "price" to item.money,
                "version" to "V2"
            )
            // payId goes as its own key only when non-blank, and it is sent untrimmed, in addition
            // to any use as productId above.
            if (item.payId.isNotBlank()) body["payId"] = item.payId
            @Suppress("UNCHECKED_CAST")
            val resp = getHttpManager().post("maintainRecordBuy/unified/order", body) as Map<String, Any?>
            if (responseCode(resp) == 200) {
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
            // Passes the params' request map straight through and returns the whole reply. The
            // caller must check the code itself; null means only that the request threw.
            @Suppress("UNCHECKED_CAST")
            getHttpManager().post("maintainBuy/unified/order", params.toRequestMap()) as Map<String, Any?>
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedOrder error", e.message)
            null
        }
    }

    // Qmy 项目列表 (qimoyiBuy)
    suspend fun getQmyItems(): List<QmyItem> {
        // Qmy items use the getUser() id with an exact-0 test, and they are mapped from data
        // without a code check.
        val userId = getUserService().user.userId
        if (userId == 0L) return emptyList()
        return try {
            @Suppress("UNCHECKED_CAST")
            val resp = getHttpManager().post("qimoyiBuy/get/items", mapOf("userId" to userId)) as Map<String, Any?>
            asMapList(resp["data"]).map { QmyItem(it) }
        } catch (e: Exception) {
            // Failures here return an empty list without being logged.
            emptyList()
        }
    }



    suspend fun initZhiboAuth(): List<PaymentZhiboItem> {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return emptyList()
        // The request and the parsing sit in separate try blocks. A failed request and a failed
        // mapping each log and return an empty list. The response code is not checked before
        // mapping data.
        val response = try {
            httpManager.post<Map<String, Any?>>(
                "zhiboAuth/get/items",
                mapOf("userId" to userId)
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] initZhiboAuth error", e.message)
            return emptyList()
        }
        return try {
            asMapList(response["data"]).map { PaymentZhiboItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] initZhiboAuth error", e.message)
            emptyList()
        }
    }

    suspend fun unifiedZhiboOrder(productId: String, price: String): CashierOrderInfo? {
        val userId = userService.getRuntimeUserId()
        val trimmedProductId = productId.trim()
        // Same 0 and blank rules as the other unified orders. The price string is sent exactly as
        // given, while the product id is trimmed.
        if (userId <= 0L || trimmedProductId.isEmpty() || trimmedProductId == "0") return null
        val response = try {
            httpManager.post<Map<String, Any?>>(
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
        val response = try {
            // Asks for page 1 with a page size of 100 and type -1, so at most 100 accounts come
            // back. The list sits under data.list rather than directly in data.
            httpManager.post<Map<String, Any?>>(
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
            val data = asMap(response["data"]) ?: emptyMap()
            // A data value that is not a map is read as an empty map, leaving the list lookup to
            // asMapList.
            asMapList(data["list"]).map { DyAccount(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getDyAccounts error", e.message)
            emptyList()
        }
    }

    suspend fun getKsAccounts(): List<KsAccount> {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return emptyList()
        val response = try {
            // Same request shape and paging as getDyAccounts, against the ks account endpoint.
            httpManager.post<Map<String, Any?>>(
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

    suspend fun unbindKsAccount(id: Long): KsAccountActionResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return KsAccountActionResult(message = "用户信息异常，请重新登录")
        // Only the message is set for a missing user or a failed request, so success stays at the
        // result type's default.
        val response = try {
            httpManager.post<Map<String, Any?>>(
                "zhiboAuth/unbind/ksAccount",
                mapOf("userId" to userId, "id" to id)
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] unbindKsAccount error", e.message)
            return KsAccountActionResult(message = "网络异常，请稍后再试")
        }
        return try {
            // success follows the code alone. The message is the server's msg whenever that is
            // non-blank, and the fallback text otherwise, whatever the code.
            KsAccountActionResult(
                success = responseCode(response) == 200,
                message = asText(response["msg"]).ifBlank { "解绑失败" }
            )
        } catch (e: Exception) {
            logger.error("[PaymentService] unbindKsAccount error", e.message)
            KsAccountActionResult(message = "网络异常，请稍后再试")
        }
    }

    suspend fun applyKsAccount(info: KsInfoForm): KsInfoSubmitResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return KsInfoSubmitResult(message = "用户信息异常，请重新登录")
        val response = try {
            // The form builds its own request map from the user id. The result rules match
            // unbindKsAccount, with a submit fallback message.
            httpManager.post<Map<String, Any?>>("zhiboAuth/apply/ksAccount", info.toRequestMap(userId))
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


/**
 * Suspending requests for DY account authorization (check, unbind, delete, apply)
 * and the SMS purchase queries for items, counts and omits.
 */


    suspend fun checkDyAddAuth(): DyAuthActionResult {
        // Posts to zhiboAuth/check/addAuth. success is the 200 code, and the message is msg or a
        // fixed fallback when msg is blank.
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) {
            return DyAuthActionResult(message = "用户信息异常，请重新登录")
        }

        return try {
            val body: Map<String, Any?> = httpManager.post(
                "zhiboAuth/check/addAuth",
                mapOf("userId" to userId)
            )

            val success = responseCode(body) == 200
            val message = body["msg"].asText().ifBlank { "操作失败" }
            DyAuthActionResult(success = success, message = message)
        } catch (exception: Exception) {
            logger.error("[PaymentService] checkDyAddAuth error", exception.message)
            DyAuthActionResult(message = "网络异常，请稍后再试")
        }
    }

    suspend fun unbindDyAccount(id: Long): DyAuthActionResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) {
            return DyAuthActionResult(message = "用户信息异常，请重新登录")
        }

        return try {
            // Same result rules as checkDyAddAuth, with the account id added to the body.
            val body: Map<String, Any?> = httpManager.post(
                "zhiboAuth/unbind/dyAccount",
                mapOf(
                    "userId" to userId,
                    "id" to id
                )
            )

            val success = responseCode(body) == 200
            val message = body["msg"].asText().ifBlank { "解绑失败" }
            DyAuthActionResult(success = success, message = message)
        } catch (exception: Exception) {
            logger.error("[PaymentService] unbindDyAccount error", exception.message)
            DyAuthActionResult(message = "网络异常，请稍后再试")
        }
    }

    suspend fun deleteDyAccount(id: Long): DyAuthActionResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) {
            return DyAuthActionResult(message = "用户信息异常，请重新登录")
        }

        return try {
            // Same result rules as unbindDyAccount, against the delete endpoint and with its own
            // fallback text.
            val body: Map<String, Any?> = httpManager.post(
                "zhiboAuth/del/dyAccount",
                mapOf(
                    "userId" to userId,
                    "id" to id
                )
            )

            val success = responseCode(body) == 200
            val message = body["msg"].asText().ifBlank { "删除失败" }
            DyAuthActionResult(success = success, message = message)
        } catch (exception: Exception) {
            logger.error("[PaymentService] deleteDyAccount error", exception.message)
            DyAuthActionResult(message = "网络异常，请稍后再试")
        }
    }

    suspend fun applyDyAccount(info: DyInfoForm): DyInfoSubmitResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) {
            return DyInfoSubmitResult(message = "用户信息异常，请重新登录")
        }

        return try {
            // The form builds the request map, as in applyKsAccount, and the result rules match
            // checkDyAddAuth.
            val body: Map<String, Any?> = httpManager.post(
                "zhiboAuth/apply/dyAccount",
                info.toRequestMap(userId)
            )

            val success = responseCode(body) == 200
            val message = body["msg"].asText().ifBlank { "提交失败" }
            DyInfoSubmitResult(success = success, message = message)
        } catch (exception: Exception) {
            logger.error("[PaymentService] applyDyAccount error", exception.message)
            DyInfoSubmitResult(message = "网络异常，请稍后再试")
        }
    }

    suspend fun getSmsItems(userId: Long = 0L): List<SmsItem> {
        // The three candidates are passed to firstPositiveLong in this order: the explicit
        // argument, the getUser() id, then the runtime id. A result of 0 stops the call with an
        // empty list.
        val targetUserId = firstPositiveLong(
            userId,
            userService.getUser().userId,
            userService.getRuntimeUserId()
        )
        if (targetUserId == 0L) return emptyList()

        return try {
            val body: Map<String, Any?> = httpManager.post(
                "smsBuy/get/items",
                mapOf("userId" to targetUserId)
            )
            // Items are mapped from data without a code check. Any exception returns an empty list
            // without logging.
            val rawItems = asMapList(body["data"])
            rawItems
                .map { SmsItem(it) }
        } catch (exception: Exception) {
            emptyList()
        }
    }

    suspend fun getSmsCount(targetUserId: Long): Int {
        // 0 is returned for a non-positive id, a non-200 code or an exception alike, so a 0 result
        // does not separate an empty count from a failure.
        if (targetUserId <= 0L) return 0

        return try {
            val body: Map<String, Any?> = httpManager.post(
                "smsBuy/get/count",
                mapOf("userId" to targetUserId)
            )
            if (responseCode(body) == 200) {
                body["data"].asInt()
            } else {
                0
            }
        } catch (exception: Exception) {
            logger.error("[PaymentService] getSmsCount error", exception.message)
            0
        }
    }

    suspend fun getSmsOmits(targetUserId: Long): List<Long> {
        if (targetUserId <= 0L) return emptyList()
        return try {
            val body: Map<String, Any?> = httpManager.post(
                "smsBuy/get/omits",
                mapOf("userId" to targetUserId)
            )
            if (responseCode(body) == 200) {
                // The data field is converted by parseSmsOmitIds. Every failure path gives an
                // empty list.
                parseSmsOmitIds(body["data"])
            } else {
                emptyList()
            }
        } catch (exception: Exception) {
            logger.error("[PaymentService] getSmsOmits error", exception.message)
            emptyList()
        }
    }



    /**
     * The omits list is sent exactly as given. On success the message is empty. On other codes it
     * is the server msg with a fixed default, and a thrown request gives the network text.
     */
    suspend fun saveSmsOmits(targetUserId: Long, omits: List<Long>): SmsOmitsSaveResult {
        if (targetUserId <= 0) return SmsOmitsSaveResult(false, "页面参数错误")
        return try {
            val body: Map<String, Any?> = getHttpManager().post(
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
        if (payerUserId <= 0 || targetUserId <= 0 || smsId.isEmpty() || smsId == "0") return null
        return try {
            val body: Map<String, Any?> = getHttpManager().post(
                "smsBuy/unified/order",
                mapOf(
                    "userId" to payerUserId,
                    "target" to targetUserId,
                    "productId" to smsId,
                    "price" to item.money,
                    "version" to "V2"
                )
            )
            if (responseCode(body) != 200) return null
            val data = body["data"].asMap() ?: return null
            val info = CashierOrderInfo(data, smsId)
            // When CashierOrderInfo reports a price of exactly 0.0, the item's money converted by
            // asDouble replaces it. Example: a reply without a usable price and money 9.90 give an
            // order priced 9.9.
            if (info.price == 0.0) info.copy(price = item.money.asDouble()) else info
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedSmsOrder error", e.message)
            null
        }
    }

    suspend fun requestIdcardPhoneCode(phone: String): Map<String, Any?> {
        return try {
            // Returns the raw reply map for the caller to inspect, or an empty map when the
            // request throws. The phone string is not checked here.
            getHttpManager().post("code/get", mapOf("phone" to phone))
        } catch (e: Exception) {
            logger.error("[PaymentService] requestIdcardPhoneCode error", e.message)
            emptyMap()
        }
    }

    suspend fun modifyEsignPhone(userId: Long, phone: String, code: String): Map<String, Any?> {
        // The user id is taken as an argument rather than from the user service. A non-positive id
        // gives an empty map with no request.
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
     * The defaults ask for a free authorization with no type and book 0, and platform is always
     * sent as android. Returns the raw reply, or an empty map for a signed-out user or an
     * exception.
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
            // Returns the raw reply of the idcard deletion, or an empty map for a signed-out user
            // or any exception.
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
            val body: Map<String, Any?> = getHttpManager().post("idcardAuth/get/items", mapOf("userId" to userId))
            // A non-200 code gives an empty list, as does any exception.
            if (responseCode(body) != 200) return emptyList()
            body["data"].asMapList().map { IdcardAuthItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getIdcardAuthItems error", e.message)
            emptyList()
        }
    }


// 支付服务接口
// 管理支付方式 / 认证项列表 / 下单 / 个体户公司开通与切换


    suspend fun getPaymentCorps(): List<PaymentCorpInfo> {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return emptyList()
        return try {
            val params = mapOf("userId" to userId)
            // Corps for the runtime user are mapped from data only on code 200; any other outcome
            // is an empty list.
            val res: Map<String, Any?> = httpManager.post("corp/getCorps", params)
            if (responseCode(res) != 200) return emptyList()
            asMapList(res["data"]).map { PaymentCorpInfo(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getPaymentCorps error", e.message)
            emptyList()
        }
    }

    /**
     * false stands for a missing user, a non-200 code and an exception alike. A false result
     * therefore does not prove that the server answered no.
     */
    suspend fun getIdcardFree(): Boolean {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L) return false
        return try {
            val params = mapOf("userId" to userId)
            val res: Map<String, Any?> = httpManager.post("idcardAuth/getFree", params)
            if (responseCode(res) != 200) return false
            asBool(res["data"])
        } catch (e: Exception) {
            logger.error("[PaymentService] getIdcardFree error", e.message)
            false
        }
    }

    /**
     * Three-valued result. true or false come from data through asBool, while null means no answer
     * was obtained: no user, a blank productId, a non-200 code or an exception.
     */
    suspend fun checkIdcardOrder(productId: String): Boolean? {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0L || productId.isBlank()) return null
        return try {
            val params = mapOf("userId" to userId, "productId" to productId)
            val res: Map<String, Any?> = httpManager.post("idcardAuth/check/order", params)
            if (responseCode(res) != 200) return null
            asBool(res["data"])
        } catch (e: Exception) {
            logger.error("[PaymentService] checkIdcardOrder error", e.message)
            null
        }
    }

    suspend fun unifiedIdcardOrder(item: IdcardAuthItem): CashierOrderInfo? {
        val userId = userService.getRuntimeUserId()
        // idcardId is tested for blank but sent untrimmed. It is also the product id given to
        // CashierOrderInfo.
        if (userId <= 0L || item.idcardId.isBlank()) return null
        return try {
            val params = mapOf(
                "userId" to userId,
                "productId" to item.idcardId,
                "price" to item.money,
                "version" to "V2",
            )
            val res: Map<String, Any?> = httpManager.post("idcardAuth/unified/order", params)
            if (responseCode(res) != 200) return null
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
            // Only the response code is read: 200 counts as success and data is ignored. type is
            // sent as the string 0.
            val params = mapOf("userId" to userId, "type" to "0")
            val res: Map<String, Any?> = httpManager.post("user/check/ifAuthSuccess", params)
            responseCode(res) == 200
        } catch (e: Exception) {
            logger.error("[PaymentService] checkIdcardAuthSuccess error", e.message)
            false
        }
    }

    suspend fun saveIdentitySignature(signature: String): Map<String, Any> {
        val userId = userService.getRuntimeUserId()
        // A missing user or blank signature returns an empty map with no request. An exception
        // from either request also returns an empty map. The second reply is returned whatever its
        // code.
        if (userId <= 0L || signature.isBlank()) return emptyMap()
        val params = mapOf("userId" to userId, "signature" to signature)
        return try {
            val res: Map<String, Any> = httpManager.post("identityAuth/modify/signature", params)
            if (responseCode(res) == 200) return res
            // Fall back to the user endpoint when the identity endpoint rejects the request
            httpManager.post("user/modify/signature", params)
        } catch (e: Exception) {
            logger.error("[PaymentService] saveIdentitySignature error", e.message)
            emptyMap()
        }
    }

    suspend fun getCompanyAuthItems(): List<PaymentCompanyItem> {
        // Takes the id from getUser() rather than the runtime id used by most of the identity
        // calls.
        val userId = userService.getUser().userId
        if (userId <= 0L) return emptyList()
        return try {
            val params = mapOf("userId" to userId)
            val res: Map<String, Any?> = httpManager.post("companyAuthBuy/get/items", params)
            if (responseCode(res) != 200) return emptyList()
            asMapList(res["data"]).map { PaymentCompanyItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getCompanyAuthItems error", e.message)
            emptyList()
        }
    }



    suspend fun getFinanceAuthItems(orderId: Long): List<FinanceAuthItem> {
        val userId = getUserService().getRuntimeUserId()
        if (userId <= 0) return emptyList()
        return try {
            // responseList does the request, the code test and the mapping. Its exceptions are
            // caught here.
            responseList("financeBuy/get/items", mapOf("userId" to userId, "orderId" to orderId)) { FinanceAuthItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getFinanceAuthItems error", e.message)
            emptyList()
        }
    }

    suspend fun unifiedFinanceOrder(item: FinanceAuthItem, targetUserId: Long = 0L, sourceOrderId: Long = 0L): CashierOrderInfo? {
        val userId = getUserService().getRuntimeUserId()
        // target falls back to the caller's own id. Example: targetUserId 0 with user 42 sends
        // target 42, while 77 sends 77.
        val target = targetUserId.takeIf { it > 0L } ?: userId
        val pid = item.pid.trim()
        if (userId <= 0 || pid.isEmpty() || pid == "0") return null
        return try {
            // sourceOrderId is sent as orderId and the item's bid as bid. A pid of 0 or blank was
            // already refused above.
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
            // orderId defaults to 0 and is forwarded as given; mapping and code checks are left to
            // responseList.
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
            // Same pattern as getInvoiceAuthItems, without an orderId.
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
            val response: Map<String, Any?> = getHttpManager().post("invoiceBuy/get/info/byOrderId", mapOf("userId" to userId, "orderId" to orderId))
            // A non-200 code, a missing data map or an exception all produce an empty
            // InvoiceAuthInfo. orEmpty turns a missing map into an empty one before building.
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
            // Buys for the signed-in user: target is the same id and no orderId is sent.
            // unifiedInvoiceRenewOrder posts to the same path and adds both.
            responseData("invoiceBuy/unified/order", mapOf("userId" to userId, "target" to userId, "productId" to item.pid, "price" to item.money, "version" to "V2"))?.let { CashierOrderInfo(it, item.pid) }
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedInvoiceAuthOrder error", e.message)
            null
        }
    }

    /**
     * Shared helper with no catch, so network and cast errors reach the caller. It returns data as
     * a map on code 200 and null otherwise. Payload values must be non-null.
     */
    private suspend fun responseData(path: String, payload: Map<String, Any>): Map<String, Any?>? {
        val response: Map<String, Any?> = getHttpManager().post(path, payload)
        return if (response.responseCode() == 200) response["data"].asMap() else null
    }

    /**
     * Like responseData, but maps each element of data with mapItem. A non-200 code gives an empty
     * list rather than null.
     */
    private suspend fun <T> responseList(path: String, payload: Map<String, Any>, mapItem: (Map<String, Any?>) -> T): List<T> {
        val response: Map<String, Any?> = getHttpManager().post(path, payload)
        return if (response.responseCode() == 200) response["data"].asMapList().map(mapItem) else emptyList()
    }

/**
 * 发票/合同/续费页面接口数据映射
 */

    /**
     * 统一发票仅续费开单
     */
    suspend fun unifiedInvoiceRenewOrder(item: InvoiceAuthItem, invoiceOrderId: Long, targetUserId: Long): CashierOrderInfo? {
        val user = getUserService()
        val uid = user.runtimeUserId
        // target falls back to the runtime id when targetUserId is 0 or negative. invoiceOrderId
        // is sent as orderId.
        val target = if (targetUserId > 0) targetUserId else uid
        if (uid <= 0 || item.pid.isBlank()) return null
        try {
            val params = mapOf(
                "userId" to uid,
                "target" to target,
                "orderId" to invoiceOrderId,
                "productId" to item.pid,
                "price" to item.money,
                "version" to "V2",
            )
            val res: Map<String, Any?> = getHttpManager().post("invoiceBuy/unified/order", params)
            // Returns a CashierOrderInfo only for a 200 reply whose data is a map; every other
            // outcome, including an exception, is null.
            if (responseCode(res) == 200) {
                val data = asMap(res["data"]) ?: return null
                return CashierOrderInfo(data, item.pid)
            }
            return null
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedInvoiceRenewOrder error", e.message)
            return null
        }
    }

    /**
     * 申请开票信息提交
     */
    suspend fun applyInvoiceInfo(info: InfoInvoiceInfo): InvoiceApplyInfoResult {
        val user = getUserService()
        val uid = user.runtimeUserId
        if (uid <= 0) return InvoiceApplyInfoResult(false, "用户信息异常")
        try {
            // The form builds the request map from the user id.
            val res: Map<String, Any?> = getHttpManager().post("invoiceBuy/apply/info", info.toApplyMap(uid))
            val code = responseCode(res)
            // On success the message is empty; on other codes it is the server msg with a fixed
            // default.
            return InvoiceApplyInfoResult(code == 200, if (code == 200) "" else asText(res["msg"], "提交失败"))
        } catch (e: Exception) {
            logger.error("[PaymentService] applyInvoiceInfo error", e.message)
            return InvoiceApplyInfoResult(false, "网络异常，请稍后再试")
        }
    }

    /**
     * 获取合同项列表
     */
    suspend fun getContractItems(): List<ContractItem> {
        // Uses the getUser() id with an exact-0 test. Items are mapped from data without a code
        // check, and exceptions return an empty list without logging.
        val uid = getUserService().user.userId
        if (uid == 0L) return emptyList()
        return try {
            val res: Map<String, Any?> = getHttpManager().post("contractBuy/get/items", mapOf("userId" to uid))
            asMapList(res["data"]).map { ContractItem(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * 获取合同条数
     */
    suspend fun getContractCount(targetUserId: Long, targetId: Long): Int {
        if (targetUserId <= 0) return 0
        return try {
            // The bookId key carries targetId. The result is 0 for a non-positive user, a non-200
            // code or an exception.
            val res: Map<String, Any?> = getHttpManager().post(
                "contract/get/contractCount",
                mapOf("userId" to targetUserId, "bookId" to targetId),
            )
            if (responseCode(res) == 200) res["data"].asInt() else 0
        } catch (e: Exception) {
            logger.error("[PaymentService] getContractCount error", e.message)
            0
        }
    }

    /**
     * 加载合同省略设置。
     */
    suspend fun getContractOmitSettings(targetUserId: Long): List<ContractOmitSetting> {
        if (targetUserId <= 0) return emptyList()
        return try {
            val res: Map<String, Any?> = getHttpManager().post(
                "contract/get/settings",
                mapOf("userId" to targetUserId),
            )
            // Settings are mapped only from a 200 reply. A non-positive id, another code or an
            // exception gives an empty list.
            if (responseCode(res) != 200) return emptyList()
            asMapList(res["data"]).map { ContractOmitSetting(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getContractOmitSettings error", e.message)
            emptyList()
        }
    }

    /**
     * 保存合同省略设置。
     */
    suspend fun saveContractOmitSettings(targetUserId: Long, settings: List<ContractOmitSetting>): ContractSettingsSaveResult {
        if (targetUserId <= 0) return ContractSettingsSaveResult(false, "页面参数错误")
        return try {
            // Each setting is turned into its own request map, and the list goes under the omits
            // key. Success leaves the message empty.
            val res: Map<String, Any?> = getHttpManager().post(
                "contract/set/settings",
                mapOf(
                    "userId" to targetUserId,
                    "omits" to settings.map { it.toRequestMap() },
                ),
            )
            val code = responseCode(res)
            ContractSettingsSaveResult(code == 200, if (code == 200) "" else asText(res["msg"], "操作失败"))
        } catch (e: Exception) {
            logger.error("[PaymentService] saveContractOmitSettings error", e.message)
            ContractSettingsSaveResult(false, "网络异常，请稍后再试")
        }
    }



    suspend fun unifiedContractOrder(payerUserId: Long, targetUserId: Long, item: ContractItem): CashierOrderInfo? {
        val productId = item.contractId.trim()
        if (payerUserId <= 0 || targetUserId <= 0 || productId.isEmpty() || productId == "0") return null
        return try {
            // bookId is always sent as 0 for contract orders. The product id is the trimmed
            // contractId, and 0 or empty is refused above.
            val response: Map<String, Any?> = httpManager.post("contractBuy/unified/order", mapOf(
                "userId" to payerUserId,
                "target" to targetUserId,
                "bookId" to 0,
                "productId" to productId,
                "price" to item.money,
                "version" to "V2",
            ))
            if (responseCode(response) != 200) return null
            val data = asMap(response["data"]) ?: return null
            val order = CashierOrderInfo(data, productId)
            // The order may come back without a price; fall back to the contract's own price.
            if (order.price == 0.0) order.copy(price = asDouble(item.money)) else order
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedContractOrder error", e.message)
            null
        }
    }

    suspend fun getBatteryPkg(bookId: Long): BatteryPkg {
        val userId = userService.runtimeUserId
        // BatteryPkg(bookId) is the result on every failure path, so the requested book id is
        // kept.
        if (userId <= 0 || bookId <= 0) return BatteryPkg(bookId)
        return try {
            val response: Map<String, Any?> = httpManager.post("batteryReport/pay/getBookPkg", mapOf(
                "userId" to userId,
                "bookId" to bookId,
            ))
            if (responseCode(response) != 200) return BatteryPkg(bookId)
            // A 200 reply with non-map data builds the package from an empty map.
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
            val response: Map<String, Any?> = httpManager.post("batteryReport/pay/getPkg", mapOf(
                "userId" to userId,
                "bookId" to bookId,
            ))
            if (responseCode(response) != 200) return emptyList()
            // Items are mapped only on code 200; every other outcome gives an empty list.
            asMapList(response["data"]).map { BatteryItem(it) }
        } catch (e: Exception) {
            logger.error("[PaymentService] getBatteryItems error", e.message)
            emptyList()
        }
    }

    suspend fun unifiedBatteryOrder(bookId: Long, item: BatteryItem): BatteryOrder? {
        val userId = userService.runtimeUserId
        val productId = item.batteryId.trim()
        // productId is batteryId trimmed, and an empty value or 0 is refused before any request.
        if (userId <= 0 || bookId <= 0 || productId.isEmpty() || productId == "0") return null
        return try {
            val response: Map<String, Any?> = httpManager.post("batteryReport/pay/unifiedOrder", mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "productId" to productId,
                "price" to item.money,
                "version" to "V2",
            ))
            if (responseCode(response) != 200) return null
            val data = asMap(response["data"]) ?: return null
            // Returns a BatteryOrder built from data and the item's money, unlike the other order
            // calls that return CashierOrderInfo.
            BatteryOrder(data, item.money)
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedBatteryOrder error", e.message)
            null
        }
    }

    suspend fun createCashierPayment(params: CashierPaymentParams): Map<String, Any?> {
        return try {
            // Returns the raw reply for the caller to check, or an empty map when the request
            // throws.
            httpManager.post("payment/unified/order/v2", params.toRequestMap())
        } catch (e: Exception) {
            logger.error("[PaymentService] createCashierPayment error", e.message)
            emptyMap()
        }
    }

    suspend fun getCashierOrderStatus(type: String, order: CashierOrderInfo): OrderStatusResponse? {
        val userId = userService.runtimeUserId
        // The type picks the status path through getOrderStatusUrlByType. Example: type MAINTAIN2
        // with order id 15 posts to maintainBuy/get/order/status.
        val urlPath = getOrderStatusUrlByType(type)
        // An unknown type yields a blank path and returns null without a request. A non-positive
        // order id or an order number of 0 is refused the same way.
        if (userId <= 0 || order.id <= 0 || order.orderNumber == "0" || urlPath.isBlank()) {
            return null
        }
        return try {
            val response: Map<String, Any?> = httpManager.post(urlPath, mapOf(
                "userId" to userId,
                "orderId" to order.id,
                "orderNumber" to order.orderNumber,
            ))
            // null covers a non-200 code, a missing data map and an exception alike.
            if (responseCode(response) != 200) return null
            val data = asMap(response["data"]) ?: return null
            OrderStatusResponse(data)
        } catch (e: Exception) {
            logger.error("[PaymentService] getCashierOrderStatus error", e.message)
            null
        }
    }



    suspend fun unifiedQmyOrder(item: QmyItem): CashierOrderInfo? {
        val userId = userService.getRuntimeUserId()
        // qmyId is tested for blank but sent untrimmed as the product id.
        if (userId <= 0 || item.qmyId.isBlank()) return null
        return try {
            val body = mapOf(
                "userId" to userId,
                "productId" to item.qmyId,
                "price" to item.money,
                "version" to "V2",
            )
            val json: Map<String, Any?> = httpManager.post("qimoyiBuy/unified/order", body)
            if (responseCode(json) != 200) return null
            val data = asMap(json["data"]) ?: return null
            // The QmyItem's qmyId travels with the order as its pid when the server sends none, so
            // later steps can tell which product was bought.
            CashierOrderInfo(data = data, fallbackPid = item.qmyId)
        } catch (e: Exception) {
            logger.error("[PaymentService] unifiedQmyOrder error", e.message)
            null
        }
    }

    suspend fun getMyCoin(): Int {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) return 0
        return try {
            val json: Map<String, Any?> = httpManager.post("coin/getCoin", mapOf("userId" to userId))
            // The result is 0 for no user, a non-200 code or an exception.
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
        // Unlike most methods here, an exception is logged and then rethrown, so the caller must
        // catch it. A missing user or a non-200 code still returns an empty default page.
        if (userId <= 0) return ExpiredCoinPageResult()
        return try {
            val json: Map<String, Any?> = httpManager.post(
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
            throw e
        }
    }

    suspend fun getCoinRecords(
        currentPage: Int,
        pageSize: Int,
    ): GetCoinPageResult {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) return GetCoinPageResult()
        // Same paging and rethrow rules as getExpiredCoinRecords, against the coin records path.
        return try {
            val json: Map<String, Any?> = httpManager.post(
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
        // Same paging and rethrow rules as getExpiredCoinRecords, against the use records path.
        return try {
            val json: Map<String, Any?> = httpManager.post(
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

    /**
     * One page of the user's orders that a module's unified order made (smsBuy, contractBuy, maintainBuy ...): the
     * data of the answer, or null for a non-200 code; network errors reach the caller. No file names this list: the
     * path <module>/get/orders is chosen beside the module's own order requests (<module>/unified/order,
     * <module>/get/order/status).
     */
    suspend fun getOrders(module: String, currentPage: Int, pageSize: Int): Map<String, Any?>? {
        val userId = userService.getRuntimeUserId()
        if (userId <= 0) return null
        // Example: module smsBuy, page 2, size 20 posts userId, currentPage 2 and pageSize 20 to
        // smsBuy/get/orders.
        return responseData("$module/get/orders", mapOf("userId" to userId, "currentPage" to currentPage, "pageSize" to pageSize))
    }

    private fun setVipItemsCache(
        userId: Long,
        source: List<PaymentServiceVipItem>,
    ) {
        // A non-positive id is stored as 0, the value clearVipItemsCache also uses. Such a cache
        // can never match the positive id that initVip requires.
        vipItemsCacheUserId = if (userId > 0) userId else 0L
        // Copy each item with its own details list so the cache is detached from the caller's data
        vipItemsCache = source.map {
            it.copy(
                details = it.details.toList(),
            )
        }
    }

    /**
     * Resets both the list and its owner together, so a later initVip for any user goes to the
     * network.
     */
    private fun clearVipItemsCache() {
        vipItemsCache = emptyList()
        vipItemsCacheUserId = 0L
    }

    private fun getOrderStatusUrlByType(type: String): String {
        // Matches the type exactly, so case matters. Each numbered variant shares its base type's
        // path; for example, BATTERY and BATTERY2 both give batteryReport/pay/getOrderStatus. Any
        // other string yields an empty path, which getCashierOrderStatus treats as a refusal.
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
