package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import org.json.JSONArray
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Builds the amount keypad; a refund changes only the title prefix and colour. The callback gets
 * the raw text, while the lambda itself evaluates to the sanitized text.
 */
private fun saleAmountKeyboardOptions(
    value: String,
    isRefund: Boolean,
    onInput: (String) -> Unit,
    onVisibleChange: (Boolean) -> Unit
): KeyboardCustomOptions {
    return KeyboardCustomOptions(
        panelType = KeyboardCustomPanelType.NUMX,
        inputType = KeyboardCustomInputType.DIGIT,
        value = value,
        maxLength = 11,
        title = "${if (isRefund) "退款" else ""}总金额",
        titleColor = Color(if (isRefund) 0xFF606060 else 0xFFC40000),
        unit = "元",
        showDot = true,
        autoHideOnConfirm = false,
        decimalLength = 2,
        onInput = { raw ->
            onInput(raw)
            sanitizeMoney(raw, 11)
        },
        onVisibleChange = onVisibleChange
    )
}

/**
 * Same keypad as the sale amount, but with a fixed title and colour and no refund variant.
 */
private fun saleVoucherAmountKeyboardOptions(
    value: String,
    onInput: (String) -> Unit,
    onVisibleChange: (Boolean) -> Unit
): KeyboardCustomOptions {
    return KeyboardCustomOptions(
        panelType = KeyboardCustomPanelType.NUMX,
        inputType = KeyboardCustomInputType.DIGIT,
        value = value,
        maxLength = 11,
        title = "凭证金额",
        titleColor = Color(0xFFC40000),
        unit = "元",
        showDot = true,
        autoHideOnConfirm = false,
        decimalLength = 2,
        onInput = { raw ->
            onInput(raw)
            sanitizeMoney(raw, 11)
        },
        onVisibleChange = onVisibleChange
    )
}

// Dashed outline with rounded left corners; the right edge is drawn straight.
private fun Modifier.dailyDashedApprovalBorder(): Modifier {
    return drawBehind {
        val strokeWidth = Dp(1f).toPx()
        // A stroke is centred on its path, so pulling the path in by half the width keeps the
        // whole line inside the bounds. For example, 1dp at density 3 gives a 3px stroke and a
        // 1.5px inset.
        val inset = strokeWidth / 2f
        val corner = Dp(4f).toPx()
        val path = Path().apply {
            // The path starts at the top-right so the straight right edge closes it.
            moveTo(size.width - inset, inset)
            lineTo(corner + inset, inset)
            quadraticTo(inset, inset, inset, corner + inset)
            lineTo(inset, size.height - corner - inset)
            quadraticTo(inset, size.height - inset, corner + inset, size.height - inset)
            lineTo(size.width - inset, size.height - inset)
            lineTo(size.width - inset, inset)
            close()
        }
        drawPath(
            path = path,
            color = Color(0xFFC40000),
            style = Stroke(
                width = strokeWidth,
                pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(Dp(7f).toPx(), Dp(5f).toPx())
                )
            )
        )
    }
}

/**
 * Only text after the first dot is counted: "12.345" and "1.2.3" give true, "12.34" gives false,
 * and text without a dot gives false.
 */
private fun String.hasTooManyDecimals(): Boolean {
    val text = trim()
    val dotIndex = text.indexOf('.')
    if (dotIndex < 0) return false
    return text.substring(dotIndex + 1).length > 2
}

/**
 * Grouping commas are stripped first, and unparsable text formats as "0". For example,
 * "1234567.891" gives "1,234,567.89" and "5.10" gives "5.1". DecimalFormat rounds half-even, so
 * 0.125 gives "0.12".
 */
private fun formatAmount(value: String): String {
    val number = value.replace(",", "").toDoubleOrNull() ?: 0.0
    // Fixed US symbols keep '.' as the decimal point and ',' for grouping on any device locale.
    val symbols = DecimalFormatSymbols(Locale.US)
    return DecimalFormat("#,##0.##", symbols).format(number)
}

/**
 * Uses the device time zone. Locale.US keeps the digits ASCII.
 */
private fun nowDate(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)

/**
 * Returns "" for anything that isn't three numeric parts. Day is only range-checked to 1..31 and
 * year is not checked, so the output is only zero-padded, not calendar-validated.
 */
