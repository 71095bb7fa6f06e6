package cn.valrorio.msg.services

import cn.valrorio.common.constants.Events
import cn.valrorio.common.models.MsgType
import cn.valrorio.common.models.getMsgTypeText
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.msg.pages.msg.report.UserReportCreateDto
import org.json.JSONArray
import org.json.JSONObject

private val MSG_BILL_RECORD_TYPES = setOf(
    MsgType.CreateBill,
    MsgType.AddBillCost,
    MsgType.AddBillSale,
    MsgType.ModifyBill,
    MsgType.ModifyBillCost,
    MsgType.ModifyBillSale,
    MsgType.RestoreBill,
)

private val MSG_BILL_NOTICE_TYPES = setOf(
    MsgType.DeleteBill,
)

private val MSG_BILL_PRICE_TYPES = setOf(
    MsgType.AdjustPrice,
    MsgType.ReducedPrice,
    MsgType.RisePrice,
    MsgType.CarStatusPerson,
    MsgType.AnnuIns,
    MsgType.ComInsur,
    MsgType.SalePeriod,
)

/**
 * A subset of MSG_BILL_PRICE_TYPES, covering only the three price-change types.
 */
private val MSG_BILL_PRICE_PANEL_TYPES = setOf(
    MsgType.AdjustPrice,
    MsgType.ReducedPrice,
    MsgType.RisePrice,
)

private val MSG_DAILY_BILL_RECORD_TYPES = setOf(
    MsgType.CreateDailyBill,
    MsgType.ModifyDailyBill,
    MsgType.RestoreDailyBill,
)

private val MSG_DAILY_APPROVAL_TYPES = setOf(
    MsgType.DailyApproval,
    MsgType.RecheckDailyApproval,
    MsgType.RescindDailyApproval,
    MsgType.RefuseDailyApproval,
    MsgType.PassDailyApproval,
    MsgType.PassDailyApprovalCopies,
)

private val MSG_DAILY_NOTICE_TYPES = setOf(
    MsgType.DeleteDailyBill,
)

private val MSG_APPROVAL_ENTRY_TYPES = setOf(
    MsgType.Approval,
    MsgType.RecheckApproval,
)

private val MSG_APPROVAL_CAR_TYPES = setOf(
    MsgType.RescindApproval,
    MsgType.RefuseApproval,
    MsgType.PassApproval,
    MsgType.PassApprovalCopies,
)

private val MSG_ASK_OFF_TYPES = setOf(
    MsgType.AskOff,
    MsgType.PassAskOff,
    MsgType.RefuseAskOff,
)

private val MSG_CHURU_APPROVAL_TYPES = setOf(
    MsgType.ChuKuAppr,
    MsgType.RuKuAppr,
    MsgType.RecheckChuKuAppr,
    MsgType.RecheckRuKuAppr,
)

/**
 * Holds the four approval request types plus their pass, copy and refuse outcomes, so any change
 * to MSG_CHURU_APPROVAL_TYPES also changes this set.
 */
private val MSG_CHURU_TYPES = MSG_CHURU_APPROVAL_TYPES + setOf(
    MsgType.PassChuKuAppr,
    MsgType.PassChuKuApprCopies,
    MsgType.RefuseChuKuAppr,
    MsgType.PassRuKuAppr,
    MsgType.PassRuKuApprCopies,
    MsgType.RefuseRuKuAppr,
)

private val MSG_CUSTOMER_TYPES = setOf(
    MsgType.AskFloorPrice,
    MsgType.CustomerOwner,
    MsgType.CommonCustomer,
    MsgType.MyCustomer,
    MsgType.ShopSellCar,
    MsgType.SellCar,
    MsgType.AskCar,
    MsgType.KuaishouSellCar,
    MsgType.KuaishouAskCar,
    MsgType.WxshopSellCar,
    MsgType.WxshopAskCar,
)

private val MSG_BOOKSET_NOTICE_TYPES = setOf(
    MsgType.DeleteBookset,
    MsgType.ExitBookset,
    MsgType.RemoveBookset,
    MsgType.RestoreBookset,
    MsgType.TransferBooksetRoot,
    MsgType.ApplyJoinBooksetReply,
)

