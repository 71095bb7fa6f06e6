/*
 * Loads, merges and acts on the detail entries of one message conversation. fetchDetails pages
 * through candidate message types and writes the type that produced data back into
 * MsgMessagePageState.msgType. mergeDetails folds each new page into the loaded list by messageId.
 * onDetailClick marks a message handled, then shows a dialog, navigates, or cancels, choosing by
 * the MsgType groups declared below. The remaining helpers read ids from a detail item into
 * ordered route-parameter maps, leaving out ids that are not positive.
 */
package cn.valrorio.msg.pages.msg.message

import cn.valrorio.common.models.MsgType
import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.pages.msg.message.item.MessageDetailData
import cn.valrorio.msg.services.MessageService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import cn.valrorio.common.models.getMsgTypeText
import cn.valrorio.common.services.bookService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 每页加载条数
private const val PAGE_SIZE = 10

// 路由：单据
private const val ROUTE_BOOK_DEPOSIT = "pages/book/deposit/deposit/deposit"
private const val ROUTE_BOOK_CUSTOMER = "pages/book/customer/customer/customer"
private const val ROUTE_BOOK_CAR_RECORDS = "pages/book/car/records/records"
private const val ROUTE_BOOK_CAR_CREATE = "pages/book/car/create/create"
private const val ROUTE_BOOK_DAILY_CREATE = "pages/book/daily/create/create"
private const val ROUTE_BOOK_CONTACTS = "pages/book/manage/contacts/contacts/contacts"
private const val ROUTE_BOOK_SHENPI = "pages/book/shenpi/shenpi/shenpi"
private const val ROUTE_BOOK_ATTENDANCE = "pages/book/attendance/attendance/attendance"
private const val ROUTE_CONTRACT_AUTH = "pages/book/contract/setting/info/auth/auth"
private const val ROUTE_CONTRACT_PREVIEW = "pages/book/contract/preview/preview/preview"
// 路由：公司
private const val ROUTE_CORP_CORPS = "pages/user/corp/corps/corps"
// 路由：门店
private const val ROUTE_SHOP_MARKETS = "pages/shop/manage/markets/markets/markets"
private const val ROUTE_SHOP_CONTACTS = "pages/shop/manage/contacts/contacts/contacts"
private const val ROUTE_SHOP_CAR_DETAILS = "pages/shop/car/details/details"
private const val ROUTE_SHOP_PREVIEW = "pages/shop/popularize/statistics/preview/preview/preview"
// 路由：发现
private const val ROUTE_DISCOVER_MARKET_DETAILS = "pages/discover/market/details/details"
private const val ROUTE_DISCOVER_WHOLESALE = "pages/discover/wholesale/details/details"
// 首页
private const val ROUTE_MAIN = "pages/MainPage"
// 配置管理
private const val ROUTE_BOOKSET_CONTACTS = "pages/bookset/manage/contacts/contacts/contacts"

/** 单据记录的 MsgType */
private val BILL_RECORD_TYPES = setOf(
    MsgType.CreateBill, MsgType.AddBillCost, MsgType.AddBillSale, MsgType.ModifyBill,
    MsgType.ModifyBillCost, MsgType.ModifyBillSale, MsgType.RestoreBill
)

/** 单据通知的 MsgType */
private val BILL_NOTICE_TYPES = setOf(
    MsgType.DeleteBill
)

/** 单据价格及车辆信息的 MsgType */
private val BILL_PRICE_TYPES = setOf(
    MsgType.AdjustPrice, MsgType.ReducedPrice, MsgType.RisePrice, MsgType.CarStatusPerson,
    MsgType.AnnuIns, MsgType.ComInsur, MsgType.SalePeriod
)

/** 改价面板的 MsgType */
private val BILL_PRICE_PANEL_TYPES = setOf(
    MsgType.AdjustPrice, MsgType.ReducedPrice, MsgType.RisePrice
)

/** 日报单据的 MsgType */
private val DAILY_BILL_RECORD_TYPES = setOf(
    MsgType.CreateDailyBill, MsgType.ModifyDailyBill, MsgType.RestoreDailyBill
)

/** 日报单据审批的 MsgType */
private val DAILY_APPROVAL_TYPES = setOf(
    MsgType.DailyApproval, MsgType.RecheckDailyApproval, MsgType.RescindDailyApproval,
    MsgType.RefuseDailyApproval, MsgType.PassDailyApproval, MsgType.PassDailyApprovalCopies
)

