package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.StatisticsAmountItem
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import java.time.YearMonth

private val soldDateTypeOptions = listOf("销售日期", "收车日期", "上牌日期")

private val SoldEmptyIconTopPadding = 55.dp
private val SoldEmptyIconBottomPadding = 60.dp
private val SoldEmptyIconWidth = 150.dp
private val SoldEmptyIconHeight = 75.dp

private val SoldLeftPanelExpandedHeight = 520.dp
private val SoldEmptyMinHeight = 230.dp
private val SoldPanelContentHeight = 280.dp

@Composable
private fun SoldEmptyState(
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = R.drawable.no_bill_date3),
            contentDescription = null,
            modifier = Modifier
                .padding(top = SoldEmptyIconTopPadding, bottom = SoldEmptyIconBottomPadding)
                .size(width = SoldEmptyIconWidth, height = SoldEmptyIconHeight),
            contentScale = ContentScale.Fit,
        )
    }
}

private fun toFilterPanelParamView(params: SoldStatQueryParams): SoldFilterPanelParamView {
    // The arguments are positional, so their order must match the constructor.
    return SoldFilterPanelParamView(
        params.dateType,
        toYearMonthPlaceholder(params.startInuseDate),
        toYearMonthPlaceholder(params.endInuseDate),
        toDatePlaceholder(params.startDate),
        toDatePlaceholder(params.endDate),
        params.selectAll,
        params.startPrice,
        params.endPrice,
    )
}

private fun resolvePickerDateType(params: SoldStatQueryParams): String {
    // An unrecognised date type falls back to the first option, sale date.
    return if (params.dateType in soldDateTypeOptions) params.dateType else "销售日期"
}

private fun currentPriceTypeText(params: SoldStatQueryParams, priceTarget: SoldPriceTarget): String {
    return when (params.priceType) {
        0 -> "车辆成本"
        1 -> "车辆利润"
        2 -> "销售价"
        else -> priceTarget.name.ifBlank { "成员${params.priceType}" }
    }
}

private fun keyboardTipPrefix(params: SoldStatQueryParams): String {
    return when (params.priceType) {
        0 -> "成本"
        2 -> "销售价"
        else -> "利润"
    }
}

/**
 * Tags appear in the order of these checks, and empty categories are left out.
 */
private fun buildSelectedList(param: SoldStatQueryParams): List<SoldSelectedTagItem> {
    val result = mutableListOf<SoldSelectedTagItem>()
    if (param.getcarPersons.isNotEmpty()) result.add(SoldSelectedTagItem("收车人", param.getcarPersons.map { it.name }))
    if (param.salePersons.isNotEmpty()) result.add(SoldSelectedTagItem("销售人", param.salePersons.map { it.name }))
    if (param.payPersons.isNotEmpty()) result.add(SoldSelectedTagItem("付款人", param.payPersons.map { it.name }))
    if (param.payeePersons.isNotEmpty()) result.add(SoldSelectedTagItem("收款人", param.payeePersons.map { it.name }))
    if (param.filters.isNotEmpty()) result.add(SoldSelectedTagItem("筛选", param.filters))
    if (param.getcarChannels.isNotEmpty()) result.add(SoldSelectedTagItem("收车渠道", param.getcarChannels))
    if (param.carLabels.isNotEmpty()) result.add(SoldSelectedTagItem("车辆标签", param.carLabels))
    if (param.carports.isNotEmpty()) result.add(SoldSelectedTagItem("车库位置", param.carports))
    if (param.payAccounts.isNotEmpty()) result.add(SoldSelectedTagItem("收支账户", param.payAccounts))
    if (param.customerSources.isNotEmpty()) result.add(SoldSelectedTagItem("客户来源", param.customerSources))
    if (param.churus.isNotEmpty()) result.add(SoldSelectedTagItem("出入库申请", param.churus))
    if (param.reports.isNotEmpty()) result.add(SoldSelectedTagItem("检测报告", param.reports))
    if (param.profits.isNotEmpty()) result.add(SoldSelectedTagItem("利润分配", param.profits))
    // Item labels carry a two-character prefix; keep the full text if nothing remains after dropping it
    if (param.items.isNotEmpty()) result.add(SoldSelectedTagItem("收支项目", param.items.map { it.drop(2).ifBlank { it } }))
    if (param.links.isNotEmpty()) result.add(SoldSelectedTagItem("总览关联账本", param.links.map { it.name }))
    if (param.kaipiaos.isNotEmpty()) result.add(SoldSelectedTagItem("开票过户", param.kaipiaos))
    if (param.hechePersons.isNotEmpty()) result.add(SoldSelectedTagItem("合车人", param.hechePersons.map { it.name }))
    // The loan entries follow the sale type in the same tag.
    if (param.saletype.isNotBlank()) result.add(SoldSelectedTagItem("销售方式", listOf(param.saletype) + param.loan))
    if (param.brandInfo.carBrandId.isNotBlank()) {
        // Trimming drops the trailing space when series is blank.
        result.add(SoldSelectedTagItem("车辆品牌", listOf((param.brandInfo.brand + " " + param.brandInfo.series).trim())))
    }
    return result
}

