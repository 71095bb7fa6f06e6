package cn.valrorio.msg.pages.msg.message

import cn.valrorio.common.models.MsgType
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.msg.pages.msg.message.item.MessageDetailData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maps a message to a page path and its params, or null when the message opens no page. Checks run
 * in order and the first match wins, so a type placed in two sets routes by the earlier check.
 */
private suspend fun resolveMessageRoute(item: MessageDetailData): Pair<String, Map<String, Any?>>? {
    val messageType = resolveItemMessageType(item)
    val bookId = resolveLongFromDetail(item, "bookId")
    val storeId = resolveLongFromDetail(item, "storeId")
    val billId = resolveBillIdFromDetail(item)

    if (matchAnyMessageType(messageType, BILL_RECORD_TYPES)) {
        return if (shouldOpenBillRecordPage(bookId, billId)) {
            "pages/book/car/records/records" to mutableMapOf<String, Any?>(
                "type" to "修改",
            ).also {
                // putPositive is used for the ids here and below. With it, a zero or missing id is
                // left out of the params instead of being passed along.
                it.putPositive("billId", billId)
                it.putPositive("bookId", bookId)
            }
        } else {
            "pages/book/car/create/create" to mutableMapOf<String, Any?>()
                .also {
                    it.putPositive("billId", billId)
                    it.putPositive("bookId", bookId)
                }
        }
    }

    // Deletion notices open nothing, since the bill they refer to is gone. This check must stay
    // ahead of the later branches so these types always return null.
    if (matchAnyMessageType(messageType, BILL_NOTICE_TYPES) ||
        matchAnyMessageType(messageType, DAILY_NOTICE_TYPES) ||
        matchAnyMessageType(messageType, STORE_NOTICE_TYPES)
    ) {
        return null
    }

    if (matchAnyMessageType(messageType, BILL_PRICE_TYPES)) {
        val priceBookId = resolveLongFromDetail(item, "bookId")
        val priceBillId = resolveBillIdFromDetail(item)
        val params = mutableMapOf<String, Any?>()
            .also {
                it.putPositive("billId", priceBillId)
                it.putPositive("bookId", priceBookId)
            }
        // Only the three price-change types also set toPrice. The other types in BILL_PRICE_TYPES
        // open the same create page without it.
        if (matchAnyMessageType(messageType, BILL_PRICE_PANEL_TYPES)) {
            // The value is true only because the key is read as a flag by the page.
            params["toPrice"] = true
        }
        return "pages/book/car/create/create" to params
    }

    if (matchAnyMessageType(messageType, DAILY_BILL_RECORD_TYPES) || matchAnyMessageType(messageType, DAILY_APPROVAL_TYPES)) {
        return "pages/book/daily/create/create" to mutableMapOf<String, Any?>()
            .also {
                it.putPositive("billId", billId)
                it.putPositive("bookId", bookId)
            }
    }

    // Stock in and out approvals must be checked before CHURU_TYPES. Otherwise an approval message
    // could open the create page with toChuru instead of the approval list.
    if (matchAnyMessageType(messageType, CHURU_APPROVAL_TYPES)) {
        return "pages/book/shenpi/shenpi/shenpi" to mapOf("tag" to 1, "index" to 1)
    }

    if (matchAnyMessageType(messageType, CHURU_TYPES)) {
        val churuBookId = resolveLongFromDetail(item, "bookId")
        val churuBillId = resolveBillIdFromDetail(item)
        return "pages/book/car/create/create" to mutableMapOf<String, Any?>()
            .also {
                it.putPositive("billId", churuBillId)
                it.putPositive("bookId", churuBookId)
                it["toChuru"] = true
            }
    }

    if (matchAnyMessageType(messageType, APPROVAL_ENTRY_TYPES)) {
        return "pages/book/shenpi/shenpi/shenpi" to mapOf("tag" to 1)
    }

    if (matchAnyMessageType(messageType, APPROVAL_CAR_TYPES)) {
        val approvalBookId = resolveLongFromDetail(item, "bookId")
        val approvalBillId = resolveBillIdFromDetail(item)
        return "pages/book/car/create/create" to mutableMapOf<String, Any?>()
            .also {
                it.putPositive("billId", approvalBillId)
                it.putPositive("bookId", approvalBookId)
            }
    }

    if (matchAnyMessageType(messageType, ASK_OFF_TYPES)) {
        return "pages/book/attendance/attendance/attendance" to emptyMap<String, Any?>()
    }

    if (isPreviewNoticeMessage(messageType)) {
        return "pages/shop/popularize/statistics/preview/preview/preview" to idParams("storeId", storeId)
    }

    // A customer message is also caught by hasCustomerMessageType, even when its type is in none
    // of the sets. That is why this branch sits after the more specific bill and approval checks.
    if (matchAnyMessageType(messageType, CUSTOMER_TYPES) || hasCustomerMessageType(item)) {
        return "pages/book/customer/customer/customer" to mutableMapOf<String, Any?>("index" to 0)
            .also { it.putPositive("bookId", bookId) }
    }

    if (matchMessageType(messageType, MsgType.NewStockCar) || matchMessageType(messageType, MsgType.NewSoldCar)) {
        return "pages/MainPage" to mapOf("index" to 1)
    }

    if (matchAnyMessageType(messageType, STORE_CAR_DETAIL_TYPES)) {
        return "pages/shop/car/details/details" to shopCarRouteParams(item)
    }

    if (matchMessageType(messageType, MsgType.WholesaleRecommend)) {
        return "pages/discover/wholesale/details/details" to mutableMapOf<String, Any?>()
            .also {
                it.putPositive("id", resolveLongFromDetail(item, "wholesaleId"))
                it["from"] = "消息推送"
            }
    }

    if (matchMessageType(messageType, MsgType.PayDeposit)) {
        return "pages/book/deposit/deposit/deposit" to idParams("bookId", bookId)
    }

    if (matchMessageType(messageType, MsgType.PublishClue) || matchMessageType(messageType, MsgType.ClueMsg)) {
        return "pages/discover/market/details/details" to clueRouteParams(item)
    }

    if (matchMessageType(messageType, MsgType.PersonalAuth)) {
        return "pages/book/contract/setting/info/auth/auth" to mutableMapOf<String, Any?>()
            .also {
                // A blank authUrl leaves uri out, so the auth page opens without a link.
                val authUrl = resolveTextFromDetail(item, "authUrl")
                if (authUrl.isNotBlank()) {
                    it["uri"] = authUrl
                }
            }
    }

    if (matchMessageType(messageType, MsgType.CompanyAuth)) {
        return "pages/user/corp/corps/corps" to emptyMap<String, Any?>()
    }

    if (matchAnyMessageType(messageType, CONTRACT_TYPES)) {
        return resolveContractPreviewRoute(item)
    }

    return null
}

