package cn.valrorio.msg.pages.msg.message

import cn.valrorio.common.models.MsgType
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.shopService
import cn.valrorio.msg.pages.msg.message.item.MessageDetailData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val CONTRACT_TYPES = setOf(
    MsgType.ContractApproval,
    MsgType.ApprovalContract, MsgType.RevokeContract, MsgType.RefuseContract, MsgType.ContractValid, MsgType.ContractBreak
)

internal fun MessageDetailData.navigationPressKey(index: Int): String {
    return if (messageId > 0L) {
        "message_detail_$messageId"
    } else {
        "message_detail_${messageType}_${date}_${content.hashCode()}_$index"
    }
}

// Runs the cleanup callback if preparing the scope or navigating fails, then rethrows.
private suspend fun navigateTo(
    item: MessageDetailData,
    onMarkNavigationInFlight: () -> Unit,
    navigate: (String, Map<String, Any?>) -> Unit,
    requestId: Long,
    onCleanupPendingNavigation: () -> Unit,
    route: Pair<String, Map<String, Any?>>
) {
    try {
        prepareNavigationScope(item)
        onMarkNavigationInFlight()
        navigate(route.first, route.second + mapOf("__routeTransitionRequestId" to requestId))
    } catch (error: Throwable) {
        onCleanupPendingNavigation()
        throw error
    }
}

private suspend fun prepareNavigationScope(item: MessageDetailData) {
    val messageType = resolveItemMessageType(item)
    val bookId = resolveLongFromDetail(item, "bookId")
    if (bookId > 0 && shouldSelectBookBeforeNavigate(messageType)) {
        withContext(Dispatchers.IO) {
            if (bookService.getBookById(bookId) != null) {
                bookManagerService.selectBook(bookId)
            }
        }
    }
    val storeId = resolveLongFromDetail(item, "storeId")
    if (storeId > 0 && shouldSelectShopBeforeNavigate(messageType)) {
        withContext(Dispatchers.IO) {
            shopService.selectShop(storeId)
        }
    }
}

private fun resolveApplyMessageRoute(item: MessageDetailData): Pair<String, Map<String, Any?>>? {
    val messageType = resolveItemMessageType(item)
    return when {
        matchMessageType(messageType, MsgType.ApplyJoinBookset) -> {
            "pages/bookset/manage/contacts/contacts/contacts" to idParams("bsId", resolveLongFromDetail(item, "bsId"))
        }
        matchMessageType(messageType, MsgType.ApplyJoin) -> {
            "pages/book/manage/contacts/contacts/contacts" to idParams("bookId", resolveLongFromDetail(item, "bookId"))
        }
        matchMessageType(messageType, MsgType.ApplyJoinStore) || isApplyAgencyStoreMessage(messageType) -> {
            "pages/shop/manage/contacts/contacts/contacts" to idParams("storeId", resolveLongFromDetail(item, "storeId"))
        }
        matchMessageType(messageType, MsgType.ApplyJoinMarket) -> {
            "pages/shop/manage/markets/markets/markets" to idParams("storeId", resolveLongFromDetail(item, "storeId"))
        }
        else -> null
    }
}

private fun idParams(key: String, value: Long): Map<String, Any?> {
    return if (value > 0) mapOf(key to value) else emptyMap()
}

private fun resolveLongFromDetail(item: MessageDetailData, key: String): Long {
    val raw = item.raw
    val msg = raw["msg"].asMap() ?: raw["msg"].asJsonMap()
    val data = raw["data"].asMap() ?: raw["data"].asJsonMap()
    val content = raw["content"].asMap() ?: raw["content"].asJsonMap()
    val rawBill = raw["bill"].asMap() ?: raw["bill"].asJsonMap()
    val msgBill = msg?.get("bill").asMap() ?: msg?.get("bill").asJsonMap()
    val dataBill = data?.get("bill").asMap() ?: data?.get("bill").asJsonMap()
    val contentBill = content?.get("bill").asMap() ?: content?.get("bill").asJsonMap()
    listOf(raw, msg, data, content, rawBill, msgBill, dataBill, contentBill).forEach { source ->
        val value = source?.get(key).asLong()
        if (value > 0L) return value
    }
    return 0L
}

private fun resolveTextFromDetail(item: MessageDetailData, key: String): String {
    val raw = item.raw
    val msg = raw["msg"].asMap() ?: raw["msg"].asJsonMap()
    val data = raw["data"].asMap() ?: raw["data"].asJsonMap()
    val content = raw["content"].asMap() ?: raw["content"].asJsonMap()
    val bill = resolveBillRecordFromDetail(item)
    listOf(raw, msg, data, content, bill).forEach { source ->
        val value = source?.get(key).asText().trim()
        if (value.isNotEmpty()) return value
    }
    return ""
}

private fun resolveBillIdFromDetail(item: MessageDetailData): Long {
    val direct = firstNonZeroLong(resolveLongFromDetail(item, "billId"), resolveLongFromDetail(item, "sbId"))
    if (direct > 0) return direct
    val bill = resolveBillRecordFromDetail(item) ?: return 0L
    return firstNonZeroLong(bill["billId"], bill["sbId"], bill["id"])
}

private fun resolveBillRecordFromDetail(item: MessageDetailData): Map<String, Any?>? {
    val raw = item.raw
    val msg = raw["msg"].asMap() ?: raw["msg"].asJsonMap()
    val data = raw["data"].asMap() ?: raw["data"].asJsonMap()
    val content = raw["content"].asMap() ?: raw["content"].asJsonMap()
    return raw["bill"].asMap() ?: raw["bill"].asJsonMap()
        ?: msg?.get("bill").asMap() ?: msg?.get("bill").asJsonMap()
        ?: data?.get("bill").asMap() ?: data?.get("bill").asJsonMap()
        ?: content?.get("bill").asMap() ?: content?.get("bill").asJsonMap()
}

private suspend fun resolveDirectRoute(item: MessageDetailData): Pair<String, Map<String, Any?>>? {
    resolveMessageRoute(item)?.let { return it }
    if (matchAnyMessageType(resolveItemMessageType(item), CONTRACT_TYPES)) return null
    val raw = item.raw
    val explicitRoute = firstNonEmptyText(raw["route"], raw["url"], raw["path"]).trim()
    if (explicitRoute.isNotEmpty()) {
        val normalizedRoute = normalizeRoutePath(explicitRoute)
        val params = raw["routeParams"].asMap() ?: raw["params"].asMap() ?: raw
        return normalizedRoute to params
    }
    if (shouldStayAlertMessage(item)) return null
    val bill = resolveBillRecordFromDetail(item)
    val billId = resolveBillIdFromDetail(item)
    if (billId > 0L && hasShopMessageType(item)) {
        return "pages/shop/car/details/details" to mapOf(
            "billId" to billId,
            "bill" to (bill ?: raw)
        )
    }
    return null
}
