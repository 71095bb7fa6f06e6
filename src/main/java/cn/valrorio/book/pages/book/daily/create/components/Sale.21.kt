package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.components.ApprTimelinePerson
import cn.valrorio.common.components.ApprTimelineStep
import cn.valrorio.common.services.getDisplayService

@Composable
private fun SaleFooterInfo(isCreate: Boolean, bill: CostRefundDailyBillDetail) {
    val fontSizePx = getDisplayService().getFontSize(13f)
    val grayColor = colorResource(cn.valrorio.book.R.color.color_A9A9A9)
    val separatorColor = colorResource(cn.valrorio.book.R.color.color_DCDCDC)
    val textStyle = TextStyle(fontSize = fontSizePx.sp, lineHeight = fontSizePx.sp, platformStyle = PlatformTextStyle(includeFontPadding = false))
    // No footer lines are shown while creating. Blank dates also hide their line.
    if (!isCreate && bill.createDate.isNotBlank()) {
        Text(
            text = buildAnnotatedString {
                append("创建日期")
                withStyle(SpanStyle(color = separatorColor)) { append("｜") }
                append("${bill.owner} ${bill.createDate}")
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, end = 15.dp),
            color = grayColor,
            textAlign = TextAlign.End,
            style = textStyle
        )
    }
    val updated = bill.updated
    // The last-modified line is skipped when its name and date both equal the creation line, so
    // the same person and time are never shown twice.
    if (!isCreate && updated != null && updated.date.isNotBlank() && (updated.name != bill.owner || updated.date != bill.createDate)) {
        Text(
            text = buildAnnotatedString {
                append("最后修改")
                withStyle(SpanStyle(color = separatorColor)) { append("｜") }
                append("${updated.name} ${updated.date}")
            },
            modifier = Modifier.fillMaxWidth().padding(top = 5.dp, end = 15.dp),
            color = grayColor,
            textAlign = TextAlign.End,
            style = textStyle
        )
    }
}

private fun CostRefundDailyBillDetail.ensureSaleDefaults(): CostRefundDailyBillDetail {
    // Fills blank fields with defaults and caps money at 11 characters. Non-blank values are kept.
    return copy(
        saleStatus = saleStatus.ifBlank { "收入" },
        money = money.sanitizeMoney(11),
        payType = payType.ifBlank { "其他" },
        date = date.ifBlank { nowDate() },
        approval = approval.copy(status = approval.status.ifBlank { "未申请" }),
        voucher = voucher.copy(files = voucher.files)
    )
}

private fun CostRefundDailyBillDetail.isRefund(): Boolean = refund > 0

private fun CostRefundDailyBillDetail.fieldColorRes(): Int {
    return if (isRefund()) cn.valrorio.book.R.color.color_606060 else cn.valrorio.book.R.color.color_C40000
}

private fun CostRefundDailyBillDetail.bookkeeperName(): String {
    return bookkeeperInfo.name.trim().ifBlank { bookkeeper.trim().ifBlank { "请选择" } }
}

private fun CostRefundDailyBillDetail.hasBookkeeperName(): Boolean {
    return bookkeeperInfo.name.isNotBlank() || bookkeeper.isNotBlank()
}

private fun CostRefundDailyBillDetail.balanceText(payTypes: List<CostRefundDailyPayAccountItem>, showBalance: Boolean): String {
    if (!showBalance) return ""
    if (payTypes.isEmpty()) return "余额 0元"
    // A positive payTypeId is matched first. Ids of 0 or less count as unset and fall back to
    // matching by trimmed name.
    val matchedById = payTypeId.takeIf { it > 0L }?.let { id -> payTypes.firstOrNull { it.id == id } }
    if (matchedById != null) return "余额 ${formatAmount(matchedById.balance)}元"
    // A blank name falls back to "其他", the same default that ensureSaleDefaults fills in, so
    // unsaved bills still find that account.
    val payTypeName = payType.trim().ifBlank { "其他" }
    val matchedByName = payTypes.firstOrNull { it.itemName.trim() == payTypeName }
    return if (matchedByName != null) "余额 ${formatAmount(matchedByName.balance)}元" else "余额 0元"
}

private fun CostRefundDailyBillDetail.voucherStatusText(defaultVoucherBookName: String): String {
    val bookName = voucher.bookset.trim().ifBlank { defaultVoucherBookName }
    val status = when {
        // vid is checked before first, so a bill that already has a voucher number shows as
        // recorded even while first is set.
        voucher.vid > 0L -> "已发送并已记凭证"
        voucher.first -> "发送到待记凭证"
        else -> "已发送到待记凭证"
    }
    // The date is omitted while first is set. A blank date also drops the trailing space.
    val date = if (voucher.first) "" else voucher.date
    return if (date.isBlank()) "$status：$bookName" else "$status：$bookName $date"
}