/**
 * The message detail may be stale, so the contract is fetched fresh before opening the preview.
 * Every failure path shows a toast and returns null, so the caller does not navigate.
 */
private suspend fun resolveContractPreviewRoute(item: MessageDetailData): Pair<String, Map<String, Any?>>? {
    val contractId = resolveLongFromDetail(item, "contractId")
    // A contract id of zero or less cannot be fetched, so the request is skipped.
    if (contractId <= 0) {
        Uni.showFailToast("合同不存在")
        return null
    }

    val response = runCatching {
        // The request runs on the IO dispatcher. Any exception from it, including a failed cast,
        // ends in the network-error toast.
        withContext(Dispatchers.IO) {
            httpManager.post("contract/get/contractById", mapOf("id" to contractId)) as Map<String, Any?>
        }
    }.getOrElse {
        Uni.showFailToast("网络异常，请稍后再试")
        return null
    }

    val contractData = response["data"].asMap()
    // Either code or status may carry the result, and the first non-zero one is used. For example,
    // code 0 with status 200 gives 200.
    val code = firstNonZeroLong(response["code"], response["status"]).toInt()
    if (code != 200 || contractData == null || contractData.isEmpty()) {
        // The toast falls back to the default text when msg is missing or blank.
        Uni.showFailToast(response["msg"].asText("合同不存在").ifBlank { "合同不存在" })
        return null
    }

    // Prefer the message's book, then the contract's, then the current book.
    val bookId = firstNonZeroLong(
        resolveLongFromDetail(item, "bookId"),
        contractData["bookId"],
        bookService.bookId
    )
    // The bill id has no current-book fallback, so it may stay zero and then be omitted.
    val billId = firstNonZeroLong(resolveBillIdFromDetail(item), contractData["billId"])

    // book is only added to the params when it resolves to something non-null.
    val book = resolveContractRouteBook(bookId)

    val params = mutableMapOf<String, Any?>()
        .also {
            it["tocar"] = true
            it["userId"] = userService.user.userId
            it["contract"] = contractData
            if (book != null) {
                it["book"] = book
            }
            it.putPositive("contractId", contractId)
            it.putPositive("billId", billId)
            it.putPositive("bookId", bookId)
        }

    return "pages/book/contract/preview/preview/preview" to params
}