private val MSG_BOOK_SCOPE_NOTICE_TYPES = setOf(
    MsgType.DeleteBook,
    MsgType.ExitBook,
    MsgType.RemoveBook,
    MsgType.RestoreBook,
    MsgType.TransferRoot,
)

/**
 * Adds ApplyJoinReply on top of the scoped book notices, so the scope set stays the narrower one.
 */
private val MSG_BOOK_NOTICE_TYPES = MSG_BOOK_SCOPE_NOTICE_TYPES + setOf(
    MsgType.ApplyJoinReply,
)

private val MSG_PARTNER_NOTICE_TYPES = setOf(
    MsgType.PartnerBill,
    MsgType.PartnerBillReply,
    MsgType.ColleagueBill,
    MsgType.ColleagueBillReply,
)

private val MSG_STORE_NOTICE_TYPES = setOf(
    MsgType.DeleteStore,
    MsgType.ExitStore,
    MsgType.RemoveStore,
    MsgType.ExitMarket,
    MsgType.RemoveMarket,
    MsgType.RestoreStore,
    MsgType.ApplyJoinStoreReply,
    MsgType.ApplyJoinMarketReply,
    MsgType.ApplyAgencyStoreReply,
    MsgType.SetStoreManager,
    MsgType.RescindStoreRoot,
    MsgType.TransferStoreRoot,
    MsgType.DeleteCar,
)

private val MSG_STORE_CAR_DETAIL_TYPES = setOf(
    MsgType.RestoreCar,
    MsgType.ModifyPrice,
    MsgType.ShopAdjustPrice,
    MsgType.ShopReducedPrice,
    MsgType.ShopRisePrice,
)

private val MSG_CONTRACT_TYPES = setOf(
    MsgType.ContractApproval,
    MsgType.ApprovalContract,
    MsgType.RevokeContract,
    MsgType.RefuseContract,
    MsgType.ContractValid,
    MsgType.ContractBreak,
)

/**
 * Union of the groups that trigger a notice-settings prompt. RestoreBill and RestoreDailyBill are
 * removed, so restore messages never prompt. DeleteCar and the Shop price types are added here by
 * hand, apart from their store sets.
 */
private val MSG_NOTICE_CONFIG_PROMPT_TYPES = (
    (MSG_BILL_RECORD_TYPES - MsgType.RestoreBill) +
        MSG_BILL_NOTICE_TYPES +
        MSG_BILL_PRICE_TYPES +
        (MSG_DAILY_BILL_RECORD_TYPES - MsgType.RestoreDailyBill) +
        MSG_DAILY_APPROVAL_TYPES +
        MSG_DAILY_NOTICE_TYPES +
        MSG_APPROVAL_ENTRY_TYPES +
        MSG_APPROVAL_CAR_TYPES +
        MSG_ASK_OFF_TYPES +
        MSG_CHURU_TYPES +
        MSG_CUSTOMER_TYPES +
        MSG_CONTRACT_TYPES +
        setOf(
            MsgType.NewStockCar,
            MsgType.NewSoldCar,
            MsgType.DeleteCar,
            MsgType.ShopAdjustPrice,
            MsgType.ShopReducedPrice,
            MsgType.ShopRisePrice,
            MsgType.ModifyPrice,
            MsgType.PreviewNotice,
        )
    )

