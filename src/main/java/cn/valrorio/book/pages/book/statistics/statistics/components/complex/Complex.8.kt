package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsDailyLineItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatStatisticsLineItem
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.models.ApprovalInfo
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.models.PersonFilterRef
import java.time.YearMonth
import org.json.JSONObject

// Top-level helpers for the complex statistics page. They turn raw maps and bills into
// statistics items, filter and selection labels, date text for the picker, and daily
// item and approval data.
private fun Map<String, Any?>.toAmountItem(): StatStatisticsAmountItem {
    return StatStatisticsAmountItem(
        userId = this["userId"].asLong(),
        name = this["name"].asString(),
        value = this["value"].asString()
    )
}

private fun Map<String, Any?>.toLineItem(): StatStatisticsLineItem {
    return StatStatisticsLineItem(
        name = this["name"].asString(),
        value = this["value"].asString(),
        paid = this["paid"].asString(),
        refund = this["refund"].asString(),
        unpaid = this["unpaid"].asString(),
        serviceCharge = this["serviceCharge"].asString()
    )
}

private fun Map<String, Any?>.toDailyLineItem(): StatStatisticsDailyLineItem {
    return StatStatisticsDailyLineItem(
        name = this["name"].asString(),
        money = this["money"].asString(),
        per = this["per"].asString(),
        count = this["count"].asString()
    )
}

private fun Map<String, Any?>.toHecheItem(): StatStatisticsHecheItem {
    return StatStatisticsHecheItem(
        portrait = this["portrait"].asString(),
        nickname = this["nickname"].asString(),
        userId = this["userId"].asLong(),
        count = this["count"].asString(),
        stockPerDay = this["stockPerDay"].asString(),
        allMoney = this["allMoney"].asString(),
        showAllProfit = this["showAllProfit"].asBoolean(),
        allProfitName = this["allProfitName"].asString(),
        allProfit = this["allProfit"].asString(),
        showProfit = this["showProfit"].asBoolean(),
        profitName = this["profitName"].asString(),
        profit = this["profit"].asString()
    )
}

private fun ComplexQueryParams.toFilterPanelParamView(): ComplexFilterPanelParamView {
    return ComplexFilterPanelParamView(
        date = this.complexRangeText(),
        startDate = this.startDate,
        endDate = this.endDate,
        viewCost = this.selectAll
    )
}

private fun ComplexQueryParams.complexRangeText(): String {
    // Only flags that are exactly true are counted; with two of the three set, the text is "统计2项".
    val selectedCount = listOf(
        dateRange.stock.calc,
        dateRange.sold.calc,
        dateRange.daily.calc
    ).count { it == true }
    return "统计${selectedCount}项"
}

private fun resolveComplexDateTextForPicker(sourceDateText: String, isEndDate: Boolean, fallbackDateText: String): String {
    val resolved = normalizeComplexDateTextForPicker(sourceDateText, isEndDate)
    // An empty result from normalizing falls back to the caller's text unchanged.
    return resolved.ifBlank { fallbackDateText }
}

// Accepts "yyyy-MM[-dd]" or "yyyy/MM[/dd]"; a missing day becomes the last day of the month
// for an end date and the first day otherwise.
private fun normalizeComplexDateTextForPicker(sourceDateText: String, isEndDate: Boolean): String {
    val normalized = sourceDateText.trim()
    // Blank text, or text containing "----", yields an empty result so the caller's fallback is
    // used instead.
    if (normalized.isBlank() || normalized.contains("----")) {
        return ""
    }
    // Slashes become dashes so both separators split the same way; parts after the third are
    // ignored.
    val parts = normalized.replace("/", "-").split("-")
    // A year alone, with no month part, cannot be placed in the picker and yields an empty result.
    if (parts.size < 2) {
        return ""
    }
    val year = parts[0].toIntOrNull() ?: return ""
    // Month is clamped rather than rejected, so "2024-13" becomes December; non-numeric text
    // yields an empty result.
    val month = parts[1].toIntOrNull()?.coerceIn(1, 12) ?: return ""
    val maxDay = YearMonth.of(year, month).lengthOfMonth()
    // Day is clamped to the month's real length, so "2024-02-31" becomes "2024-02-29"; a missing
    // day becomes the month's last day for an end date, and day 1 otherwise.
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, maxDay)
        ?: if (isEndDate) maxDay else 1
    // Zero-padded output, for example "2024/3" as an end date gives "2024-03-31".
    return "%04d-%02d-%02d".format(year, month, day)
}