private fun leftContentHeight(data: SoldComponentsStatStatisticsSummaryData, expanded: Boolean): Dp {
    if (expanded) {
        return SoldLeftPanelExpandedHeight
    }
    if (data.heches.isEmpty()) {
        return SoldEmptyMinHeight
    }
    return SoldPanelContentHeight
}

private fun rightContentHeight(data: SoldComponentsStatStatisticsSummaryData, expanded: Boolean): Dp {
    // When expanded, both panels use the same height.
    if (expanded) {
        return SoldLeftPanelExpandedHeight
    }
    if (data.heches.isEmpty()) {
        return SoldEmptyMinHeight
    }
    // The right panel also shrinks when both detail lists are empty, even if heches has entries.
    if (data.list.isEmpty() && data.list2.isEmpty()) {
        return SoldEmptyMinHeight
    }
    return SoldPanelContentHeight
}

private fun rightNoDataText(params: SoldStatQueryParams): String {
    val hasPay = params.payPersons.isNotEmpty()
    val hasPayee = params.payeePersons.isNotEmpty()
    // When both payer and payee filters are set, the payer message takes priority.
    return when {
        hasPay -> "暂无付款项目"
        hasPayee -> "暂无收款项目"
        else -> "暂无详细统计"
    }
}

private fun resolvePersonAmountName(item: StatisticsAmountItem, selectedList: List<PersonFilterRef>): String {
    // A zero userId keeps the item's own name. Otherwise the name from the matching selected
    // filter wins, with the item's name as fallback.
    if (item.userId == 0L) {
        return item.name
    }
    return selectedList.firstOrNull { it.userId == item.userId }?.name ?: item.name
}

// Picks the car type that occurs most often among the bills, defaulting to private cars
private fun resolveCarType(bills: List<Bill>): String {
    var privateCount = 0
    var truckCount = 0
    var motoCount = 0
    bills.forEach {
        when (it.carType) {
            "卡车货车" -> truckCount++
            "摩托车" -> motoCount++
            else -> privateCount++
        }
    }
    // Ties go to private cars first, then trucks over motorcycles: 2 trucks, 2 motorcycles and 1
    // private car give "卡车货车". An empty list gives "私家车".
    return when {
        truckCount > privateCount && truckCount >= motoCount -> "卡车货车"
        motoCount > privateCount && motoCount > truckCount -> "摩托车"
        else -> "私家车"
    }
}

private fun resolveDateTextForPicker(sourceDateText: String, isEndDate: Boolean, fallbackDateText: String): String {
    // Falls back to the given text only when the source can't be parsed.
    val actual = normalizeDateTextForPicker(sourceDateText, isEndDate)
    if (actual.isNotBlank()) {
        return actual
    }
    return fallbackDateText
}

// Normalizes "yyyy/MM[/dd]" or "yyyy-MM[-dd]" to "yyyy-MM-dd"; a missing day becomes the first day,
// or the last day of the month for an end date. Returns "" when the text can't be parsed.
private fun normalizeDateTextForPicker(sourceDateText: String, isEndDate: Boolean): String {
    val source = sourceDateText.trim()
    // Text containing "----" is an unset placeholder such as "----/--/--" from toDatePlaceholder,
    // and is treated as no date.
    if (source.isBlank() || source.contains("----")) {
        return ""
    }
    // Both separators are accepted, and a third part that is not a number falls back to the
    // default day.
    val parts = source.replace("/", "-").split("-")
    if (parts.size < 2) {
        return ""
    }
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    val rawMonth = parts.getOrNull(1)?.toIntOrNull() ?: return ""
    val month = rawMonth.coerceIn(1, 12)
    val lastDay = YearMonth.of(year, month).lengthOfMonth()
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, lastDay)
        ?: if (isEndDate) lastDay else 1
    return "%04d-%02d-%02d".format(year, month, day)
}

private fun toDatePlaceholder(value: String): String {
    // Blank input becomes the dashed placeholder; otherwise dashes become slashes, so "2024-03-05"
    // shows as "2024/03/05".
    return value.trim().ifBlank { null }?.replace("-", "/") ?: "----/--/--"
}

private fun toYearMonthPlaceholder(value: String): String {
    return value.trim().ifBlank { null }?.replace("-", "/") ?: "----/--"
}