private const val ROUTE_MAIN = "pages/MainPage"
private const val ROUTE_BOOK_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_BOOK_CAR_RECORDS = "pages/book/car/records/records"
private const val ROUTE_BOOK_SHENPI = "pages/book/shenpi/shenpi/shenpi"
private const val ROUTE_BOOK_ATTENDANCE = "pages/book/attendance/attendance/attendance"
private const val ROUTE_BOOK_CUSTOMER = "pages/book/customer/customer/customer"
private const val ROUTE_BOOK_DAILY_CREATE = "pages/book/daily/create/create"
private const val ROUTE_BOOK_DEPOSIT = "pages/book/deposit/deposit/deposit"
private const val ROUTE_BOOK_CONTACTS = "pages/book/manage/contacts/contacts/contacts"
private const val ROUTE_BOOKSET_CONTACTS = "pages/bookset/manage/contacts/contacts/contacts"
private const val ROUTE_CONTRACT_PREVIEW = "pages/book/contract/preview/preview/preview"
private const val ROUTE_CONTRACT_AUTH = "pages/book/contract/setting/info/auth/auth"
private const val ROUTE_SHOP_PREVIEW = "pages/shop/popularize/statistics/preview/preview/preview"
private const val ROUTE_SHOP_CAR_DETAILS = "pages/shop/car/details/details"
private const val ROUTE_SHOP_MARKETS = "pages/shop/manage/markets/markets/markets"
private const val ROUTE_SHOP_CONTACTS = "pages/shop/manage/contacts/contacts/contacts"
private const val ROUTE_DISCOVER_WHOLESALE = "pages/discover/wholesale/details/details"
private const val ROUTE_DISCOVER_MARKET_DETAILS = "pages/discover/market/details/details"
private const val ROUTE_CORP_CORPS = "pages/user/corp/corps/corps"
private const val ROUTE_NOTICE_SETTING = "pages/user/setting/notice/notice"

// "code" takes precedence; "status" is the fallback when "code" is absent or unparsable.
private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt())

/**
 * Keys are turned into strings, so a map with key 1 and a map with key "1" collapse to one entry.
 * A String is parsed as a JSON object, and a parse failure gives null instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this.entries.associate { "${it.key}" to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Elements that do not convert to a map are dropped without notice. Any input that is not a
 * list-like type gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is JSONArray -> (0 until this.length()).mapNotNull { this.opt(it).asMap() }
    is List<*> -> this.mapNotNull { it.asMap() }
    is Array<*> -> this.mapNotNull { it.asMap() }
    else -> emptyList()
}

/**
 * Zero, negative and unparsable entries are dropped, because asLong falls back to 0. A JSON string
 * holding an array is parsed recursively, and malformed text gives an empty list.
 */
private fun Any?.asLongList(): List<Long> = when (this) {
    is JSONArray -> (0 until this.length()).mapNotNull { this.opt(it).asLong().takeIf { v -> v > 0L } }
    is List<*> -> this.mapNotNull { it.asLong().takeIf { v -> v > 0L } }
    is Array<*> -> this.mapNotNull { it.asLong().takeIf { v -> v > 0L } }
    is String -> runCatching { JSONArray(this).asLongList() }.getOrElse { emptyList() }
    else -> emptyList()
}

/**
 * A linked map keeps the key order that the JSONObject reports.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key).normalizeJsonValue()
    }
    return result
}

/**
 * JSONObject.NULL becomes a real null, so that null checks on the converted maps work. Nested
 * objects and arrays are converted recursively into maps and lists.
 */
private fun Any?.normalizeJsonValue(): Any? = when (this) {
    JSONObject.NULL -> null
    is JSONObject -> this.toMap()
    is JSONArray -> (0 until this.length()).map { this.opt(it).normalizeJsonValue() }
    else -> this
}

/**
 * Null and unknown types both give an empty string, so absent and blank values look the same to
 * callers.
 */
private fun Any?.asString(): String = when (this) {
    null, JSONObject.NULL -> ""
    is String -> this
    is Number, is Boolean -> this.toString()
    else -> ""
}

/**
 * Fractional numbers are truncated. A string such as "12.5" is not parsed and gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}

/**
 * Unlike asLong, decimal strings are accepted through a double parse: "12.9" gives 12. A string
 * that fails both parses gives the default.
 */
private fun Any?.asInt(default: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
}

/**
 * Only the exact strings "true" and "1" count as true. "TRUE" and "yes" give false, not the
 * default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> this.toInt() != 0
    is String -> this == "true" || this == "1"
    else -> default
}

/**
 * 消息服务
 *
 * 会话列表、未读数、已读/删除、搜索、消息详情、聊天与客服消息、举报，以及 socket 推来的业务消息的分发。
 */
class MessageService private constructor() {

    private val logger = Logger("MessageService")

