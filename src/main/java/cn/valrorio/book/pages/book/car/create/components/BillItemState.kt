/*
 * Turns one bill record into the text, flags, colours and icons a bill row shows. The record is
 * either a cost or a sale, chosen by comparing `type` with "支出", and nearly every property
 * branches on that test. Each displayed value comes from a fallback chain: the flat constructor
 * fields, then the record's own totals, then its base amount. Dates pass through normalizeDateText
 * and getDateWeek so that timestamps and loosely separated dates share one `yyyy-MM-dd` form with
 * a weekday. All members are computed on each read, so reads have no required order and change no
 * state.
 */
package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.book.R
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.utils.FormatUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * `type` picks cost or sale. `list` holds sibling records that are searched only for refund
 * targets. `checkStatus` switches on the hiding of fully settled items in hideItem.
 */
internal class BillItemState(
    val type: String,
    val cost: CommonCostItem,
    val sale: CommonSaleItem,
    val saleType: BillItemSaleTypeView,
    val salePerson: String,
    val salePersonPortrait: String,
    val saleDate: String,
    val list: List<Any?>,
    val name: String,
    val amount: Any?,
    val date: Any?,
    val personName: String,
    val remarks: String,
    val checkStatus: Boolean
) {
    /**
     * Any value other than "支出", including an empty string, is treated as a sale.
     */
    val isCostType: Boolean
        get() = type == "支出"

    fun formatAmount(value: Any?): String {
        return FormatUtil.formatStatAmount(value.asBillItemDouble(), 2)
    }

    /**
     * Returns "" for empty input. A date whose weekday cannot be computed is returned alone, with
     * no trailing space.
     */
    fun formatDateWithWeek(dateText: String): String {
        if (dateText.isEmpty()) return ""
        val normalized = normalizeDateText(dateText)
        val week = getDateWeek(normalized)
        return if (week.isEmpty()) normalized else "$normalized $week"
    }

    /**
     * For costs, the flat `name` field wins, then `cost.name`, then `cost.costName`. Sales ignore
     * the flat fields.
     */
    val topName: String
        get() {
            if (!isCostType) {
                return sale.name.ifEmpty { sale.saleName }
            }
            if (name.isNotEmpty()) return name
            return cost.name.ifEmpty { cost.costName }
        }

    /**
     * For costs, the fallback order is the flat `amount`, then a non-empty `allMoney` text, then
     * the numeric `costAmount`.
     */
    val topAmountText: String
        get() {
            if (!isCostType) {
                return if (sale.allMoney.value.isNotEmpty()) formatAmount(sale.allMoney.value)
                else formatAmount(sale.saleAmount)
            }
            if (amount.toBillItemText().isNotEmpty()) return formatAmount(amount)
            return if (cost.allMoney.value.isNotEmpty()) formatAmount(cost.allMoney.value)
            else formatAmount(cost.costAmount)
        }

    /**
     * Only the part before the first space is formatted, so any time of day is dropped.
     */
    val topDateText: String
        get() {
            if (!isCostType) {
                return when {
                    sale.receiptDate.isNotEmpty() -> formatDateWithWeek(sale.receiptDate.substringBefore(" "))
                    sale.saleTime.isNotEmpty() -> formatDateWithWeek(sale.saleTime.substringBefore(" "))
                    else -> ""
                }
            }
            return when {
                date.toBillItemText().isNotEmpty() -> formatDateWithWeek(date.toBillItemText().substringBefore(" "))
                cost.payDate.isNotEmpty() -> formatDateWithWeek(cost.payDate.substringBefore(" "))
                cost.costTime.isNotEmpty() -> formatDateWithWeek(cost.costTime.substringBefore(" "))
                else -> ""
            }
        }

    val topPayerName: String
        get() {
            if (!isCostType) {
                return sale.payee.name.ifEmpty { sale.person.name }
            }
            if (personName.isNotEmpty()) return personName
            return cost.payer.name.ifEmpty { cost.person.name }
        }

    val topRemarks: String
        get() {
            return if (!isCostType) sale.remarks else remarks.ifEmpty { cost.remarks }
        }

    /**
     * Only sale records can be in legacy mode: any non-empty flat field turns it on. While it is
     * on, showImageIcon and showPayStatusIcon both return false.
     */
    fun isLegacyMode(): Boolean {
        if (isCostType) return false
        return name.isNotEmpty() || amount.toBillItemText().isNotEmpty() ||
            date.toBillItemText().isNotEmpty() ||
            personName.isNotEmpty() || remarks.isNotEmpty()
    }

    /**
     * Refund records (1.0 or 2.0) and sales get no sign. A cost gets "-" only if its `allMoney`
     * text is present and not zero.
     */
    val symbol: String
        get() {
            if (cost.refund == 1.0 || cost.refund == 2.0) return ""
            if (!isCostType) return ""
            if (cost.allMoney.value.isNotEmpty() && cost.allMoney.value.asBillItemDouble() != 0.0) return "-"
            return ""
        }

    /**
     * `isOffChildItem` always hides the item. With `checkStatus` set, a fully settled record
     * ("已收清" for sales, "已付清" for costs) is also hidden.
     */
    val hideItem: Boolean
        get() {
            if (!isCostType) {
                val base = sale.isOffChildItem
                if (!checkStatus) return base
                return base || sale.saleStatus == "已收清"
            }
            val base = cost.isOffChildItem
            if (!checkStatus) return base
            return base || cost.payStatus == "已付清"
        }

    /**
     * This is non-zero only for records with refund state 2.0 and a positive `refundId`. Example:
     * the first non-null target found in `list` is 500 and currentAmount is 200, so the result is
     * 300. If no entry yields a target, the target is 0.0 and the result becomes negative.
     */
    val remainRefund: Double
        get() {
            return if (!isCostType) {
                val refundId = sale.refundId
                if (sale.refund != 2.0 || refundId <= 0L) 0.0
                else {
                    val target = list.asSequence()
                        .map { it.saleRefAmount(refundId) }
                        .firstOrNull { it != null } ?: 0.0
                    target - currentAmount()
                }
            } else {
                val refundId = cost.refundId
                if (cost.refund != 2.0 || refundId <= 0L) 0.0
                else {
                    val target = list.asSequence()
                        .map { it.costRefAmount(refundId) }
                        .firstOrNull { it != null } ?: 0.0
                    target - currentAmount()
                }
            }
        }

    val approvalStatus: String
        get() {
            // The first approval item that fits is used, in list order. When `lastApproval` is
            // "未申请", only a "待审批" item fits. Otherwise an item fits if it is "待审批" or has the same
            // status as `lastApproval`.
            val approvalBills = if (isCostType) cost.items else sale.items
            if (approvalBills.isEmpty()) return "未申请"
            val lastApproval = if (isCostType) cost.lastApproval else sale.lastApproval
            val status = approvalBills.firstNotNullOfOrNull {
                val item = it.asApprovalInfo() ?: return@firstNotNullOfOrNull null
                val itemStatus = item.status
                if (lastApproval == "未申请") {
                    if (itemStatus == "待审批") itemStatus else null
                } else if (itemStatus in listOf("待审批", lastApproval)) {
                    itemStatus
                } else {
                    null
                }
            }
            return status ?: "未申请"
        }

    /**
     * Uses the same matching rule as approvalStatus, so the recheck flag comes from the same item
     * whose status is shown there.
     */
    val approvalRecheck: Boolean
        get() {
            val approvalBills = if (isCostType) cost.items else sale.items
            if (approvalBills.isEmpty()) return false
            val lastApproval = if (isCostType) cost.lastApproval else sale.lastApproval
            val recheck = approvalBills.firstNotNullOfOrNull {
                val item = it.asApprovalInfo() ?: return@firstNotNullOfOrNull null
                val status = item.status
                if (lastApproval == "未申请") {
                    if (status == "待审批") item.recheck else null
                } else {
                    if (status in listOf("待审批", lastApproval)) item.recheck else null
                }
            }
            return recheck ?: false
        }

    /**
     * Example: a non-full sale with a down payment, no loan and no monthly amount gives the type,
     * "：首付 <amount>元", then " 贷款 无". The monthly part is added only when present.
     */
    val incomeTip: String
        get() {
            if (saleType.type == "全款销售") return "全款销售"
            var text = saleType.type + if (saleType.downPayment.isEmpty()) "：首付 无" else "：首付 ${formatAmount(saleType.downPayment)}元"
            text += if (saleType.money.isEmpty()) " 贷款 无" else " 贷款 ${formatAmount(saleType.money)}元"
            if (saleType.monthlyMoney.isNotEmpty()) {
                text += " 月供 ${formatAmount(saleType.monthlyMoney)}元"
            }
            return text
        }

    val incomeServiceChargeShow: Boolean
        get() {
            // Service charge is shown only when at least one item has a non-empty charge that is
            // not zero.
            return sale.items.any { it.serviceCharge.value.isNotEmpty() && it.serviceCharge.value.asBillItemDouble() != 0.0 }
        }

    val incomeServiceChargeValue: String
        get() {
            return formatAmount(sale.items.sumOf { it.serviceCharge.value.asBillItemDouble() })
        }

    /**
     * True for exactly "销售价", or for "销售价" plus a remainder that parses as a number. "销售价格" is
     * false because the remainder "格" does not parse.
     */
    fun isXsj(): Boolean {
        val name = topName
        if (name == "销售价") return true
        if (!name.contains("销售价")) return false
        return name.replace("销售价", "").toDoubleOrNull() != null
    }

    val salePersonPortraitText: String
        get() {
            if (salePerson.trim().isEmpty()) return ""
            return salePersonPortrait.trim()
        }

    /**
     * Cost rows and sale rows use opposite colours for the amount: color_C40000 with a refund and
     * color_279F45 without it for costs, the reverse for sales.
     */
    val detailItems: List<BillItemDetail>
        get() {
            val refund = currentRefund()
            return if (isCostType) {
                cost.items.map { item ->
                    val remainder = formatAmount(item.money.value)
                    val uncharge = formatAmount(item.remainder.value)
                    BillItemDetail(
                        money = remainder,
                        remainder = uncharge,
                        remainderLabel = if (item.payStatus == "已多付") "多付" else "余款",
                        date = formatDateWithWeek(item.payDate.substringBefore(" ")),
                        personName = item.payer.name,
                        approvalStatus = item.approval.status.ifEmpty { "未申请" },
                        approvalRecheck = item.approval.recheck,
                        moneyColorRes = if (refund > 0) R.color.color_C40000 else R.color.color_279F45,
                    )
                }
            } else {
                sale.items.map { item ->
                    val remainder = formatAmount(item.money.value)
                    val uncharge = formatAmount(item.remainder.value)
                    BillItemDetail(
                        money = remainder,
                        remainder = uncharge,
                        remainderLabel = if (item.saleStatus == "已多收") "多收" else "余款",
                        date = formatDateWithWeek(item.receiptDate.substringBefore(" ")),
                        personName = item.payee.name,
                        approvalStatus = item.approval.status.ifEmpty { "未申请" },
                        approvalRecheck = item.approval.recheck,
                        moneyColorRes = if (refund > 0) R.color.color_279F45 else R.color.color_C40000,
                    )
                }
            }
        }

    fun showImageIcon(): Boolean {
        if (isLegacyMode()) return false
        return if (isCostType) cost.imgList.isNotEmpty() else sale.imgList.isNotEmpty()
    }

    fun showPayStatusIcon(): Boolean {
        if (isLegacyMode()) return false
        return if (isCostType) cost.payStatus != "已付清" else sale.saleStatus != "已收清"
    }

    /**
     * A positive refund state takes precedence over the cost/sale choice. titleColorRes follows
     * the same order.
     */
    fun payStatusIconRes(): Int {
        return when {
            currentRefund() > 0 -> R.drawable.refund_status
            isCostType -> R.drawable.pay_status
            else -> R.drawable.sale_status
        }
    }

    fun titleColorRes(): Int {
        return when {
            currentRefund() > 0 -> R.color.color_606060
            isCostType -> R.color.color_279F45
            else -> R.color.color_C40000
        }
    }

    /**
     * A negative remainder gets color_C40000 for costs and color_279F45 for sales. A zero or
     * positive value gets the other colour.
     */
    fun remainRefundColorRes(value: Double): Int {
        return if (isCostType) {
            if (value < 0) R.color.color_C40000 else R.color.color_279F45
        } else {
            if (value < 0) R.color.color_279F45 else R.color.color_C40000
        }
    }

    fun currentRefund(): Double {
        return if (isCostType) cost.refund else sale.refund
    }

    /**
     * The `allMoney` text wins. If it is empty, the numeric base amount is turned into a string
     * and parsed like the text would be.
     */
    fun currentAmount(): Double {
        return if (isCostType) {
            val raw = cost.allMoney.value.ifEmpty { cost.costAmount.toString() }
            raw.asBillItemDouble()
        } else {
            val raw = sale.allMoney.value.ifEmpty { sale.saleAmount.toString() }
            raw.asBillItemDouble()
        }
    }

    /**
     * Only 10 to 13 digits are accepted. Ten digits are read as seconds and multiplied by 1000.
     * Eleven to thirteen digits are used as milliseconds unchanged.
     */
    private fun parseTimestampDate(dateText: String): Date? {
        val text = dateText.trim()
        if (!text.matches(Regex("^[0-9]{10,13}$"))) return null
        val timestamp = text.toLongOrNull() ?: return null
        val millis = if (text.length == 10) timestamp * 1000L else timestamp
        return Date(millis)
    }

    private fun normalizeDateText(dateText: String): String {
        val trimmed = dateText.trim()
        if (trimmed.isEmpty()) return ""

        val parsedTimestampDate = parseTimestampDate(trimmed)
        if (parsedTimestampDate != null) {
            return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(parsedTimestampDate)
        }

        // Any run of non-digits acts as a separator, so slashes, dots and CJK date characters all
        // split the text the same way.
        val parts = trimmed.split(Regex("[^0-9]+"))
            .filter { it.isNotEmpty() }

        if (parts.size < 3) return trimmed

        val year = parts[0].toIntOrNull() ?: return trimmed
        val month = parts[1].toIntOrNull() ?: return trimmed
        val day = parts[2].toIntOrNull() ?: return trimmed

        // Years below 100, or month and day values out of range, return the trimmed input
        // unchanged rather than a reformatted date.
        if (year < 100 || month !in 1..12 || day !in 1..31) return trimmed

        return String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month, day)
    }

    private fun getDateWeek(dateText: String): String {
        val text = dateText.trim()
        if (text.isEmpty()) return ""
        val weekDays = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
        val parsedTimestampDate = parseTimestampDate(text)
        if (parsedTimestampDate != null) {
            val calendar = Calendar.getInstance()
            calendar.time = parsedTimestampDate
            return weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]
        }
        // When there is no time part, midnight is added so that the split has fixed trailing
        // fields. Missing hour, minute and second fields default to 0.
        val weekText = if (text.contains(" ")) text else "$text 00:00:00"
        val parts = weekText.split(Regex("[^0-9]+"))
            .filter { it.isNotEmpty() }
        if (parts.size < 3) return ""
        val calendar = Calendar.getInstance()
        // Calendar months start at 0, hence the minus one.
        calendar.set(
            parts[0].toIntOrNull() ?: return "",
            (parts[1].toIntOrNull() ?: return "") - 1,
            parts[2].toIntOrNull() ?: return "",
            parts.getOrNull(3)?.toIntOrNull() ?: 0,
            parts.getOrNull(4)?.toIntOrNull() ?: 0,
            parts.getOrNull(5)?.toIntOrNull() ?: 0
        )
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes `weekDays`, which
        // starts with "周日".
        return weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]
    }
}