/** 日报单据通知的 MsgType */
private val DAILY_NOTICE_TYPES = setOf(
    MsgType.DeleteDailyBill
)

/** 审批入口的 MsgType */
private val APPROVAL_ENTRY_TYPES = setOf(MsgType.Approval, MsgType.RecheckApproval)

/** 审批结果的 MsgType */
private val APPROVAL_CAR_TYPES = setOf(
    MsgType.RescindApproval, MsgType.RefuseApproval,
    MsgType.PassApproval, MsgType.PassApprovalCopies
)

/** 请假的 MsgType */
private val ASK_OFF_TYPES = setOf(
    MsgType.AskOff, MsgType.PassAskOff, MsgType.RefuseAskOff
)

/** 出入库审批的 MsgType */
private val CHURU_APPROVAL_TYPES = setOf(
    MsgType.ChuKuAppr, MsgType.RuKuAppr,
    MsgType.RecheckChuKuAppr, MsgType.RecheckRuKuAppr
)

/** 出入库的 MsgType */
internal val CHURU_TYPES = setOf(
    MsgType.ChuKuAppr, MsgType.RuKuAppr,
    MsgType.RecheckChuKuAppr, MsgType.RecheckRuKuAppr,
    MsgType.PassChuKuAppr, MsgType.PassChuKuApprCopies, MsgType.RefuseChuKuAppr,
    MsgType.PassRuKuAppr, MsgType.PassRuKuApprCopies, MsgType.RefuseRuKuAppr
)

/** 客户的 MsgType */
internal val CUSTOMER_TYPES = setOf(
    MsgType.AskFloorPrice, MsgType.CustomerOwner, MsgType.CommonCustomer,
    MsgType.MyCustomer, MsgType.ShopSellCar, MsgType.SellCar,
    MsgType.AskCar, MsgType.KuaishouSellCar,
    MsgType.KuaishouAskCar, MsgType.WxshopSellCar, MsgType.WxshopAskCar
)

/** 公司/门店 的 MsgType */
internal val STORE_NOTICE_TYPES = setOf(
    MsgType.DeleteStore, MsgType.ExitStore, MsgType.RemoveStore,
    MsgType.ExitMarket, MsgType.RemoveMarket, MsgType.RestoreStore,
    MsgType.ApplyJoinStoreReply, MsgType.ApplyJoinMarketReply,
    MsgType.ApplyAgencyStoreReply, MsgType.SetStoreManager, MsgType.RescindStoreRoot,
    MsgType.TransferStoreRoot, MsgType.DeleteCar
)

/** 车辆详情 MsgType */
private val STORE_CAR_DETAIL_TYPES = setOf(
    MsgType.RestoreCar,
    MsgType.ModifyPrice,
    MsgType.ShopAdjustPrice,
    MsgType.ShopReducedPrice,
    MsgType.ShopRisePrice
)


/** 合同的 MsgType */
private val CONTRACT_TYPES = setOf(
    MsgType.ContractApproval, MsgType.ApprovalContract, MsgType.RevokeContract,
    MsgType.RefuseContract, MsgType.ContractValid, MsgType.ContractBreak
)

// Tries each message type in turn and keeps the first page that has data (or the last type's page).
internal suspend fun fetchDetails(
    state: MsgMessagePageState,
    messageService: MessageService,
    pageIndex: Int
): MessageDetailsResult {
    // Types are tried in the order resolveFetchTypes returns them; each call requests the same
    // pageIndex and PAGE_SIZE for a different type.
    val types = resolveFetchTypes(state)
    // In a customer conversation the state's msgType is left as it is, whichever type yields the
    // page.
    val isCustomerConversation = isCustomerConversation(state)
    var lastResult = MessageDetailsResult()
    for ((index, type) in types.withIndex()) {
        val pageData = messageService.getMessageDetails(
            orderId = state.routeId(),
            messageType = type,
            page = pageIndex,
            pageSize = PAGE_SIZE
        )
        val list = pageData.list.map(Map<String, Any?>::toMessageDetailData)
        val result = MessageDetailsResult(list, pageData.isLastPage)
        lastResult = result
        // The loop stops at the first type whose page is non-empty; otherwise the last type's page
        // is used even when empty. With types [A, B] where A returns nothing and B returns
        // nothing, B's empty result is returned and msgType becomes B.
        if (list.isNotEmpty() || index == types.lastIndex) {
            if (!isCustomerConversation) {
                state.msgType = type
            }
            return result
        }
    }
    // Reached only when the type list is empty, giving the default empty MessageDetailsResult.
    return lastResult
}