    // Importance messages waiting to be shown one after another; a modal is up while showing is true.
    private val importanceMessageQueue = ArrayDeque<Map<String, Any?>>()
    private var showingImportanceMessage = false

    companion object {
        @Volatile
        private var instance: MessageService? = null

        fun getInstance(): MessageService {
            return instance ?: synchronized(this) {
                instance ?: MessageService().also { instance = it }
            }
        }
    }

    /**
     * 获取会话列表
     */
    suspend fun getMessageList(pageNum: Int, pageSize: Int): List<MessageItem> {
        val userId = userService.runtimeUserId
        if (userId <= 0L) return emptyList()
        val data = requestData(
            "v2/msg/get/msgs",
            mapOf("userId" to userId, "pageNum" to pageNum, "pageSize" to pageSize)
        ) ?: return emptyList()
        // The list comes either as data itself or as data.list.
        val list = data.asMap()?.get("list") ?: data
        return list.asMapList().map { item ->
            MessageItem(
                id = item["id"].asLong(),
                idText = item["idText"].asString(),
                type = item["type"].asString(),
                title = item["title"].asString(),
                icon = item["icon"].asString(),
                content = item["content"].asString(),
                date = item["date"].asString(),
                count = item["count"].asInt(),
            )
        }
    }

    /**
     * 同步未读消息数，并通知消息页更新角标
     */
    suspend fun syncUnreadCount(): Long {
        val userId = userService.runtimeUserId
        if (userId <= 0L) return 0L
        val count = requestData("v2/msg/get/noReadCount", mapOf("userId" to userId)).asLong()
        EventUtil.fire(Events.MESSAGE_NEW_MESSAGE_UPDATED, mapOf("count" to count))
        return count
    }

    /**
     * 会话标记为已读：id 为会话的数字 id，或没有数字 id 时的 idText
     */
    suspend fun markAsRead(id: Any): Boolean {
        val ok = requestOk("v2/msg/read/msg", mapOf("userId" to userService.runtimeUserId, "id" to id))
        if (ok) EventUtil.fire(Events.GET_NEW_COUNT, mapOf("token" to System.currentTimeMillis()))
        return ok
    }

    suspend fun deleteMessage(id: Long): Boolean =
        requestOk("v2/msg/delete/msg", mapOf("userId" to userService.runtimeUserId, "id" to id))

    /**
     * 按类型删除没有会话 id 的消息（如账本、账套类通知）
     */
    suspend fun deleteChatsByType(type: String): Boolean =
        requestOk("v2/msg/delete/msgs/byType", mapOf("userId" to userService.runtimeUserId, "type" to type))

    /**
     * 删除整个会话，target 为会话 id 或 idText；成功后通知消息页移除该行
     */
    suspend fun deleteConversation(target: Any): Boolean {
        val ok = requestOk("v2/msg/delete/conversation", mapOf("userId" to userService.runtimeUserId, "id" to target))
        if (ok) {
            val event = if (target is Number) mapOf("id" to target.toLong()) else mapOf("idText" to target.toString())
            EventUtil.fire(Events.MESSAGE_DEL, event)
        }
        return ok
    }

    suspend fun searchMessageRecords(keyword: String, pageNum: Int, pageSize: Int): MessagePageData {
        val userId = userService.runtimeUserId
        if (userId <= 0L || keyword.isBlank()) return MessagePageData()
        return requestPage(
            "v2/msg/search/msgs",
            mapOf("userId" to userId, "keyword" to keyword.trim(), "pageNum" to pageNum, "pageSize" to pageSize),
            pageSize
        )
    }

    /**
     * 会话内的消息明细，orderId 为会话 id，messageType 为所取的消息类型
     */
    suspend fun getMessageDetails(orderId: Any, messageType: String, page: Int, pageSize: Int): MessagePageData {
        val userId = userService.runtimeUserId
        if (userId <= 0L) return MessagePageData()
        return requestPage(
            "v2/msg/get/msgDetails",
            mapOf("userId" to userId, "id" to orderId, "type" to messageType, "pageNum" to page, "pageSize" to pageSize),
            pageSize
        )
    }

