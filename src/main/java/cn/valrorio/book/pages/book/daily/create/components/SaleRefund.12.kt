package cn.valrorio.book.pages.book.daily.create.components

import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.components.ApprTimelinePerson
import cn.valrorio.common.components.ApprTimelineStep
import cn.valrorio.common.utils.Uni
import org.json.JSONArray
import org.json.JSONObject

/**
 * The closed flag only picks the modal text when overviewAuth is false. Otherwise the refunded
 * toast is shown and closed is ignored.
 */
private fun showReadonlyTip(overviewAuth: Boolean, closed: Boolean) {
    if (!overviewAuth) {
        Uni.showModal(
            content = if (closed) "该账单已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。"
            else "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。",
            showCancel = false
        )
        return
    }

    Uni.showToast("该账单已退款！仅可查看无法修改")
}

private fun CostRefundDailyBillDetail.bookkeeperName(): String {
    // Prefers bookkeeperInfo.name, then bookkeeper, then the "请选择" placeholder. Whitespace-only
    // names count as blank.
    return bookkeeperInfo.name.trim().ifBlank { bookkeeper.trim().ifBlank { "请选择" } }
}

private fun CostRefundDailyBillDetail.hasBookkeeperName(): Boolean {
    return bookkeeperInfo.name.isNotBlank() || bookkeeper.isNotBlank()
}

private fun CostRefundDailyBillDetail.balanceText(
    payTypes: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean
): String {
    if (!showBalance || payTypes.isEmpty()) return ""
    // An id of 0 or less counts as no id, so only the name match is tried.
    if (payTypeId > 0L) {
        payTypes.find { it.id == payTypeId }?.let { return "余额 ${it.balance}元" }
    }
    // No account with this id: fall back to matching the account by name
    val targetName = payType.trim().ifBlank { "其他" }
    // A blank payType is matched as "其他", the same default the parser gives.
    return payTypes.find { it.itemName.trim() == targetName }?.let { "余额 ${it.balance}元" } ?: ""
}

private fun CostRefundDailyBillDetail.voucherStatusText(booksetName: String): String {
    // A bill with no id yet shows no voucher status.
    if (billId <= 0L) return ""
    val bookset = voucher.bookset.trim().ifBlank { booksetName }
    // A vid above 0 wins over the first flag.
    val status = if (voucher.vid > 0L) "已发送并已记凭证" else if (voucher.first) "发送到待记凭证" else "已发送到待记凭证"
    val timeText = if (voucher.first) "" else voucher.date
    // The trim drops the trailing space left when timeText is empty for a first send.
    return "$status：$bookset $timeText".trim()
}

private fun showApprovalButton(
    bill: CostRefundDailyBillDetail,
    approvedRecord: CostRefundApprovalRecordItem?
): Boolean {
    // A bill with no amount never shows the button. Otherwise it stays visible until an approved
    // record exists.
    if (bill.money.isBlank()) return false
    return approvedRecord?.status != "同意"
}

/**
 * Only the first record for this bill whose status is "同意" is used. Records for other bills and
 * other statuses are skipped.
 */
private fun currentApprovedRecord(records: List<Map<String, Any?>>, billId: Long): CostRefundApprovalRecordItem? {
    return records.firstNotNullOfOrNull { item ->
        val recordBillId = item["billId"].asLong()
        val status = item["status"].asString()
        if (recordBillId != billId || status != "同意") null else {
            CostRefundApprovalRecordItem(
                billId = recordBillId,
                status = status,
                remarks = item["remarks"].asString(),
                reply = item["reply"].asString(),
                handleTime = item["handleTime"].asString(),
                approver = item["approver"].toSaleRefundPersonRef()
            )
        }
    }
}

private fun Map<String, Any?>.toTimelineFlow(): ApprTimelineFlow {
    return ApprTimelineFlow(
        flowId = get("flowId").asInt(),
        flowName = get("flowName").asString(),
        step = get("step").asInt(),
        steps = get("steps").asMapList().map { it.toTimelineStep() },
        status = get("status").asString()
    )
}

private fun Map<String, Any?>.toTimelineStep(): ApprTimelineStep {
    return ApprTimelineStep(
        name = get("name").asString(),
        status = get("status").asString(),
        person = get("person").toTimelinePerson(),
        date = get("date").asString(),
        remarks = get("remarks").asString(),
        persons = get("persons").asMapList().map { it.toTimelinePerson() }
    )
}

private fun Any?.toTimelinePerson(): ApprTimelinePerson {
    // A non-map value gives an empty person instead of failing the whole timeline.
    val item = asMap() ?: return ApprTimelinePerson()
    return ApprTimelinePerson(
        name = item["name"].asString(),
        portrait = item["portrait"].asString(),
        userId = item["userId"].asString()
    )
}

private fun Any?.toSaleRefundBill(): CostRefundDailyBillDetail {
    // A missing or unreadable bill becomes an empty bill whose saleStatus "收入" matches the default
    // used when the field is absent.
    val value = asMap() ?: return CostRefundDailyBillDetail(saleStatus = "收入")
    return value.toSaleRefundBill()
}

