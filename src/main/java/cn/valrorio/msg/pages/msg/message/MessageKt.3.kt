package cn.valrorio.msg.pages.msg.message

import cn.valrorio.common.models.MsgType
import cn.valrorio.common.models.getMsgTypeText
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Uni
import cn.valrorio.msg.pages.msg.message.item.MessageDetailData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun resolveContractRouteBook(bookId: Long): Map<String, Any?>? {
  // Non-positive ids mean no book, so no route data at all rather than a partial map.
  if (bookId <= 0L) return null
  // A failed lookup is not an error here: the route still gets the bare bookId so the target page
  // can load the book itself.
  val book = runCatching {
    withContext(Dispatchers.IO) { bookService.getBookById(bookId) }
  }.getOrNull() ?: return mapOf("bookId" to bookId)
  val jsonData = asJsonMap(book.jsonData).orEmpty()
  val owner = asJsonMap(book.owner).orEmpty()
  return mapOf(
    "bookId" to bookId,
    "bookRole" to book.bookRole,
    "manageContract" to (asBoolean(jsonData["manageContract"]) || asBoolean(jsonData["isManageContract"]) || asBoolean(jsonData["mC"])),
    "owner" to mapOf(
      "userId" to asLong(owner["userId"]),
      "phone" to asText(owner["phone"])
    )
  )
}

// With a known book, only administrators and partners get the bill record page.
private suspend fun shouldOpenBillRecordPage(bookId: Long, billId: Long): Boolean {
  // A bill id is required; without one the record page cannot open whatever the role.
  if (billId <= 0L) return false
  // Without a book id there is no role to check, so the record page is allowed.
  if (bookId <= 0L) return true
  // A book that cannot be found still opens the record page; only a found book is gated by role,
  // after trimming whitespace.
  val book = withContext(Dispatchers.IO) { bookService.getBookById(bookId) } ?: return true
  val role = book.bookRole.trim()
  return role == "管理员" || role == "合伙人"
}

private fun buildRouteParams(block: MutableMap<String, Any?>.() -> Unit): Map<String, Any?> {
  // Insertion order is kept, so later puts for the same key, such as from extra, overwrite earlier
  // ones.
  val params = linkedMapOf<String, Any?>()
  params.block()
  return params
}

private fun MutableMap<String, Any?>.putPositive(key: String, value: Long) {
  // Zero or negative ids are left out of the route instead of being sent as invalid values.
  if (value > 0L) this[key] = value
}

private fun carRouteParams(
  item: MessageDetailData,
  extra: MutableMap<String, Any?>.() -> Unit = {}
): Map<String, Any?> {
  val bookId = resolveLongFromDetail(item, "bookId")
  val billId = resolveBillIdFromDetail(item)
  return buildRouteParams {
    putPositive("billId", billId)
    putPositive("bookId", bookId)
    // Runs last, so extra entries override billId and bookId.
    extra()
  }
}

private fun shopCarRouteParams(item: MessageDetailData): Map<String, Any?> {
  val rawBill = resolveBillRecordFromDetail(item)
  val billId = resolveBillIdFromDetail(item)
  val storeId = resolveLongFromDetail(item, "storeId")
  // billType stands in when saleStatus is blank.
  val saleStatus = resolveTextFromDetail(item, "saleStatus").ifBlank {
    resolveTextFromDetail(item, "billType")
  }
  return buildRouteParams {
    this["toSettng"] = true
    putPositive("billId", billId)
    // Falls back to billId when sbId is zero, so a bill id of 42 with no sbId sends sbId=42.
    putPositive("sbId", firstNonZeroLong(resolveLongFromDetail(item, "sbId"), billId))
    putPositive("storeId", storeId)
    // Only these two statuses are forwarded; any other text, including the billType fallback, is
    // dropped.
    if (saleStatus == "库存" || saleStatus == "已售") this["saleStatus"] = saleStatus
    rawBill?.let { this["bill"] = it }
  }
}

private fun clueRouteParams(item: MessageDetailData): Map<String, Any?> {
  val raw = item.raw
  val rawMsg = asMap(raw["msg"]) ?: asJsonMap(raw["msg"])
  val rawData = asMap(raw["data"]) ?: asJsonMap(raw["data"])
  // Searches the top level first, then inside msg, then inside data, taking the first that reads
  // as a map or JSON map.
  val clue = asMap(raw["clue"])
    ?: asJsonMap(raw["clue"])
    ?: asMap(rawMsg?.get("clue"))
    ?: asJsonMap(rawMsg?.get("clue"))
    ?: asMap(rawData?.get("clue"))
    ?: asJsonMap(rawData?.get("clue"))
  return buildRouteParams {
    if (clue != null) {
      this["detail"] = clue
      // The id is set only when positive, but the clue is passed as detail even without one.
      putPositive("id", asLong(clue["id"]))
    }
  }
}