    /**
     * 标记一条消息已处理
     */
    suspend fun handleMessage(messageId: Long): Boolean =
        requestOk("v2/msg/handle/msg", mapOf("userId" to userService.runtimeUserId, "messageId" to messageId))

    /**
     * 加入账本/账套/门店/市场的回复：刷新列表并切到加入的账本或门店，回到首页。
     * 返回 true 表示已处理，详情页不再跳转。
     */
    suspend fun handleMembershipReplyFromDetail(payload: Map<String, Any?>): Boolean {
        val type = payload["messageType"].asString()
        val msg = payload["msg"].asMap() ?: emptyMap()
        fun id(key: String): Long = payload[key].asLong(msg[key].asLong())
        when (type) {
            MsgType.ApplyJoinReply.value -> {
                val bookId = id("bookId")
                if (bookId <= 0L) return false
                checkJoinBookResult()
                refreshJoinedBookInfo(bookId)
                selectBookForNavigation(bookId)
            }
            MsgType.ApplyJoinBooksetReply.value -> refreshBooksetsForJoinReply()
            MsgType.ApplyJoinStoreReply.value, MsgType.ApplyJoinMarketReply.value -> {
                val storeId = id("storeId")
                if (storeId <= 0L) return false
                refreshShopsForJoinReply()
                selectStoreForJoinReply(storeId)
            }
            else -> return false
        }
        Uni.navigate(ROUTE_MAIN)
        return true
    }

    /**
     * socket 推来的业务消息：心跳直接返回；聊天消息转给聊天页；其余刷新消息列表，再同步未读数。
     */
    suspend fun dispatchSocketMessage(payload: Map<String, Any?>): SocketMessageDispatchResult {
        val data = payload["data"].asMap() ?: payload
        val type = data["messageType"].asString().ifBlank { payload["messageType"].asString() }
            .ifBlank { data["type"].asString() }
        if (type == MsgType.HeartBeat.value) {
            return SocketMessageDispatchResult(messageType = type, isHeartBeat = true)
        }
        val isChat = payload["event"].asString() == "chat"
        if (isChat) {
            EventUtil.fire(Events.MESSAGE_CHAT_DISTRIBUTE, data)
        } else {
            EventUtil.fire(Events.MESSAGE_RELOAD, mapOf("token" to System.currentTimeMillis()))
            EventUtil.fire(Events.MESSAGE_REFRESH, data)
        }
        syncUnreadCount()
        return SocketMessageDispatchResult(messageType = type, isChatMessage = isChat)
    }

    /**
     * 轮询未读消息数；notify 为 true 时通知消息页。返回未读数。
     */
    suspend fun pollNoReadMessages(notify: Boolean): Int {
        val userId = userService.runtimeUserId
        if (userId <= 0L) return 0
        val count = requestData("v2/msg/get/noReadCount", mapOf("userId" to userId)).asInt()
        if (notify && count > 0) {
            EventUtil.fire(Events.MESSAGE_NEW_MESSAGE_UPDATED, mapOf("count" to count))
            EventUtil.fire(Events.MESSAGE_RELOAD, mapOf("token" to System.currentTimeMillis()))
        }
        return count
    }

    /**
     * 轮询未处理的重要消息并排队提示；show 为 true 时立即弹出第一条。返回新取到的条数。
     */
    suspend fun pollImportanceNoReadMessages(show: Boolean): Int {
        val userId = userService.runtimeUserId
        if (userId <= 0L) return 0
        val list = requestData("v2/msg/get/importanceMsgs", mapOf("userId" to userId)).asMapList()
        val queuedIds = importanceMessageQueue.map { it["id"].asLong() }.toSet()
        val fresh = list.filter { it["id"].asLong() !in queuedIds }
        importanceMessageQueue.addAll(fresh)
        if (show) resumeImportanceMessageQueue()
        return fresh.size
    }

    /**
     * 回到前台时继续弹出排队的重要消息
     */
    fun resumeImportanceMessageQueue() {
        if (showingImportanceMessage) return
        val message = importanceMessageQueue.removeFirstOrNull() ?: return
        showingImportanceMessage = true
        val type = message["messageType"].asString().ifBlank { message["type"].asString() }
        Uni.showModal(
            title = message["title"].asString().ifBlank { getMsgTypeText(type) },
            content = message["content"].asString(),
            showCancel = false,
            confirmText = "知道了",
        ) {
            showingImportanceMessage = false
            resumeImportanceMessageQueue()
        }
    }

