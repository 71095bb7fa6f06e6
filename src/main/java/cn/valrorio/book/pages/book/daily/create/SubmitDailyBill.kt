package cn.valrorio.book.pages.book.daily.create

import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyApprovalInfo
import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyApprovalPerson
import cn.valrorio.book.pages.book.daily.create.components.CostRefundDailyBillDetail
import cn.valrorio.book.pages.book.daily.create.components.asMap
import cn.valrorio.book.pages.book.daily.create.components.toSaleBill
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.getHttpManager

/**
 * Sends the bill of the daily create form: a new bill to daily/add/bill, a changed one to daily/upt/bill (no file names
 * these paths; chosen beside daily/get/bill, which lists the bills). The saved bill comes back as the server holds it.
 * startDate and endDate are the range the list shows, not the bill's, and are not sent with it. The bill's approval (申请报销:
 * its status, flow and level) and lastApproval go with it under the keys its reader (toSaleBill) takes them from.
 */
internal suspend fun submitDailyBill(
    bookId: Long,
    bill: CostRefundDailyBillDetail,
    startDate: String,
    endDate: String,
    create: Boolean,
): DailyActionResult {
    val response = getHttpManager().post<Map<String, Any?>>(
        if (create) "daily/add/bill" else "daily/upt/bill",
        mapOf(
            "userId" to userService.user.userId,
            "bookId" to bookId,
            "billId" to bill.billId,
            "saleStatus" to bill.saleStatus,
            "itemId" to bill.itemId,
            "itemName" to bill.itemName,
            "money" to bill.money.trimEnd('.'),
            "bookkeeper" to bill.bookkeeper,
            "bookkeeperId" to bill.bookkeeperId,
            "date" to bill.date,
            "payType" to bill.payType,
            "payTypeId" to bill.payTypeId,
            "remarks" to bill.remarks,
            "imgList" to bill.imgList,
            "approval" to bill.approval.toRequestMap(),
            "lastApproval" to bill.lastApproval,
        ),
    )
    val msg = response["msg"]?.toString().orEmpty()
    if ((response["code"] as? Number)?.toInt() != 200) return DailyActionResult(msg = msg)
    return DailyActionResult(success = true, msg = msg, bill = response["data"].asMap()?.toSaleBill())
}

/**
 * Deletes a bill of the daily create page through daily/del/bill (chosen beside daily/add/bill and daily/upt/bill).
 * startDate and endDate are the range the list shows and are not sent.
 */
internal suspend fun deleteDailyBill(bookId: Long, billId: Long, startDate: String, endDate: String): DailyActionResult {
    val response = getHttpManager().post<Map<String, Any?>>(
        "daily/del/bill",
        mapOf("userId" to userService.user.userId, "bookId" to bookId, "billId" to billId),
    )
    return DailyActionResult(success = (response["code"] as? Number)?.toInt() == 200, msg = response["msg"]?.toString().orEmpty())
}

private fun CostRefundDailyApprovalInfo.toRequestMap(): Map<String, Any?> = mapOf(
    "status" to status, "flowId" to flowId, "flowName" to flowName, "recheck" to recheck, "recheckStep" to recheckStep,
    "persons" to persons.map { it.toRequestMap() }, "person1" to person1.toRequestMap(), "person2" to person2.toRequestMap(),
    "person3" to person3.toRequestMap(), "reply" to reply, "remarks" to remarks, "createTime" to createTime,
)

private fun CostRefundDailyApprovalPerson.toRequestMap(): Map<String, Any?> = mapOf("name" to name, "userId" to userId, "portrait" to portrait)