private fun ComplexQueryParams.buildSelectedList(): List<ComplexSelectedTagItem> {
    // Tags appear in the order of these checks, and an empty filter adds no tag.
    val list = mutableListOf<ComplexSelectedTagItem>()
    if (this.getcarPersons.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("收车人", this.getcarPersons.map { it.name }))
    }
    if (this.salePersons.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("销售人", this.salePersons.map { it.name }))
    }
    if (this.payPersons.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("付款人", this.payPersons.map { it.name }))
    }
    if (this.payeePersons.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("收款人", this.payeePersons.map { it.name }))
    }
    if (this.filters.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("筛选", this.filters))
    }
    if (this.getcarChannels.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("收车渠道", this.getcarChannels))
    }
    if (this.carLabels.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("车辆标签", this.carLabels))
    }
    if (this.carports.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("车库位置", this.carports))
    }
    if (this.payAccounts.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("收支账户", this.payAccounts))
    }
    if (this.customerSources.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("客户来源", this.customerSources))
    }
    if (this.churus.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("出入库申请", this.churus))
    }
    if (this.reports.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("检测报告", this.reports))
    }
    if (this.items.isNotEmpty()) {
        // Drop the two-character prefix, keeping the whole text when nothing else is left
        list.add(ComplexSelectedTagItem("收支项目", this.items.map { it.drop(2).ifBlank { it } }))
    }
    if (this.links.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("总览关联账本", this.links.map { it.name }))
    }
    if (this.kaipiaos.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("开票过户", this.kaipiaos))
    }
    if (this.hechePersons.isNotEmpty()) {
        list.add(ComplexSelectedTagItem("合车人", this.hechePersons.map { it.name }))
    }
    if (this.saletype.isNotBlank()) {
        // The sale type comes first, followed by every loan entry.
        list.add(ComplexSelectedTagItem("销售方式", listOf(this.saletype) + this.loan))
    }
    if (this.brandInfo.carBrandId.isNotBlank()) {
        // Trimming keeps a missing series from leaving a trailing space; the tag depends only on
        // the brand id being non-blank.
        list.add(ComplexSelectedTagItem("车辆品牌", listOf("${this.brandInfo.brand} ${this.brandInfo.series}".trim())))
    }
    return list
}

private fun ComplexQueryParams.allCostText(summaryData: StatComplexSummaryData): String {
    // Any "-" in the amount text counts as negative and switches the label to the balance wording.
    return if (summaryData.stock.allCost.contains("-")) {
        "总结余"
    } else {
        "总成本"
    }
}

private fun ComplexQueryParams.noHecheCostText(summaryData: StatComplexSummaryData): String {
    return if (summaryData.stock.allCostHeche.contains("-")) {
        "不含合车人结余"
    } else {
        "不含临时合车人总成本"
    }
}

private fun ComplexQueryParams.perCostText(summaryData: StatComplexSummaryData): String {
    return if (summaryData.stock.stockPerPrice.contains("-")) {
        "平均结余"
    } else {
        "平均库存"
    }
}

private fun ComplexQueryParams.lineNoDataText(): String {
    // Payers are checked before payees, so when both are set the payer text wins.
    return when {
        this.payPersons.isNotEmpty() -> "暂无付款项目"
        this.payeePersons.isNotEmpty() -> "暂无收款项目"
        else -> "暂无详细统计"
    }
}

private fun StatStatisticsAmountItem.resolvePersonAmountName(selectedList: List<PersonFilterRef>): String {
    // An id of 0 keeps the item's own name without a lookup; otherwise the first selected person
    // with the same id supplies the name.
    if (userId == 0L) return name
    return selectedList.firstOrNull { it.userId == userId }?.name ?: name
}

/**
 * The type is part of the key so equal bill ids of different types stay distinct, e.g. "1-42" and
 * "2-42".
 */
private fun Bill.complexSelectKey(): String = "${extra["type"].asLong()}-$billId"

/**
 * Only type 1 is a daily item.
 */
private fun Bill.isDailyItem(): Boolean = extra["type"].asLong() == 1L

private fun Bill.toComplexDailyItemData(): DailyItemData {
    return DailyItemData(
        id = billId.toString(),
        desc = extra["itemName"].asString(),
        money = extra["moneyStr"].asString(),
        moneyStatus = saleStatus,
        bookkeeper = extra["bookkeeper"].asString(),
        date = extra["date"].asString(),
        createDate = extra["createTime"].asString(),
        remarks = extra["remarks"].asString(),
        remindContent = overview,
        refund = extra["refund"].asInt(),
        refundId = extra["refundId"].asInt(),
        approval = extra["approval"].asMap().toApprovalInfo(),
        imgs = extra["imgList"].asStringList(),
        click = click,
        closed = closed
    )
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> buildMap {
            // Keys of any type are turned into strings with toString.
            this@asMap.forEach { (key, value) -> put(key.toString(), value) }
        }

        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

private fun Map<String, Any?>?.toApprovalInfo(): ApprovalInfo {
    if (this == null) return ApprovalInfo()
    return ApprovalInfo(
        status = this["status"].asString(),
        recheck = this["recheck"].asBoolean()
    )
}

/**
 * Every minus sign is removed, not just a leading one: "-1-2" becomes "12".
 */
private fun String.stripMinus(): String = replace("-", "")