/**
 * Sets of message types used by resolveMessageRoute. A type's branch depends on which set it is in
 * and on the order of the checks.
 */
private val BILL_RECORD_TYPES = setOf(
    MsgType.CreateBill,
    MsgType.AddBillCost,
    MsgType.AddBillSale,
    MsgType.ModifyBill,
    MsgType.ModifyBillCost,
    MsgType.ModifyBillSale,
    MsgType.RestoreBill,
)

private val BILL_NOTICE_TYPES = setOf(
    MsgType.DeleteBill,
)

private val BILL_PRICE_TYPES = setOf(
    MsgType.AdjustPrice,
    MsgType.ReducedPrice,
    MsgType.RisePrice,
    MsgType.CarStatusPerson,
    MsgType.AnnuIns,
    MsgType.ComInsur,
    MsgType.SalePeriod,
)

private val BILL_PRICE_PANEL_TYPES = setOf(
    MsgType.AdjustPrice,
    MsgType.ReducedPrice,
    MsgType.RisePrice,
)

private val DAILY_BILL_RECORD_TYPES = setOf(
    MsgType.CreateDailyBill,
    MsgType.ModifyDailyBill,
    MsgType.RestoreDailyBill,
)

private val DAILY_APPROVAL_TYPES = setOf(
    MsgType.DailyApproval,
    MsgType.RecheckDailyApproval,
    MsgType.RescindDailyApproval,
    MsgType.RefuseDailyApproval,
    MsgType.PassDailyApproval,
    MsgType.PassDailyApprovalCopies,
)

private val DAILY_NOTICE_TYPES = setOf(
    MsgType.DeleteDailyBill,
)

private val APPROVAL_ENTRY_TYPES = setOf(
    MsgType.Approval,
    MsgType.RecheckApproval,
)

private val APPROVAL_CAR_TYPES = setOf(
    MsgType.RescindApproval,
    MsgType.RefuseApproval,
    MsgType.PassApproval,
    MsgType.PassApprovalCopies,
)

private val ASK_OFF_TYPES = setOf(
    MsgType.AskOff,
    MsgType.PassAskOff,
    MsgType.RefuseAskOff,
)

private val CHURU_APPROVAL_TYPES = setOf(
    MsgType.ChuKuAppr,
    MsgType.RuKuAppr,
    MsgType.RecheckChuKuAppr,
    MsgType.RecheckRuKuAppr,
)

private val STORE_CAR_DETAIL_TYPES = setOf(
    MsgType.RestoreCar,
    MsgType.ModifyPrice,
    MsgType.ShopAdjustPrice,
    MsgType.ShopReducedPrice,
    MsgType.ShopRisePrice,
)

private val CONTRACT_TYPES = setOf(
    MsgType.ContractApproval,
    MsgType.ApprovalContract,
    MsgType.RevokeContract,
    MsgType.RefuseContract,
    MsgType.ContractValid,
    MsgType.ContractBreak,
)