internal fun mergeDetails(
    oldData: List<MessageDetailData>,
    newData: List<MessageDetailData>
): List<MessageDetailData> {
    // Works on a copy, so oldData is not changed; the result keeps oldData's order, and items not
    // already present are appended.
    val merged = oldData.toMutableList()
    newData.forEach { item ->
        if (item.messageId <= 0L) {
            merged.add(item)
        } else {
            // A linear search per new item; a match is replaced in its old position. Old [1, 2]
            // merged with new [2', 3] gives [1, 2', 3].
            val index = merged.indexOfFirst { existing -> existing.messageId == item.messageId }
            if (index >= 0) {
                merged[index] = item
            } else {
                merged.add(item)
            }
        }
    }
    return merged
}

internal fun confirmDeleteConversation(
    state: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService,
    onBack: () -> Unit
) {
    // Without a route id there is nothing to delete, so no dialog is shown.
    if (!state.hasRouteId) {
        return
    }
    // A conversation whose msgType is "聊天" gets a generic prompt; every other one names the page
    // title.
    val content = if (state.msgType == "聊天") {
        "确定删除该聊天吗？"
    } else {
        "确定删除【${state.title}】的消息记录吗？"
    }
    Uni.showModal(
        content = content,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                // Deletion starts only after the user confirms; cancelling the dialog does
                // nothing.
                scope.launch(block = ConfirmDeleteConversation(messageService, state, onBack))
            }
        }
    )
}