private fun normalizeDateText(raw: String): String {
    // Slashes become dashes, and anything after the first space, such as a time, is dropped.
    val text = raw.trim().replace("/", "-").substringBefore(" ")
    val parts = text.split("-")
    if (parts.size != 3) return ""
    val year = parts[0].toIntOrNull() ?: return ""
    val month = parts[1].toIntOrNull() ?: return ""
    val day = parts[2].toIntOrNull() ?: return ""
    if (month !in 1..12 || day !in 1..31) return ""
    return String.format(Locale.US, "%04d-%02d-%02d", year, month, day)
}

/**
 * These keys must match those read back in toSaleBook.
 */
private fun SaleDailyCreateBook.toRouteMap(): Map<String, Any?> =
    mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "bookDetails" to bookDetails
    )

/**
 * These keys match those read in toSalePersonRef.
 */
private fun CostRefundDailyPersonRef.toRouteMap(): Map<String, Any?> =
    mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait
    )

/**
 * These keys match those read in toSalePayType.
 */
private fun CostRefundDailyPayAccountItem.toRouteMap(): Map<String, Any?> =
    mapOf(
        "id" to id,
        "itemName" to itemName,
        "balance" to balance
    )

private fun Any?.toSaleBook(): SaleDailyCreateBook {
    if (this is SaleDailyCreateBook) return this
    // Anything that is neither a book nor a map yields a default book.
    val data = this.asMap() ?: return SaleDailyCreateBook()
    return SaleDailyCreateBook(
        bookId = data["bookId"].asLong(),
        bookRole = data["bookRole"].asString(),
        managerRole = data["managerRole"].asBoolean(),
        bookDetails = data["bookDetails"].asBoolean(true)
    )
}

fun Any?.toSaleBooksetOrNull(): SaleDailyLinkedBookset? {
    if (this is SaleDailyLinkedBookset) return this
    val data = this.asMap() ?: return null
    val id = data["bsId"].asLong()
    // A non-positive id means no bookset is linked.
    if (id <= 0L) return null
    return SaleDailyLinkedBookset(
        id = id,
        name = data["booksetName"].asString(data["name"].asString())
    )
}

// A bill without id, item name and amount counts as absent.
private fun Any?.toSaleBillOrNull(): CostRefundDailyBillDetail? {
    if (this == null) return null
    val bill = toSaleBill()
    return bill.takeIf {
        it.billId > 0L || it.itemName.isNotBlank() || it.money.isNotBlank()
    }
}

private fun Any?.toSaleBill(): CostRefundDailyBillDetail {
    // An already typed bill is returned as is, without ensureSaleDefaults. A non-map input gets
    // only saleStatus set.
    if (this is CostRefundDailyBillDetail) return this
    val data = this.asMap() ?: return CostRefundDailyBillDetail(saleStatus = "收入")
    // Several fields accept an alternate key: money or moneyStr, bookkeeper or bookKeeper. A
    // missing createDate takes the first 10 characters of createTime.
    return ensureSaleDefaults(
        CostRefundDailyBillDetail(
        billId = data["billId"].asLong(),
        ownerId = data["ownerId"].asLong(),
        owner = data["owner"].asString(),
        saleStatus = data["saleStatus"].asString("收入"),
        itemId = data["itemId"].asLong(),
        itemName = data["itemName"].asString(data["name"].asString()),
        money = sanitizeMoney(data["money"].asString(data["moneyStr"].asString()), 11),
        bookkeeper = data["bookkeeper"].asString(data["bookKeeper"].asString()),
        bookkeeperId = data["bookkeeperId"].asLong(),
        bookkeeperInfo = data["bookkeeperInfo"].toSalePersonRef(),
        date = data["date"].asString(),
        payType = data["payType"].asString("其他"),
        payTypeId = data["payTypeId"].asLong(data["payType"].asLong()),
        remarks = data["remarks"].asString(),
        imgList = data["imgList"].asStringList(),
        refund = data["refund"].asInt(),
        refundId = data["refundId"].asLong(),
        approval = data["approval"].toSaleApprovalInfo(),
        voucher = data["voucher"].toSaleVoucherInfo(),
        lastApproval = data["lastApproval"].asString("未申请"),
        closed = data["closed"].asBoolean(),
        createDate = data["createDate"].asString(data["createTime"].asString().take(10)),
        updated = data["updated"].toSaleUpdatedInfo()
    )
    )
}