    suspend fun submitUserReport(report: UserReportCreateDto): Boolean =
        requestOk(
            "v2/msg/report/user",
            mapOf(
                "userId" to userService.runtimeUserId,
                "targetId" to report.targetId,
                "images" to report.images,
                "reason" to report.reason,
                "reference" to report.reference,
            )
        )

    suspend fun sendChatMessage(targetId: Long, message: Map<String, Any?>): MessageSendResult {
        val response = request(
            "v2/msg/send/chat",
            mapOf("userId" to userService.runtimeUserId, "targetId" to targetId, "msg" to message)
        ) ?: return MessageSendResult()
        return sendResultOf(response)
    }

    private fun sendResultOf(response: Map<String, Any?>): MessageSendResult {
        val code = response.responseCode()
        return MessageSendResult(success = code == 200, mid = response["data"].asMap()?.get("mid").asLong(response["data"].asLong()), code = code)
    }

    suspend fun repealChatMessage(mid: Long): Boolean =
        requestOk("v2/msg/repeal/chat", mapOf("userId" to userService.runtimeUserId, "mid" to mid))

    suspend fun deleteChatMessage(mid: Long): Boolean =
        requestOk("v2/msg/delete/chat", mapOf("userId" to userService.runtimeUserId, "mid" to mid))

    suspend fun getChatBlackList(): List<Long> =
        requestData("v2/msg/get/blackList", mapOf("userId" to userService.runtimeUserId)).asLongList()

    suspend fun addChatBlackList(targetId: Long): Boolean =
        requestOk("v2/msg/add/blackList", mapOf("userId" to userService.runtimeUserId, "targetId" to targetId))

    suspend fun removeChatBlackList(targetId: Long): Boolean =
        requestOk("v2/msg/remove/blackList", mapOf("userId" to userService.runtimeUserId, "targetId" to targetId))

    /**
     * 客服会话 id
     */
    suspend fun initServiceId(): Long =
        requestData("v2/msg/get/serviceId", mapOf("userId" to userService.runtimeUserId)).asLong()

    /**
     * 客服会话发消息；isConsult 为「咨询客服」会话
     */
    suspend fun sendServiceMessage(serviceId: Long, message: Map<String, Any?>, isConsult: Boolean): MessageSendResult {
        val response = request(
            "v2/msg/send/service",
            mapOf("userId" to userService.runtimeUserId, "serviceId" to serviceId, "msg" to message, "consult" to isConsult)
        ) ?: return MessageSendResult()
        return sendResultOf(response)
    }

    suspend fun repealServiceMessage(mid: Long): Boolean =
        requestOk("v2/msg/repeal/service", mapOf("userId" to userService.runtimeUserId, "mid" to mid))

    suspend fun deleteServiceMessage(mid: Long): Boolean =
        requestOk("v2/msg/delete/service", mapOf("userId" to userService.runtimeUserId, "mid" to mid))

    // A failed request is logged and gives null, so callers fall back to their empty result.
    private suspend fun request(api: String, body: Map<String, Any?>): Map<String, Any?>? {
        return try {
            httpManager.post<Any?>(api, body).asMap()
        } catch (error: Exception) {
            logger.warn("[MessageService] $api failed", error.message)
            null
        }
    }

    private suspend fun requestOk(api: String, body: Map<String, Any?>): Boolean =
        request(api, body)?.responseCode() == 200

    private suspend fun requestData(api: String, body: Map<String, Any?>): Any? =
        request(api, body)?.takeIf { it.responseCode() == 200 }?.get("data")

    // The page is last when it returned fewer rows than asked for.
    private suspend fun requestPage(api: String, body: Map<String, Any?>, pageSize: Int): MessagePageData {
        val data = requestData(api, body)
        val list = (data.asMap()?.get("list") ?: data).asMapList()
        return MessagePageData(list = list, isLastPage = list.size < pageSize)
    }
}