internal fun onDetailClick(
    item: MessageDetailData,
    state: MsgMessagePageState,
    scope: CoroutineScope,
    messageService: MessageService,
    transitionRequestId: Long,
    onNavigationCancelled: () -> Unit,
    onBeforeNavigate: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // System notices show a local alert straight away and skip handleMessage, the membership check
    // and navigation.
    if (shouldOpenSystemMessageAlert(item)) {
        onNavigationCancelled()
        openSystemMessageAlert(item)
        return
    }
    scope.launch {
        // Every path that ends without navigating calls onNavigationCancelled; navigateTo also
        // receives it for its own exits.
        try {
            // Marking the message as handled is best effort; failures are ignored.
            runCatching {
                messageService.handleMessage(item.messageId)
            }
            // Ignored types have already been marked handled above; they just lead nowhere.
            if (shouldIgnoreMessageDetail(item)) {
                onNavigationCancelled()
                return@launch
            }
            // The payload is a copy of raw with messageType replaced by the resolved type, and
            // content filled from the item when raw has none.
            val payload = item.raw.toMutableMap()
            payload["messageType"] = resolveItemMessageType(item)
            if (payload["content"].asText().isBlank()) {
                payload["content"] = item.content
            }
            // When the service takes this as a membership reply, it handles the message itself and
            // no route is opened.
            if (messageService.handleMembershipReplyFromDetail(payload)) {
                onNavigationCancelled()
                return@launch
            }
            // An apply message asks for confirmation first; its title falls back to the page title
            // when the type has no title text.
            val applyRoute = resolveApplyMessageRoute(item)
            if (applyRoute != null) {
                val applyTitle = resolveMessageTypeTitle(resolveItemMessageType(item))
                    .ifBlank { state.title }
                Uni.showModal(
                    title = applyTitle,
                    content = resolveSystemAlertMessage(item),
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "查看",
                    success = { applyResult ->
                        if (applyResult.confirm) {
                            // The dialog callback is a plain lambda, so navigation is started in a
                            // new coroutine in the same scope.
                            scope.launch {
                                navigateTo(item, onBeforeNavigate, onNavigate, transitionRequestId, onNavigationCancelled, applyRoute)
                            }
                        } else {
                            onNavigationCancelled()
                        }
                    }
                )
                // The outer coroutine ends here; navigation or cancellation happens later from the
                // dialog callback.
                return@launch
            }

            val route = resolveDirectRoute(item)
            if (route != null) {
                navigateTo(item, onBeforeNavigate, onNavigate, transitionRequestId, onNavigationCancelled, route)
                return@launch
            }

            // With no route, the pending navigation is cleared before an informational dialog with
            // only a confirm button is shown.
            onNavigationCancelled()
            Uni.showModal(
                title = resolveMessageTypeTitle(resolveItemMessageType(item)).ifBlank { state.title },
                content = resolveSystemAlertMessage(item),
                showCancel = false,
                confirmText = "确定"
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown after clearing so the coroutine still finishes as
            // cancelled.
            onNavigationCancelled()
            throw e
        } catch (e: Throwable) {
            onNavigationCancelled()
            throw e
        }
    }
}

/**
 * Returns null for a non-positive id, and only the bookId when loading the book throws or returns
 * nothing.
 */
internal suspend fun resolveContractRouteBook(bookId: Long): Map<String, Any?>? {
  if (bookId <= 0L) return null
  val book = runCatching {
    // The book lookup runs on the IO dispatcher.
    withContext(Dispatchers.IO) { bookService.getBookById(bookId) }
  }.getOrNull() ?: return mapOf("bookId" to bookId)
  // manageContract is true when any of the three keys reads as true.
  val jsonData = book.jsonData.asJsonMap().orEmpty()
  val owner = book.owner.asJsonMap().orEmpty()
  return mapOf(
    "bookId" to bookId,
    "bookRole" to book.bookRole,
    "manageContract" to (jsonData["manageContract"].asBoolean() || jsonData["isManageContract"].asBoolean() || jsonData["mC"].asBoolean()),
    "owner" to mapOf(
      "userId" to owner["userId"].asLong(),
      "phone" to owner["phone"].asText()
    )
  )
}

// With a known book, only administrators and partners get the bill record page.
internal suspend fun shouldOpenBillRecordPage(bookId: Long, billId: Long): Boolean {
  // Without a bill there is no record page to open.
  if (billId <= 0L) return false
  // An unknown book id, or a book that cannot be found, allows the page; only a loaded book can
  // restrict it.
  if (bookId <= 0L) return true
  // Unlike resolveContractRouteBook, an exception from getBookById is not caught here and reaches
  // the caller.
  val book = withContext(Dispatchers.IO) { bookService.getBookById(bookId) } ?: return true
  // Whitespace around the role is ignored before the comparison.
  val role = book.bookRole.trim()
  return role == "管理员" || role == "合伙人"
}

private fun buildRouteParams(block: MutableMap<String, Any?>.() -> Unit): Map<String, Any?> {
  // A linked map keeps the parameters in insertion order.
  val params = linkedMapOf<String, Any?>()
  params.block()
  return params
}

/**
 * Zero and negative values are left out entirely rather than stored.
 */
internal fun MutableMap<String, Any?>.putPositive(key: String, value: Long) {
  if (value > 0L) this[key] = value
}

private fun carRouteParams(
  item: MessageDetailData,
  extra: MutableMap<String, Any?>.() -> Unit = {}
): Map<String, Any?> {
  // Both ids come from the detail item; either is omitted when not positive.
  val bookId = resolveLongFromDetail(item, "bookId")
  val billId = resolveBillIdFromDetail(item)
  return buildRouteParams {
    putPositive("billId", billId)
    putPositive("bookId", bookId)
    // extra runs last, so it can add keys or overwrite billId and bookId.
    extra()
  }
}

internal fun shopCarRouteParams(item: MessageDetailData): Map<String, Any?> {
  val rawBill = resolveBillRecordFromDetail(item)
  val billId = resolveBillIdFromDetail(item)
  val storeId = resolveLongFromDetail(item, "storeId")
  val saleStatus = resolveTextFromDetail(item, "saleStatus").ifBlank {
    resolveTextFromDetail(item, "billType")
  }
  return buildRouteParams {
    // This flag is always set, whatever the item contains.
    this["toSettng"] = true
    putPositive("billId", billId)
    // The value comes from firstNonZeroLong over the detail's sbId and billId, and is still
    // dropped when not positive.
    putPositive("sbId", firstNonZeroLong(resolveLongFromDetail(item, "sbId"), billId))
    putPositive("storeId", storeId)
    // Only the two values 库存 and 已售 are passed; any other status, or billType used as fallback, is
    // dropped.
    if (saleStatus == "库存" || saleStatus == "已售") this["saleStatus"] = saleStatus
    // The raw bill is added only when the detail holds one.
    rawBill?.let { this["bill"] = it }
  }
}

internal fun clueRouteParams(item: MessageDetailData): Map<String, Any?> {
  val raw = item.raw
  // msg and data may be either maps or JSON, so both readings are tried.
  val rawMsg = raw["msg"].asMap() ?: raw["msg"].asJsonMap()
  val rawData = raw["data"].asMap() ?: raw["data"].asJsonMap()
  // Search order is top-level clue, then msg.clue, then data.clue; the first one found wins.
  val clue = raw["clue"].asMap()
    ?: raw["clue"].asJsonMap()
    ?: rawMsg?.get("clue").asMap()
    ?: rawMsg?.get("clue").asJsonMap()
    ?: rawData?.get("clue").asMap()
    ?: rawData?.get("clue").asJsonMap()
  return buildRouteParams {
    // Without a clue the parameter map is empty.
    if (clue != null) {
      this["detail"] = clue
      putPositive("id", clue["id"].asLong())
    }
  }
}

internal fun shouldStayAlertMessage(item: MessageDetailData): Boolean {
  val type = resolveItemMessageType(item)
  // A delete message or a store notice matches here and reports true.
  return matchAnyMessageType(type, BILL_NOTICE_TYPES) || matchAnyMessageType(type, DAILY_NOTICE_TYPES) || matchAnyMessageType(type, STORE_NOTICE_TYPES)
}

internal fun shouldSelectBookBeforeNavigate(messageType: String): Boolean {
  // True when the type belongs to any bill, daily, approval, stock, customer or contract group, or
  // is PayDeposit or ApplyJoin.
  return matchAnyMessageType(messageType, BILL_RECORD_TYPES) ||
    matchAnyMessageType(messageType, BILL_PRICE_TYPES) ||
    matchAnyMessageType(messageType, DAILY_BILL_RECORD_TYPES) ||
    matchAnyMessageType(messageType, DAILY_APPROVAL_TYPES) ||
    matchAnyMessageType(messageType, APPROVAL_ENTRY_TYPES) ||
    matchAnyMessageType(messageType, APPROVAL_CAR_TYPES) ||
    matchAnyMessageType(messageType, CHURU_TYPES) ||
    matchAnyMessageType(messageType, CUSTOMER_TYPES) ||
    matchAnyMessageType(messageType, CONTRACT_TYPES) ||
    matchMessageType(messageType, MsgType.PayDeposit) ||
    matchMessageType(messageType, MsgType.ApplyJoin)
}

internal fun shouldSelectShopBeforeNavigate(messageType: String): Boolean {
  // True for new stock or sold cars, car-detail types, preview notices, join requests for a store
  // or market, and agency applications.
  return matchMessageType(messageType, MsgType.NewStockCar) ||
    matchMessageType(messageType, MsgType.NewSoldCar) ||
    matchAnyMessageType(messageType, STORE_CAR_DETAIL_TYPES) ||
    isPreviewNoticeMessage(messageType) ||
    matchMessageType(messageType, MsgType.ApplyJoinStore) ||
    matchMessageType(messageType, MsgType.ApplyJoinMarket) ||
    isApplyAgencyStoreMessage(messageType)
}

internal fun hasShopMessageType(item: MessageDetailData): Boolean {
  val type = resolveItemMessageType(item)
  // Text containing 店铺 or 微店 matches as a substring; the car types must match their text exactly,
  // and the literal 删除车辆 is checked alongside DeleteCar's text.
  return type.contains("店铺") ||
    type.contains("微店") ||
    type == "删除车辆" ||
    type == getMsgTypeText(MsgType.DeleteCar.value) ||
    type == getMsgTypeText(MsgType.NewStockCar.value) ||
    type == getMsgTypeText(MsgType.NewSoldCar.value)
}

private fun openSystemMessageAlert(item: MessageDetailData) {
  // The dialog has only a confirm button; the cancel text is passed but not shown because
  // showCancel is false.
  Uni.showModal(
    title = "系统通知",
    content = resolveSystemAlertMessage(item),
    showCancel = false,
    cancelText = "取消",
    confirmText = "确定"
  )
}

private fun shouldOpenSystemMessageAlert(item: MessageDetailData): Boolean {
  return matchMessageType(resolveItemMessageType(item), MsgType.SysNotice)
}

private fun shouldIgnoreMessageDetail(item: MessageDetailData): Boolean {
  val messageType = resolveItemMessageType(item)
  // These types are marked handled but open neither a route nor a dialog.
  return matchMessageType(messageType, MsgType.PartnerBill) ||
    matchMessageType(messageType, MsgType.ColleagueBill) ||
    matchMessageType(messageType, MsgType.ApplyAgencyStoreReply)
}