private val BILL_RECORD_TYPES = setOf(
  MsgType.CreateBill, MsgType.AddBillCost, MsgType.AddBillSale, MsgType.ModifyBill,
  MsgType.ModifyBillCost, MsgType.ModifyBillSale, MsgType.RestoreBill
)
private val BILL_NOTICE_TYPES = setOf(MsgType.DeleteBill)
private val BILL_PRICE_TYPES = setOf(
  MsgType.AdjustPrice, MsgType.ReducedPrice, MsgType.RisePrice, MsgType.CarStatusPerson,
  MsgType.AnnuIns, MsgType.ComInsur, MsgType.SalePeriod
)
private val DAILY_BILL_RECORD_TYPES = setOf(
  MsgType.CreateDailyBill, MsgType.ModifyDailyBill, MsgType.RestoreDailyBill
)
private val DAILY_APPROVAL_TYPES = setOf(
  MsgType.DailyApproval, MsgType.RecheckDailyApproval, MsgType.RescindDailyApproval,
  MsgType.RefuseDailyApproval, MsgType.PassDailyApproval, MsgType.PassDailyApprovalCopies
)
private val DAILY_NOTICE_TYPES = setOf(MsgType.DeleteDailyBill)
private val APPROVAL_ENTRY_TYPES = setOf(MsgType.Approval, MsgType.RecheckApproval)
private val APPROVAL_CAR_TYPES = setOf(
  MsgType.RescindApproval, MsgType.RefuseApproval, MsgType.PassApproval, MsgType.PassApprovalCopies
)
private val STORE_CAR_DETAIL_TYPES = setOf(
  MsgType.RestoreCar, MsgType.ModifyPrice, MsgType.ShopAdjustPrice,
  MsgType.ShopReducedPrice, MsgType.ShopRisePrice
)
private val CONTRACT_TYPES = setOf(
  MsgType.ContractApproval, MsgType.ApprovalContract, MsgType.RevokeContract,
  MsgType.RefuseContract, MsgType.ContractValid, MsgType.ContractBreak
)

/**
 * Delete notices have no target left to open, so they stay as an alert.
 */
private fun shouldStayAlertMessage(item: MessageDetailData): Boolean {
  val type = resolveItemMessageType(item)
  return matchAnyMessageType(type, BILL_NOTICE_TYPES) || matchAnyMessageType(type, DAILY_NOTICE_TYPES) || matchAnyMessageType(type, STORE_NOTICE_TYPES)
}

private fun shouldSelectBookBeforeNavigate(messageType: String?): Boolean {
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

private fun shouldSelectShopBeforeNavigate(messageType: String?): Boolean {
  return matchMessageType(messageType, MsgType.NewStockCar) ||
    matchMessageType(messageType, MsgType.NewSoldCar) ||
    matchAnyMessageType(messageType, STORE_CAR_DETAIL_TYPES) ||
    isPreviewNoticeMessage(messageType) ||
    matchMessageType(messageType, MsgType.ApplyJoinStore) ||
    matchMessageType(messageType, MsgType.ApplyJoinMarket) ||
    isApplyAgencyStoreMessage(messageType)
}

private fun hasShopMessageType(item: MessageDetailData): Boolean {
  val type = resolveItemMessageType(item)
  // Matches by displayed text, so any type containing these shop words counts, as well as the
  // delete-car and new-car types.
  return type.contains("店铺") ||
    type.contains("微店") ||
    type == "删除车辆" ||
    type == getMsgTypeText(MsgType.DeleteCar.value) ||
    type == getMsgTypeText(MsgType.NewStockCar.value) ||
    type == getMsgTypeText(MsgType.NewSoldCar.value)
}

private fun openSystemMessageAlert(item: MessageDetailData) {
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

/**
 * These types open no detail page when tapped.
 */
private fun shouldIgnoreMessageDetail(item: MessageDetailData): Boolean {
  val messageType = resolveItemMessageType(item)
  return matchMessageType(messageType, MsgType.PartnerBill) ||
    matchMessageType(messageType, MsgType.ColleagueBill) ||
    matchMessageType(messageType, MsgType.ApplyAgencyStoreReply)
}