private fun Map<String, Any?>.toSaleRefundBill(): CostRefundDailyBillDetail {
    return CostRefundDailyBillDetail(
        billId = get("billId").asLong(),
        ownerId = get("ownerId").asLong(),
        owner = get("owner").asString(),
        saleStatus = get("saleStatus").asString("收入"),
        itemId = get("itemId").asLong(),
        itemName = get("itemName").asString(get("name").asString()),
        money = get("money").asString(get("moneyStr").asString()),
        bookkeeper = get("bookkeeper").asString(get("bookKeeper").asString()),
        bookkeeperId = get("bookkeeperId").asLong(),
        bookkeeperInfo = get("bookkeeperInfo").toSaleRefundPersonRef(),
        date = get("date").asString(),
        payType = get("payType").asString("其他"),
        payTypeId = get("payTypeId").asLong(get("payType").asLong()),
        remarks = get("remarks").asString(),
        imgList = get("imgList").asStringList(),
        refund = get("refund").asInt(),
        refundId = get("refundId").asLong(),
        approval = get("approval").toSaleRefundApprovalInfo(),
        voucher = get("voucher").toSaleRefundVoucherInfo(),
        lastApproval = get("lastApproval").asString("未申请"),
        closed = get("closed").asBoolean(),
        createDate = get("createDate").asString(get("createTime").asString().take(10)),
        updated = get("updated").toSaleRefundUpdatedInfo()
    )
}

private fun Any?.toSaleRefundPersonRef(): CostRefundDailyPersonRef {
    val value = asMap() ?: return CostRefundDailyPersonRef()
    return CostRefundDailyPersonRef(
        name = value["name"].asString(),
        userId = value["userId"].asLong(),
        portrait = value["portrait"].asString()
    )
}

private fun Any?.toSaleRefundApprovalPerson(): CostRefundDailyApprovalPerson {
    val value = asMap() ?: return CostRefundDailyApprovalPerson()
    return CostRefundDailyApprovalPerson(
        name = value["name"].asString(),
        userId = value["userId"].asLong(),
        portrait = value["portrait"].asString()
    )
}

private fun Any?.toSaleRefundApprovalInfo(): CostRefundDailyApprovalInfo {
    val value = asMap() ?: return CostRefundDailyApprovalInfo()
    return CostRefundDailyApprovalInfo(
        status = value["status"].asString("未申请"),
        flowId = value["flowId"].asLong(),
        flowName = value["flowName"].asString(),
        recheck = value["recheck"].asBoolean(),
        recheckStep = value["recheckStep"].asInt(1),
        persons = value["persons"].asMapList().map { it.toSaleRefundApprovalPerson() },
        person1 = value["person1"].toSaleRefundApprovalPerson(),
        person2 = value["person2"].toSaleRefundApprovalPerson(),
        person3 = value["person3"].toSaleRefundApprovalPerson(),
        reply = value["reply"].asString(),
        remarks = value["remarks"].asString(),
        createTime = value["createTime"].asString()
    )
}

private fun Any?.toSaleRefundVoucherInfo(): CostRefundDailyVoucherInfo {
    val value = asMap() ?: return CostRefundDailyVoucherInfo()
    return CostRefundDailyVoucherInfo(
        send = value["send"].asBoolean(),
        jie = value["jie"].asString(),
        jieName = value["jieName"].asString(),
        dai = value["dai"].asString(),
        daiName = value["daiName"].asString(),
        setting = value["setting"].asString(),
        name = value["name"].asString(),
        money = value["money"].asString(),
        files = value["files"].asAnyList(),
        date = value["date"].asString(),
        bsId = value["bsId"].asLong(),
        vid = value["vid"].asLong(),
        first = value["first"].asBoolean(),
        bookset = value["bookset"].asString()
    )
}

private fun Any?.toSaleRefundUpdatedInfo(): CostRefundUpdatedInfo? {
    val value = asMap() ?: return null
    val name = value["name"].asString()
    val date = value["date"].asString()
    // Null rather than an empty record when neither name nor date is present.
    if (name.isBlank() && date.isBlank()) return null
    return CostRefundUpdatedInfo(name = name, date = date)
}

private fun Map<String, Any?>.toSaleRefundPayType(): CostRefundDailyPayAccountItem {
    return CostRefundDailyPayAccountItem(
        id = get("id").asLong(get("payTypeId").asLong()),
        itemName = get("itemName").asString(get("name").asString()),
        balance = get("balance").asString()
    )
}

/**
 * Accepts a Map, a JSONObject or a JSON string. A string that fails to parse, or any other type,
 * gives null, so every caller falls back to its default object.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> this.toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}


private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // JSONObject.NULL becomes a real null so the asString/asLong defaults apply. Nested
        // objects and arrays are converted too, so callers only ever see Map, List and scalars.
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    // Same element rules as toMapValue, keeping index order. An empty array gives an empty list.
    return List(length()) { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}