private fun Any?.toSalePersonRef(): CostRefundDailyPersonRef {
    val data = this.asMap() ?: return CostRefundDailyPersonRef()
    return CostRefundDailyPersonRef(
        name = data["name"].asString(),
        userId = data["userId"].asLong(),
        portrait = data["portrait"].asString(data["portraitUrl"].asString())
    )
}

/**
 * Reads only "portrait", unlike toSalePersonRef, which also accepts "portraitUrl".
 */
private fun Any?.toSaleApprovalPerson(): CostRefundDailyApprovalPerson {
    val data = this.asMap() ?: return CostRefundDailyApprovalPerson()
    return CostRefundDailyApprovalPerson(
        name = data["name"].asString(),
        userId = data["userId"].asLong(),
        portraitUrl = data["portrait"].asString()
    )
}

private fun Any?.toSaleApprovalInfo(): CostRefundDailyApprovalInfo {
    val data = this.asMap() ?: return CostRefundDailyApprovalInfo()
    return CostRefundDailyApprovalInfo(
        status = data["status"].asString("未申请"),
        flowId = data["flowId"].asLong(),
        flowName = data["flowName"].asString(),
        recheck = data["recheck"].asBoolean(),
        recheckStep = data["recheckStep"].asInt(1),
        persons = data["persons"].asMapList().map { it.toSaleApprovalPerson() },
        person1 = data["person1"].toSaleApprovalPerson(),
        person2 = data["person2"].toSaleApprovalPerson(),
        person3 = data["person3"].toSaleApprovalPerson(),
        reply = data["reply"].asString(),
        remarks = data["remarks"].asString(),
        createTime = data["createTime"].asString()
    )
}

private fun Any?.toSaleVoucherInfo(): CostRefundDailyVoucherInfo {
    val data = this.asMap() ?: return CostRefundDailyVoucherInfo()
    return CostRefundDailyVoucherInfo(
        send = data["send"].asBoolean(),
        jie = data["jie"].asString(),
        jieName = data["jieName"].asString(),
        dai = data["dai"].asString(),
        daiName = data["daiName"].asString(),
        setting = data["setting"].asString(),
        name = data["name"].asString(),
        money = data["money"].asString(),
        files = data["files"].asAnyList(),
        date = data["date"].asString(),
        bsId = data["bsId"].asLong(),
        vid = data["vid"].asLong(),
        first = data["first"].asBoolean(),
        bookset = data["bookset"].asString()
    )
}

private fun Any?.toSaleUpdatedInfo(): CostRefundUpdatedInfo? {
    val data = this.asMap() ?: return null
    val name = data["name"].asString()
    val date = data["date"].asString()
    // When both name and date are blank, it counts as no update record.
    if (name.isBlank() && date.isBlank()) return null
    return CostRefundUpdatedInfo(name = name, date = date)
}

/**
 * Typed items are kept, and elements that are not maps are dropped.
 */
private fun Any?.toSalePayTypes(): List<CostRefundDailyPayAccountItem> =
    when (this) {
        is List<*> -> mapNotNull { item ->
            item as? CostRefundDailyPayAccountItem ?: item.asMap()?.toSalePayType()
        }
        is JSONArray -> buildList {
            // JSONArray is not a List, so it needs its own index loop.
            for (index in 0 until length()) {
                opt(index).asMap()?.toSalePayType()?.let(::add)
            }
        }
        else -> asMapList().map { it.toSalePayType() }
    }

private fun Map<String, Any?>.toSalePayType(): CostRefundDailyPayAccountItem =
    CostRefundDailyPayAccountItem(
    id = this["id"].asLong(this["payTypeId"].asLong()),
    itemName = this["itemName"].asString(this["name"].asString()),
    balance = this["balance"].asString()
)

private fun Any?.toSaleBindItems(): List<SaleDailySubjectBindItem> =
    when (this) {
        is List<*> -> mapNotNull { item ->
            item as? SaleDailySubjectBindItem ?: item.asMap()?.toSaleBindItem()
        }
        else -> asMapList().map { it.toSaleBindItem() }
    }