private fun CostRefundDailyBillDetail.matchBindSubject(bindItems: List<SaleDailySubjectBindItem>): CostRefundDailyBillDetail {
    val itemKey = normalizeItemName(itemName)
    // Only the first bind whose item equals the normalized item name is used. With no match, the
    // bill is returned unchanged.
    val item = bindItems.firstOrNull { it.item == itemKey } ?: return this
    return copy(voucher = voucher.copy(bsId = item.bsId, jie = item.jie, jieName = item.jieName, dai = item.dai, daiName = item.daiName))
}

/** 任一审批记录的步骤中存在“同意”状态时返回 true。 */
private fun List<Map<String, Any?>>.hasApprovedStep(): Boolean {
    // Returns on the first "同意" step in any record. Only an empty list or a list with no such step
    // gives false.
    forEach { rec ->
        rec["steps"].asMapList().forEach { step ->
            if (step["status"].asString() == "同意") return true
        }
    }
    return false
}

/** 返回指定单据中状态为“同意”的审批记录，没有则返回 null。 */
private fun List<Map<String, Any?>>.currentApprovedRecord(billId: Long): CostRefundApprovalRecordItem? {
    forEach { rec ->
        val rid = rec["billId"].asLong()
        val rst = rec["status"].asString()
        if (rid == billId && rst == "同意") {
            return CostRefundApprovalRecordItem(
                billId = rid,
                status = rst,
                remarks = rec["remarks"].asString(),
                reply = rec["reply"].asString(),
                handleTime = rec["handleTime"].asString(),
                approver = rec["approver"].toSalePersonRef()
            )
        }
    }
    return null
}

private fun Map<String, Any?>.toTimelineFlow(): ApprTimelineFlow = ApprTimelineFlow(
    flowId = this["flowId"].asInt(),
    flowName = this["flowName"].asString(),
    step = this["step"].asInt(),
    steps = this["steps"].asMapList().map { it.toTimelineStep() },
    status = this["status"].asString(),
    isSale = this["isSale"].asBoolean(),
    isCharges = this["isCharges"].asBoolean(),
    num = this["num"].asInt(),
    money = this["money"].asString()
)

private fun Map<String, Any?>.toTimelineStep(): ApprTimelineStep = ApprTimelineStep(
    name = this["name"].asString(),
    status = this["status"].asString(),
    person = this["person"].toTimelinePerson(),
    date = this["date"].asString(),
    remarks = this["remarks"].asString(),
    persons = this["persons"].asMapList().map { it.toTimelinePerson() }
)

private fun Any?.toTimelinePerson(): ApprTimelinePerson {
    // A value that is not a map yields a default person instead of failing.
    val m = asMap() ?: return ApprTimelinePerson()
    return ApprTimelinePerson(
        name = m["name"].asString(),
        portrait = m["portrait"].asString(),
        userId = m["userId"].asString()
    )
}

private fun resolveVoucherSubject(currentCode: String, currentName: String, bindCode: String, bindName: String, subjectList: List<SaleDailySubjectItem>): SaleDailySubjectItem {
    // The current subject wins only while its code is still in subjectList. Otherwise the bound
    // one is tried, and if neither is there an empty item is returned.
    if (currentCode.isNotBlank() && subjectList.any { it.code == currentCode }) return SaleDailySubjectItem(currentCode, currentName)
    if (bindCode.isNotBlank() && subjectList.any { it.code == bindCode }) return SaleDailySubjectItem(bindCode, bindName)
    return SaleDailySubjectItem()
}

/** 只保留数字和第一个小数点，小数最多两位，再截取到 limit 个字符。 */
private fun String.sanitizeMoney(limit: Int = 10): String {
    // Example: "a1.2.345" filters to "1.2.345", then drops later dots to give "1.2345", then keeps
    // two decimals to give "1.23".
    val filtered = filter { it.isDigit() || it == '.' }
    val dot = filtered.indexOf('.')
    val normalized = when {
        dot < 0 -> filtered
        else -> filtered.take(dot + 1) + filtered.drop(dot + 1).replace(".", "")
    }
    // The decimal cut is applied before the limit, so with limit 11, "123.456" becomes "123.45",
    // but a long integer part can push the decimals past the limit and lose them.
    val maxLen = if ('.' in normalized) {
        val dotIndex = normalized.indexOf('.')
        dotIndex + 1 + 2
    } else {
        normalized.length
    }
    return normalized.take(maxLen).take(limit)
}
