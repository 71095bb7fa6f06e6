/*
 * Draws a two-column statistics card in Jetpack Compose. The card has a clickable header strip, a
 * left column of totals, a dashed vertical divider, a right column of per-item detail lines, and a
 * footer that toggles between expanded and collapsed. The caller passes StatComplexSummaryData, a
 * ComplexDateRange, the showMore flag and callbacks, so the caller owns the expand state; the card
 * only reports clicks through onShowTip and onToggleShowMore. The calc and show flags on the date
 * range decide which vehicle and daily sections are composed. Amount strings are parsed to numbers
 * only to pick red, green or black text.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.ui.graphics.Color
import kotlin.text.Regex
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.services.ComplexDateRange
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.services.displayService
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Matches any character other than an ASCII digit, a dot or a minus sign, so currency suffixes
 * such as 元, unit text and spaces are stripped before parsing.
 */
private val statisticsAmountNonNumericRegex = Regex("[^0-9.-]")

/**
 * 解析统计页面中的金额字符串。
 *
 * 无法解析时返回 0。
 */
private fun String.parseStatisticsAmount(): Double {
    return replace(",", "")
        .replace(statisticsAmountNonNumericRegex, "")
        .toDoubleOrNull()
        ?: 0.0
}

/**
 * 盈利使用红色、亏损使用绿色、持平使用黑色的统计配色。
 */
private fun profitValueColor(
    value: String,
    redColor: Color,
    greenColor: Color,
    blackColor: Color
): Color {
    // A value that cannot be parsed becomes 0.0 and so falls through to the neutral colour. For
    // example, "+50元" parses to 50.0 and is red, "-12元" is green, and "--" strips to "--", parses
    // to null and is black.
    val amount = value.parseStatisticsAmount()
    return when {
        amount > 0 -> redColor
        amount < 0 -> greenColor
        else -> blackColor
    }
}

/**
 * 仅正数使用 positiveColor、其余使用黑色的统计配色。
 */
private fun positiveValueColor(
    value: String,
    positiveColor: Color,
    blackColor: Color
): Color {
    // Only a strictly positive amount gets the highlight. "0元", negative amounts and text that
    // cannot be parsed all get blackColor; "0.01元" parses to 0.01 and is highlighted.
    return if (value.parseStatisticsAmount() > 0) positiveColor else blackColor
}

// Summary card: a header, a two-column body and a footer.
@Composable
fun ComplexStatisticsStatCard(
    summaryData: StatComplexSummaryData = StatComplexSummaryData(),
    dateRange: ComplexDateRange = ComplexDateRange(),
    showMore: Boolean = false,
    isStaffRole: Boolean = false,
    payPersonsCount: Int = 0,
    payeePersonsCount: Int = 0,
    allCostText: String = "总成本",
    allCostValue: String = "0元",
    allCostColor: Color? = null,
    noHecheCostText: String = "不含临时合车人总成本",
    noHecheCostValue: String = "0元",
    perCostText: String = "平均库存",
    perCostValue: String = "0元/辆",
    lineNoDataText: String = "暂无详细统计",
    leftHeight: Dp = 280.dp,
    rightHeight: Dp = 280.dp,
    resolvePayPersonName: (StatStatisticsAmountItem) -> String = { it.name.orEmpty() },
    resolvePayeePersonName: (StatStatisticsAmountItem) -> String = { it.name.orEmpty() },
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {}
) {
    // The local colour names do not match what they hold: colorF1F1F1 reads the color_606060
    // resource and is the header and footer background, while color0BEB74 is plain Color.White and
    // is the header and footer text colour.
    val colorF1F1F1 = colorResource(R.color.color_606060)
    val colorFFFFFF = colorResource(R.color.color_FFFFFF)
    val color0BEB74 = Color.White
    val color272727 = colorResource(R.color.color_272727)
    val color8B8B8B = colorResource(R.color.color_8B8B8B)
    val colorDCDCDC = colorResource(R.color.color_DCDCDC)
    // This colour is the green used for costs and negative values in every section, and it is also
    // the fallback fill for the caller-supplied all-cost row.
    val colorCar = colorResource(R.color.color_279F45)
    val colorRed = colorResource(R.color.color_C40000)

    // A null allCostColor means the caller did not choose a colour, so the all-cost value is drawn
    // in the same green as the other cost figures.
    val allCostFillColor = allCostColor ?: colorCar

    // The modifier order matters here. The top padding is applied before the clip, so the 6dp gap
    // stays transparent above the card, and the background is applied after the 10dp rounded clip,
    // so the white fill gets rounded corners. Moving background before clip would paint square
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorFFFFFF),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 卡片头部区域
        ComplexStatHeader(
            title = "综合统计说明*",
            headerColor = colorF1F1F1,
            headerTextColor = color0BEB74,
            onShowTip = onShowTip
        )

        // 卡片主体内容
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min) // 自适应高度
                .padding(top = 5.dp)
                .background(colorFFFFFF),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 左侧数据列 - 使用weight(1f)平分空间
            ComplexStatLeftColumn(
                summaryData = summaryData,
                dateRange = dateRange,
                showMore = showMore,
                isStaffRole = isStaffRole,
                payPersonsCount = payPersonsCount,
                payeePersonsCount = payeePersonsCount,
                collapsedHeight = leftHeight,
                allCostText = allCostText,
                allCostValue = allCostValue,
                allCostColor = allCostFillColor,
                noHecheCostText = noHecheCostText,
                noHecheCostValue = noHecheCostValue,
                perCostText = perCostText,
                perCostValue = perCostValue,
                redColor = colorRed,
                greenColor = colorCar,
                blackColor = color272727,
                grayColor = color8B8B8B,
                dashedColor = colorDCDCDC,
                modifier = Modifier.weight(1f)
            )

            // 分割线 - 垂直虚线
            ComplexDashedVerticalLine(
                color = colorDCDCDC,
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
            )

            // 右侧数据列 - 使用weight(1f)平分空间
            ComplexStatRightColumn(
                data = summaryData,
                range = dateRange,
                showMore = showMore,
                collapsedHeight = rightHeight,
                lineNoDataText = lineNoDataText,
                resolvePayPersonName = resolvePayPersonName,
                resolvePayeePersonName = resolvePayeePersonName,
                redColor = colorRed,
                greenColor = colorCar,
                blackColor = color272727,
                grayColor = color8B8B8B,
                dashedColor = colorDCDCDC,
                modifier = Modifier.weight(1f)
            )
        }

        // 底部区域
        ComplexStatFooter(
            showMore = showMore,
            headerColor = colorF1F1F1,
            headerTextColor = color0BEB74,
            onToggleShowMore = onToggleShowMore
        )
    }
}

// Public stat card wrapper: fills in the default values and hands everything to ComplexStatisticsStatCard.
@Composable
fun CashbookStatisticsComplexStatCard(
    summaryData: StatComplexSummaryData = StatComplexSummaryData(),
    dateRange: ComplexDateRange = ComplexDateRange(),
    showMore: Boolean = false,
    isStaffRole: Boolean = false,
    payPersonsCount: Int = 0,
    payeePersonsCount: Int = 0,
    allCostText: String = "总成本",
    allCostValue: String = "0元",
    allCostColor: Color? = null,
    noHecheCostText: String = "不含临时合车人总成本",
    noHecheCostValue: String = "0元",
    perCostText: String = "平均库存",
    perCostValue: String = "0元/辆",
    lineNoDataText: String = "暂无详细统计",
    leftHeight: Dp = 280.dp,
    rightHeight: Dp = 280.dp,
    resolvePayPersonName: (StatStatisticsAmountItem) -> String = { "" },
    resolvePayeePersonName: (StatStatisticsAmountItem) -> String = { "" },
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {},
) = ComplexStatisticsStatCard(
    summaryData = summaryData,
    dateRange = dateRange,
    showMore = showMore,
    isStaffRole = isStaffRole,
    payPersonsCount = payPersonsCount,
    payeePersonsCount = payeePersonsCount,
    allCostText = allCostText,
    allCostValue = allCostValue,
    allCostColor = allCostColor,
    noHecheCostText = noHecheCostText,
    noHecheCostValue = noHecheCostValue,
    perCostText = perCostText,
    perCostValue = perCostValue,
    lineNoDataText = lineNoDataText,
    leftHeight = leftHeight,
    rightHeight = rightHeight,
    resolvePayPersonName = resolvePayPersonName,
    resolvePayeePersonName = resolvePayeePersonName,
    onShowTip = onShowTip,
    onToggleShowMore = onToggleShowMore,
)

/**
 * A fixed 20dp strip that keeps the title at the left and a fixed total label at the right, using
 * SpaceBetween. The clickable modifier covers the whole row, so a tap anywhere on it calls
 * onShowTip.
 */
@Composable
private fun ComplexStatHeader(
    title: String,
    headerColor: Color,
    headerTextColor: Color,
    onShowTip: () -> Unit
) {
    // The background is applied before clickable, so the ripple draws over the coloured strip, and
    // the 20dp height caps both single-line texts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .background(headerColor)
            .clickable(onClick = onShowTip),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Font size and line height go through getDisplayService().getFontSize with bases 11 and
        // 13, so the header text follows the app's display scaling rather than fixed sp values.
        // maxLines 1 with ellipsis keeps a long title from growing the 20dp row.
        Text(
            text = title,
            modifier = Modifier.padding(start = 10.dp),
            color = headerTextColor,
            fontSize = getDisplayService().getFontSize(11f).sp,
            textAlign = TextAlign.Center,
            lineHeight = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // This fixed label sits at the right edge with 10dp end padding, mirroring the title's
        // 10dp start padding.
        Text(
            text = "○总计",
            modifier = Modifier.padding(end = 10.dp),
            color = headerTextColor,
            fontSize = getDisplayService().getFontSize(11f).sp,
            textAlign = TextAlign.Center,
            lineHeight = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * The footer is the only control shown here that changes expansion. A tap anywhere on the 20dp
 * strip calls onToggleShowMore, and the caller must flip showMore and recompose the card for the
 * columns to grow or shrink.
 */
@Composable
private fun ComplexStatFooter(
    showMore: Boolean,
    headerColor: Color,
    headerTextColor: Color,
    onToggleShowMore: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .background(headerColor)
            .clickable(onClick = onToggleShowMore),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text reflects the current state: when showMore is false it asks the user to expand,
        // and when it is true it asks the user to collapse.
        Text(
            text = if (!showMore) "点击展开显示" else "点击收起",
            modifier = Modifier.padding(end = 8.dp),
            color = headerTextColor,
            fontSize = getDisplayService().getFontSize(11f).sp,
            textAlign = TextAlign.Center,
            lineHeight = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The icon glyph is chosen from two code points by showMore, drawn at size 12 in the
        // header text colour.
        Icon(
            if (showMore) "\uEAB6" else "\uEAB5",
            12f,
            headerTextColor
        )
    }
}

/**
 * Builds the left column of totals. When collapsed, the column gets a fixed height (280dp by
 * default) and clipToBounds crops any rows below that height. The cropped rows are still composed,
 * only hidden. The vehicle section is chosen from the date range's stock and sold calc flags, and
 * the daily section from its daily flag.
 */
@Composable
private fun ComplexStatLeftColumn(
    summaryData: StatComplexSummaryData,
    dateRange: ComplexDateRange,
    showMore: Boolean,
    isStaffRole: Boolean,
    payPersonsCount: Int,
    payeePersonsCount: Int,
    collapsedHeight: Dp,
    allCostText: String,
    allCostValue: String,
    allCostColor: Color,
    noHecheCostText: String,
    noHecheCostValue: String,
    perCostText: String,
    perCostValue: String,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    grayColor: Color,
    dashedColor: Color,
    modifier: Modifier = Modifier
) {
    // Collapsed to a fixed height unless the "more" section is expanded
    Column(
        modifier = modifier
            .then(if (!showMore) Modifier.height(collapsedHeight) else Modifier)
            .clipToBounds()
    ) {
        // The combined counts, profits, costs and income rows are always shown, whatever the date
        // range flags say.
        ComplexTopSummaryRows(summaryData, redColor, greenColor, blackColor, dashedColor)
        // The section title appears whenever at least one of the stock or sold calc flags is set,
        // even if the chosen summary has no rows.
        if (dateRange.hasVehicleStatistics()) {
            ComplexSectionTitle("车辆统计", blackColor, dashedColor)
        }
        // The three branches cover the mutually exclusive flag combinations: both stock and sold,
        // sold only, and stock only. When neither flag is set, no branch runs and no vehicle
        // summary appears under the title.
        if (dateRange.isStockAndSold()) {
            ComplexStockAndSoldSummary(
                summaryData,
                payPersonsCount,
                payeePersonsCount,
                redColor,
                greenColor,
                blackColor,
                grayColor,
                dashedColor
            )
        } else if (dateRange.isSoldOnly()) {
            ComplexSoldOnlySummary(
                summaryData,
                isStaffRole,
                payPersonsCount,
                payeePersonsCount,
                redColor,
                greenColor,
                blackColor,
                grayColor,
                dashedColor
            )
        } else if (dateRange.isStockOnly()) {
            ComplexStockOnlySummary(
                summaryData,
                payPersonsCount,
                payeePersonsCount,
                allCostText,
                allCostValue,
                allCostColor,
                noHecheCostText,
                noHecheCostValue,
                perCostText,
                perCostValue,
                redColor,
                greenColor,
                blackColor,
                grayColor,
                dashedColor
            )
        }
        // The daily block draws its own section title, so no separate title is emitted here.
        if (dateRange.hasDailyStatistics()) {
            ComplexDailySummary(summaryData, redColor, greenColor, blackColor, dashedColor)
        }
        // The 10dp bottom space keeps the last row clear of the column edge when the column is
        // expanded. When the column is collapsed, it counts toward the fixed height like any other
        // child.
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * Draws four groups separated by dashed lines: counts, profit, cost and income. Each group starts
 * with a bold combined figure followed by the vehicle and daily parts. Each of these rows receives
 * its values from summaryData.complex.
 */
@Composable
private fun ComplexTopSummaryRows(
    summaryData: StatComplexSummaryData,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    dashedColor: Color
) {
    // The three count rows are bold and take the default colours because they are counts, not
    // money.
    ComplexAuditValueRow("统计已售车辆", summaryData.complex.soldCounts, isBold = true)
    ComplexAuditValueRow("统计库存车辆", summaryData.complex.stockCounts, isBold = true)
    ComplexAuditValueRow("统计日常记账", summaryData.complex.dailyCount, isBold = true)
    // Each divider gets 9dp above and 4dp below, and it is 1dp tall itself.
    ComplexDashedHorizontalLine(
        color = dashedColor,
        modifier = Modifier.padding(start = 0.dp, top = 9.dp, end = 0.dp, bottom = 4.dp)
    )
    // Profit rows are coloured by sign through profitValueColor. For example, "-200元" is green,
    // "0元" is black and "1,000元" is red. The 12f top spacing pushes the profit group a little
    // further from the divider.
    ComplexAuditValueRow(
        "综合总利润",
        summaryData.complex.complexProfit,
        valueColor = profitValueColor(summaryData.complex.complexProfit, redColor, greenColor, blackColor),
        isBold = true,
        topSpacing = 12f
    )
    ComplexAuditValueRow(
        "车辆总利润",
        summaryData.complex.carProfit,
        valueColor = profitValueColor(summaryData.complex.carProfit, redColor, greenColor, blackColor)
    )
    ComplexAuditValueRow(
        "日常总利润",
        summaryData.complex.dailyProfit,
        valueColor = profitValueColor(summaryData.complex.dailyProfit, redColor, greenColor, blackColor)
    )
    ComplexDashedHorizontalLine(
        color = dashedColor,
        modifier = Modifier.padding(start = 0.dp, top = 9.dp, end = 0.dp, bottom = 4.dp)
    )
    // The combined cost is always green, while the vehicle and daily cost rows below turn green
    // only when they parse as strictly positive, so a zero part is shown in black.
    ComplexAuditValueRow(
        "综合总成本",
        summaryData.complex.complexCost,
        valueColor = greenColor,
        isBold = true
    )
    ComplexAuditValueRow(
        "车辆总成本",
        summaryData.complex.carCost,
        valueColor = positiveValueColor(summaryData.complex.carCost, greenColor, blackColor)
    )
    ComplexAuditValueRow(
        "日常总支出",
        summaryData.complex.dailyCost,
        valueColor = positiveValueColor(summaryData.complex.dailyCost, greenColor, blackColor)
    )
    ComplexDashedHorizontalLine(
        color = dashedColor,
        modifier = Modifier.padding(start = 0.dp, top = 9.dp, end = 0.dp, bottom = 4.dp)
    )
    // The combined income is always red. The parts use positiveValueColor with red, so "0元" parts
    // stay black.
    ComplexAuditValueRow(
        "综合总收入",
        summaryData.complex.complexSold,
        valueColor = redColor,
        isBold = true
    )
    ComplexAuditValueRow(
        "车辆总收入",
        summaryData.complex.carSold,
        valueColor = positiveValueColor(summaryData.complex.carSold, redColor, blackColor)
    )
    ComplexAuditValueRow(
        "日常总收入",
        summaryData.complex.dailySold,
        valueColor = positiveValueColor(summaryData.complex.dailySold, redColor, blackColor)
    )
}

/**
 * Used when both stock and sold are counted, and reads from summaryData.all. Cost labels are green
 * and income labels are red, while the bold totals show their values in gray. The pay and payee
 * filter rows are placed right after the car count.
 */
@Composable
private fun ComplexStockAndSoldSummary(
    summaryData: StatComplexSummaryData,
    payPersonsCount: Int,
    payeePersonsCount: Int,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    grayColor: Color,
    dashedColor: Color,
) {
    val data = summaryData.all
    ComplexAuditValueRow(label = "统计车辆", value = data.allCars, bold = true)
    // These rows only appear when the caller reports at least one selected pay or payee person, as
    // ComplexPersonFilterRows checks.
    ComplexPersonFilterRows(data, payPersonsCount, payeePersonsCount, redColor, greenColor, highlight = true)
    // The label colour is read from the color_606060 resource here rather than passed in, so this
    // row does not follow the caller-supplied palette.
    ComplexAuditValueRow(label = "所有利润总计", value = data.allEarnings, labelColor = colorResource(R.color.color_606060), bold = true, bottomPadding = 12f)
    ComplexAuditValueRow(label = "总成本", value = data.allCost, labelColor = greenColor, valueColor = grayColor, bold = true)
    ComplexAuditValueRow(label = "已付款总计", value = data.paidCost, labelColor = greenColor)
    ComplexAuditValueRow(label = "剩余未付总计", value = data.surplusCost, labelColor = greenColor)
    ComplexAuditValueRow(label = "总收入", value = data.allSale, labelColor = redColor, valueColor = grayColor, bold = true)
    ComplexAuditValueRow(label = "已收款总计", value = data.paidSale, labelColor = redColor)
    // The service charge row is skipped when the value is blank, "0元" or "0" after trimming. A
    // value such as "0.00元" is still shown.
    if (data.paidServiceCharge.hasStatValue()) {
        ComplexAuditValueRow(label = "已收款手续费", value = data.paidServiceCharge, labelColor = greenColor)
    }
    ComplexAuditValueRow(label = "剩余未收总计", value = data.surplusSale, labelColor = redColor)
    ComplexAuditValueRow(label = "最大库存成本", value = data.biggerStockCost)
    ComplexAuditValueRow(label = "库存周转率*", value = data.stockRate)
    ComplexAuditValueRow(label = "资金周转率*", value = data.moneyRate)
    ComplexAuditValueRow(label = "最大库存车辆", value = data.biggerStockCars)
    // The co-owner list is drawn last so it follows every summary row of this section.
    ComplexHecheList(data.heches, redColor, greenColor, blackColor, grayColor, dashedColor)
}

/**
 * Used when only sold cars are counted, and reads from summaryData.sold. The isStaffRole flag
 * swaps the profit labels for performance and commission wording and hides the profit-rate row.
 */
@Composable
private fun ComplexSoldOnlySummary(
    summaryData: StatComplexSummaryData,
    isStaffRole: Boolean,
    payPersonsCount: Int,
    payeePersonsCount: Int,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    grayColor: Color,
    dashedColor: Color,
) {
    val data = summaryData.sold
    ComplexAuditValueRow(label = "统计已售", value = data.saleCars, bold = true)
    // The label, not the value, is coloured by the sign of earnings. For example, "-80元" gives a
    // green label and "0元" a black one. The 12f bottom padding separates the headline from the
    // per-car rows.
    ComplexAuditValueRow(label = if (!isStaffRole) "总利润" else "总业绩", value = data.earnings, labelColor = profitValueColor(data.earnings, redColor, greenColor, blackColor), bold = true, bottomPadding = 12f)
    ComplexAuditValueRow(label = if (!isStaffRole) "我的利润" else "我的提成", value = data.myProfit)
    if (!isStaffRole) {
        ComplexAuditValueRow(label = "总利润率", value = data.myProfitPer)
    }
    ComplexAuditValueRow(label = "平均库龄", value = data.stockPerDay)
    ComplexAuditValueRow(label = "平均利润", value = data.perEarnings, bold = false)
    ComplexAuditValueRow(label = "平均成本", value = data.perCost)
    ComplexAuditValueRow(label = "平均收入", value = data.salePerPrice)
    ComplexAuditValueRow(label = "总收入", value = data.allSale, labelColor = redColor, bold = true)
    ComplexAuditValueRow(label = "已收款总计", value = data.paidSale, labelColor = redColor)
    if (data.paidServiceCharge.hasStatValue()) {
        ComplexAuditValueRow(label = "已收款手续费", value = data.paidServiceCharge, labelColor = greenColor)
    }
    ComplexAuditValueRow(label = "剩余未收总计", value = data.surplusSale, labelColor = redColor)
    ComplexAuditValueRow(label = "总成本", value = data.allCost, labelColor = greenColor, bold = true)
    // This is an exact string comparison, so only the literal "0元" hides the row. " 0元" or "0"
    // would still show it, unlike the trimmed check in hasStatValue.
    if (data.allCostHeche != "0元") {
        ComplexAuditValueRow(label = "不含临时合车人总成本", value = data.allCostHeche)
    }
    // Placed after the total cost rows here, whereas the stock-and-sold section places them after
    // the car count.
    ComplexPersonFilterRows(data, payPersonsCount, payeePersonsCount, redColor, greenColor)
    ComplexAuditValueRow(label = "已付款总计", value = data.paidCost, labelColor = greenColor)
    ComplexAuditValueRow(label = "剩余未付总计", value = data.surplusCost, labelColor = greenColor)
    ComplexHecheList(data.heches, redColor, greenColor, blackColor, grayColor, dashedColor)
}

// This file holds part of the Stat.kt top-level declarations: the composables that draw
// the stock-only summary, the person filter rows and the daily summary section.
// Members used here but declared elsewhere in the file:
// @Composable private fun ComplexHecheList(list: List<StatStatisticsHecheItem>, redColor: Color, greenColor: Color, blackColor: Color, grayColor: Color, dashedColor: Color)
// @Composable private fun ComplexSectionTitle(title: String, titleColor: Color, dividerColor: Color)
// @Composable private fun ComplexAuditValueRow(label: String, value: String, valueColor: Color?, labelColor: Color?, bold: Boolean, startSpace: Float, endSpace: Float, topSpace: Float)
// private fun String.hasStatValue(): Boolean
@Composable
private fun ComplexStockOnlySummary(
    summaryData: StatComplexSummaryData,
    payPersonsCount: Int,
    payeePersonsCount: Int,
    allCostText: String,
    allCostValue: String,
    allCostColor: Color,
    noHecheCostText: String,
    noHecheCostValue: String,
    perCostText: String,
    perCostValue: String,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    grayColor: Color,
    dashedColor: Color
) {
    // Used when only stock is counted. The all-cost, without-co-owner and average rows show
    // caller-supplied label, value and colour instead of fields of summaryData.stock, so the
    // caller can format them. The other rows read the stock summary.
    val stock = summaryData.stock

    ComplexAuditValueRow(
        label = "统计库存",
        value = stock.stockCars,
        bold = true
    )

    // The value colour comes in already resolved: the caller's allCostColor, or green when the
    // caller passed null.
    ComplexAuditValueRow(
        label = allCostText,
        value = allCostValue,
        valueColor = allCostColor,
        bold = true,
        topSpace = 12f
    )

    // The row's visibility depends on stock.allCostHeche, but the text shown is the caller's
    // noHecheCostText and noHecheCostValue, so the two must be kept consistent by the caller.
    if (stock.allCostHeche != "0元") {
        ComplexAuditValueRow(
            label = noHecheCostText,
            value = noHecheCostValue
        )
    }

    // Passing blackColor as titleColor gives these filter labels a fixed black, where the other
    // sections let the row pick its default label colour.
    ComplexPersonFilterRows(
        data = stock,
        payPersonsCount = payPersonsCount,
        payeePersonsCount = payeePersonsCount,
        redColor = redColor,
        greenColor = greenColor,
        titleColor = blackColor
    )

    ComplexAuditValueRow(
        label = "已付款总计",
        value = stock.paidCost,
        valueColor = greenColor,
        labelColor = blackColor
    )

    ComplexAuditValueRow(
        label = "剩余未付总计",
        value = stock.surplusCost,
        valueColor = greenColor
    )

    // In a stock-only view, sale figures are often empty, so each of the three sale rows is shown
    // only when hasStatValue finds a non-blank, non-zero string.
    if (stock.paidSale.hasStatValue()) {
        ComplexAuditValueRow(
            label = "已收款总计",
            value = stock.paidSale,
            valueColor = redColor,
            labelColor = blackColor
        )
    }

    if (stock.paidServiceCharge.hasStatValue()) {
        ComplexAuditValueRow(
            label = "已收款手续费",
            value = stock.paidServiceCharge,
            valueColor = greenColor,
            labelColor = blackColor
        )
    }

    if (stock.surplusSale.hasStatValue()) {
        ComplexAuditValueRow(
            label = "剩余未收总计",
            value = stock.surplusSale,
            valueColor = redColor
        )
    }

    // The average-stock row also uses caller-supplied text, with a default value such as "0元/辆".
    ComplexAuditValueRow(
        label = perCostText,
        value = perCostValue
    )

    // The three duration rows show stock.stockPerDay, stockShortestDay and stockLongestDay as
    // text, with no parsing or colouring.
    ComplexAuditValueRow(
        label = "库存平均时间",
        value = stock.stockPerDay
    )

    ComplexAuditValueRow(
        label = "库存最短时间",
        value = stock.stockShortestDay
    )

    ComplexAuditValueRow(
        label = "库存最长时间",
        value = stock.stockLongestDay
    )

    // Named arguments are used here, while the sibling sections pass these values positionally in
    // the same order.
    ComplexHecheList(
        list = stock.heches,
        redColor = redColor,
        greenColor = greenColor,
        blackColor = blackColor,
        grayColor = grayColor,
        dashedColor = dashedColor
    )
}
/**
 * Shows at most two rows, the selected pay person's cost in green and the selected payee's income
 * in red. A count of zero or less hides each row. The counts only gate the rows and are never
 * displayed.
 */
@Composable
private fun ComplexPersonFilterRows(
    data: StatVehicleSummaryData,
    payPersonsCount: Int,
    payeePersonsCount: Int,
    redColor: Color,
    greenColor: Color,
    titleColor: Color? = null,
    bold: Boolean = false
) {
    // The count of 1 and a count of 5 both produce the same single row, because only the sign of
    // the count matters here.
    if (payPersonsCount > 0) {
        ComplexAuditValueRow(
            label = "此付款人成本",
            value = data.payPersonCost,
            valueColor = greenColor,
            labelColor = titleColor,
            bold = bold
        )
    }

    // This row is independent of the pay row, so a filter on only the payee side shows income
    // without cost.
    if (payeePersonsCount > 0) {
        ComplexAuditValueRow(
            label = "此收款人收入",
            value = data.payeePersonSale,
            valueColor = redColor,
            labelColor = titleColor,
            bold = bold
        )
    }
}

/**
 * Draws the daily bookkeeping block with its own section title. It shows a bold count, then a
 * balance, then an expense group and an income group, each with item, entry and refund figures.
 */
@Composable
private fun ComplexDailySummary(
    summaryData: StatComplexSummaryData,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    dashedColor: Color
) {
    val daily = summaryData.daily

    ComplexSectionTitle(
        title = "日常统计",
        titleColor = blackColor,
        dividerColor = dashedColor
    )

    ComplexAuditValueRow(
        label = "日常记账总计",
        value = daily.count,
        bold = true
    )

    // The colour is chosen from the numeric daily.allProfitVal instead of parsing the text. Zero
    // counts as red here (>= 0.0), whereas profitValueColor shows zero in black. For example, 0.0
    // is red and -0.5 is green.
    ComplexAuditValueRow(
        label = "总结余",
        value = daily.allProfit,
        valueColor = if (daily.allProfitVal >= 0.0) {
            redColor
        } else {
            greenColor
        },
        bold = true,
        topSpace = 12f
    )

    // Expense and income headlines both use a 12f top space, which visually splits the block into
    // balance, expense and income groups.
    ComplexAuditValueRow(
        label = "总支出",
        value = daily.allCost,
        valueColor = greenColor,
        bold = true,
        topSpace = 12f
    )

    ComplexAuditValueRow(
        label = "支出项目",
        value = daily.costItems
    )

    ComplexAuditValueRow(
        label = "支出记账数",
        value = daily.costCount
    )

    // Both refund rows are labelled the same way under expense and income, so their position in
    // the block tells them apart.
    ComplexAuditValueRow(
        label = "其中退款笔数",
        value = daily.refundCostCount
    )

    ComplexAuditValueRow(
        label = "其中退款支出",
        value = daily.refundCost
    )

    ComplexAuditValueRow(
        label = "总收入",
        value = daily.allSale,
        valueColor = redColor,
        bold = true,
        topSpace = 12f
    )

    ComplexAuditValueRow(
        label = "收入项目",
        value = daily.saleItems
    )

    ComplexAuditValueRow(
        label = "收入记账数",
        value = daily.saleCount
    )

    ComplexAuditValueRow(
        label = "其中退款笔数",
        value = daily.refundSaleCount
    )

    ComplexAuditValueRow(
        label = "其中退款收入",
        value = daily.refundSale
    )
}

// Right-hand column of the complex statistics view: vehicle and daily summaries,
// their payment and income rows, and the empty-state texts.
@Composable
private fun ComplexStatRightColumn(
    data: StatComplexSummaryData,
    range: ComplexDateRange,
    showMore: Boolean,
    collapsedHeight: Dp,
    lineNoDataText: String,
    resolvePayPersonName: (StatStatisticsAmountItem) -> String,
    resolvePayeePersonName: (StatStatisticsAmountItem) -> String,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    grayColor: Color,
    dashedColor: Color,
    modifier: Modifier = Modifier
) {
    // Builds the right column of per-item detail lines. Like the left column, it is capped at
    // collapsedHeight and clipped when not expanded. Vehicle details come from the summary chosen
    // for the range, and daily details come from data.daily. Each list shows expense items first,
    // then a divider, then income items.
    Column(
        modifier = modifier
            .then(if (!showMore) Modifier.height(collapsedHeight) else Modifier)
            .clipToBounds(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This check uses the same vehicle flag as the left column, so both columns show or hide
        // their vehicle sections together.
        if (range.hasVehicleStatistics()) {
            // The chosen summary supplies list (cost or expense lines), list2 (income lines) and
            // the per-person totals used below.
            val vehicle = data.currentVehicleSummary(range)
            // The title is shown only when some detail line exists. Per-person totals alone do not
            // bring back the section title.
            val hasVehicleData = vehicle.list.isNotEmpty() || vehicle.list2.isNotEmpty()
            if (hasVehicleData) {
                ComplexSectionTitle("车辆统计", blackColor, dashedColor)
            }
            // One line is drawn per pay person, with the name taken from the caller's resolver.
            // For example, a resolver returning "A" and a value of "500" gives "A付款总计：500元". The
            // public wrapper's default resolver returns "", so the name is left out unless the
            // caller supplies one.
            vehicle.payPersonCosts.forEach {
                ComplexRightTitleText("${resolvePayPersonName(it)}付款总计：${it.value}元", blackColor)
            }
            vehicle.payeePersonSales.forEach {
                ComplexRightTitleText("${resolvePayeePersonName(it)}收款总计：${it.value}元", blackColor)
            }
            // The caller-supplied empty text is used for the vehicle part, while the daily part
            // below always uses a fixed literal.
            if (data.shouldShowVehicleNoData(range)) {
                ComplexNoDataText(lineNoDataText, grayColor)
            }
            // Cost values are gray when there are no income lines to contrast with, and green only
            // when both lists are present.
            vehicle.list.forEach {
                ComplexAuditValueRow(
                    leftText = it.name,
                    rightText = "${it.value}元",
                    leftColor = blackColor,
                    rightColor = if (vehicle.list2.isEmpty()) grayColor else greenColor
                )
                // The paid and unpaid follow-up rows use the cost-side wording, and the income
                // lines below reuse the same helper with income-side wording.
                ComplexLinePaymentRows(it, "已付款", "剩余未付", grayColor)
            }
            // The divider separates cost lines from income lines, so it is drawn only when income
            // lines exist.
            if (vehicle.list2.isNotEmpty()) {
                ComplexDashedHorizontalLine(
                    color = dashedColor,
                    modifier = Modifier.padding(top = 9.dp, bottom = 4.dp)
                )
            }
            vehicle.list2.forEach {
                ComplexAuditValueRow(
                    leftText = it.name,
                    rightText = "${it.value}元",
                    leftColor = blackColor,
                    rightColor = redColor
                )
                ComplexLinePaymentRows(it, "已收款", "剩余未收", grayColor)
                // Trimming means a whitespace-only service charge shows no row, while "0" still
                // shows "0元".
                if (it.serviceCharge.trim().isNotEmpty()) {
                    ComplexAuditValueRow(
                        leftText = "手续费",
                        rightText = "${it.serviceCharge}元",
                        leftColor = greenColor,
                        leftWidth = 68.dp,
                        topSpacing = 22.dp
                    )
                }
            }
        }

        // The daily section is independent of the vehicle section, and both may appear one after
        // the other in the same column.
        if (range.hasDailyStatistics()) {
            val daily = data.daily
            val hasDailyData = daily.list.isNotEmpty() || daily.list2.isNotEmpty()
            if (hasDailyData) {
                ComplexSectionTitle("日常统计", blackColor, dashedColor)
            }
            // This check is separate from the vehicle one and may return false when the vehicle
            // section already shows an empty notice, so only one notice appears.
            if (data.shouldShowDailyNoData(range)) {
                ComplexNoDataText("暂无详细统计", grayColor)
            }
            daily.list.forEach {
                ComplexAuditValueRow(
                    leftText = it.name,
                    rightText = "${it.money}元",
                    leftColor = blackColor,
                    rightColor = if (daily.list2.isEmpty()) grayColor else greenColor
                )
                // Each daily expense line is followed by two indented rows: the share in percent
                // and the entry count, with a narrower 68dp label and 22dp top spacing. For
                // example, per "12.5" and count "3" become "12.5%" and "3笔".
                ComplexAuditValueRow("支出占比", "${it.per}%", grayColor, leftWidth = 68.dp, topSpacing = 22.dp)
                ComplexAuditValueRow("记账数", "${it.count}笔", grayColor, leftWidth = 68.dp, topSpacing = 22.dp)
            }
            if (daily.list2.isNotEmpty()) {
                ComplexDashedHorizontalLine(
                    color = dashedColor,
                    modifier = Modifier.padding(top = 9.dp, bottom = 4.dp)
                )
            }
            // Income lines mirror the expense lines but are always red, because nothing follows
            // them that they need to contrast with.
            daily.list2.forEach {
                ComplexAuditValueRow(
                    leftText = it.name,
                    rightText = "${it.money}元",
                    leftColor = blackColor,
                    rightColor = redColor
                )
                ComplexAuditValueRow("收入占比", "${it.per}%", grayColor, leftWidth = 68.dp, topSpacing = 22.dp)
                ComplexAuditValueRow("记账数", "${it.count}笔", grayColor, leftWidth = 68.dp, topSpacing = 22.dp)
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
    }
}

/**
 * Chooses the follow-up rows from paymentState. None adds nothing. Paid and Unpaid add a "是" row
 * plus an amount row when the amount is present. Partial always adds both amounts. All rows are
 * gray and indented.
 */
@Composable
private fun ComplexLinePaymentRows(
    item: StatStatisticsLineItem,
    paidLabel: String,
    unpaidLabel: String,
    color: Color
) {
    when (item.paymentState) {
        StatStatisticsPaymentState.None -> Unit
        StatStatisticsPaymentState.Paid -> {
            ComplexAuditValueRow(paidLabel, "是", color, leftWidth = 68.dp, topSpacing = 22.dp)
            if (item.paymentAmount.isNotBlank()) {
                // The amount label is built by appending 金额 to the caller's label, so "已付款"
                // becomes "已付款金额". A blank paymentAmount skips only this row, not the "是" row
                // above it.
                ComplexAuditValueRow("$paidLabel金额", "${item.paymentAmount}元", color, leftWidth = 68.dp, topSpacing = 22.dp)
            }
        }
        StatStatisticsPaymentState.Unpaid -> {
            ComplexAuditValueRow(unpaidLabel, "是", color, leftWidth = 68.dp, topSpacing = 22.dp)
            if (item.paymentLeft.isNotBlank()) {
                // A blank paymentLeft skips only the amount row. The unpaid flag row above it is
                // still drawn.
                ComplexAuditValueRow("$unpaidLabel金额", "${item.paymentLeft}元", color, leftWidth = 68.dp, topSpacing = 22.dp)
            }
        }
        // For Partial, both rows are drawn without any blank check, so an empty amount is shown as
        // just "元".
        StatStatisticsPaymentState.Partial -> {
            ComplexAuditValueRow(paidLabel, "${item.paymentAmount}元", color, leftWidth = 68.dp, topSpacing = 22.dp)
            ComplexAuditValueRow(unpaidLabel, "${item.paymentLeft}元", color, leftWidth = 68.dp, topSpacing = 22.dp)
        }
    }
}

/**
 * The dashed line takes all free width through weight(1f) with 6dp padding on each side, and the
 * 15sp title follows it at the right end of the row.
 */
@Composable
private fun ComplexSectionTitle(
    title: String,
    color: Color,
    lineColor: Color,

) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ComplexDashedHorizontalLine(
            color = lineColor,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 6.dp)
        )
        Text(
            text = title,
            color = color,
            fontSize = 15.sp
        )
    }
}

/**
 * Full-width 12sp text centred horizontally, with no fixed height, so it takes only one line of
 * space.
 */
@Composable
private fun ComplexNoDataText(
    text: String,
    color: Color
) {
    Text(
        text = text,
        color = color,
        fontSize = 12.sp,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center
    )
}

/**
 * Left-aligned 12sp text with 6dp space below, sized to its content.
 */
@Composable
private fun ComplexRightTitleText(
    text: String,
    color: Color
) {
    Text(
        text = text,
        color = color,
        fontSize = 12.sp,
        modifier = Modifier.padding(bottom = 6.dp)
    )
}

/**
 * The label gets a fixed width (73dp by default, 68dp for indented sub-rows), and the value takes
 * the rest of the row. isLeftBold sets both texts to 14sp SemiBold. A null rightColor reuses
 * leftColor for the value.
 */
@Composable
internal fun ComplexAuditValueRow(
    leftText: String,
    rightText: String,
    leftColor: Color,
    rightColor: Color? = null,
    isLeftBold: Boolean = false,
    leftWidth: Dp = 73.dp,
    topSpacing: Dp = 10.dp,
    rightWeight: Float = 0f
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topSpacing)
    ) {
        Text(
            text = leftText,
            modifier = Modifier.width(leftWidth),
            color = leftColor,
            fontSize = if (isLeftBold) 14.sp else 12.sp,
            fontWeight = if (isLeftBold) FontWeight.SemiBold else FontWeight.Normal
        )
        // The value is the only weighted child in the row, so any positive weight fills the same
        // remaining width. rightWeight 0.3 and the fallback 1f give identical layouts.
        Text(
            text = rightText,
            modifier = if (rightWeight > 0f) {
                Modifier.weight(rightWeight)
            } else {
                Modifier.weight(1f)
            },
            color = rightColor ?: leftColor,
            fontSize = if (isLeftBold) 14.sp else 12.sp,
            fontWeight = if (isLeftBold) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * The dashed line is 1dp tall and full width. The dash intervals 10 and 5 are raw pixels, not dp,
 * so the pattern looks denser on high-density screens.
 */
@Composable
private fun ComplexDashedHorizontalLine(
    color: Color,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier
            .height(1.dp)
            .fillMaxWidth()
    ) {
        // The stroke sits at half the canvas height, so a 1dp stroke centred there fills the
        // 1dp-tall canvas.
        drawLine(
            color = color,
            strokeWidth = 1.dp.toPx(),
            start = Offset(0f, size.height / 2f),
            end = Offset(size.width, size.height / 2f),
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(10f, 5f),
                phase = 0f
            )
        )
    }
}

/**
 * This returns the range's showVehicle flag directly, with no check of the stock or sold calc
 * flags.
 */
private fun ComplexDateRange.hasVehicleStatistics(): Boolean {
    return showVehicle
}

/**
 * This returns the range's showDaily flag directly, with no check of daily.calc.
 */
private fun ComplexDateRange.hasDailyStatistics(): Boolean {
    return showDaily
}

/**
 * Today, Month and Year each pick their own stored vehicle summary. The when has no else branch,
 * so it must cover every value of the range for this to compile.
 */
private fun StatComplexSummaryData.currentVehicleSummary(dateRange: ComplexDateRange): StatVehicleSummaryData {
    return when (dateRange) {
        ComplexDateRange.Today -> todayVehicle
        ComplexDateRange.Month -> monthVehicle
        ComplexDateRange.Year -> yearVehicle
    }
}

/**
 * The vehicle notice requires a blank applyName and empty detail lists and person totals. Any
 * single non-empty one suppresses it; for example, applyName " " trims to empty and still counts
 * as empty.
 */
private fun StatComplexSummaryData.shouldShowVehicleNoData(dateRange: ComplexDateRange): Boolean {
    val vehicle = currentVehicleSummary(dateRange)
    return vehicle.applyName.trim().isEmpty() &&
        vehicle.list.isEmpty() &&
        vehicle.list2.isEmpty() &&
        vehicle.payPersonCosts.isEmpty() &&
        vehicle.payeePersonSales.isEmpty()
}

/**
 * Each range checks its own extra text as well as both lists. Today needs both incomeName and
 * expenseName to be blank, while Month and Year check haveMonth or haveYear.
 */
private fun StatComplexSummaryData.shouldShowDailyNoData(dateRange: ComplexDateRange): Boolean {
    return when (dateRange) {
        ComplexDateRange.Today -> daily.incomeName.trim().isEmpty() &&
            daily.expenseName.trim().isEmpty() &&
            daily.list.isEmpty() &&
            daily.list2.isEmpty()
        ComplexDateRange.Month -> daily.haveMonth.trim().isEmpty() &&
            daily.list.isEmpty() &&
            daily.list2.isEmpty()
        ComplexDateRange.Year -> daily.haveYear.trim().isEmpty() &&
            daily.list.isEmpty() &&
            daily.list2.isEmpty()
    }
}

// Shows the paid, refunded and unpaid amounts of a line item, skipping blank ones.
@Composable
private fun ComplexLinePaymentRows(
    item: StatStatisticsLineItem,
    paidTitle: String,
    unpaidTitle: String,
    grayColor: Color
) {
    // Trimming treats a whitespace-only amount as absent, while "0" is still shown as "0元". The
    // three rows keep a fixed order: paid, then refunded, then unpaid.
    if (item.paid.trim().isNotEmpty()) {
        ComplexAuditValueRow(
            label = paidTitle,
            value = item.paid + "元",
            color = grayColor,
            labelWidth = 68.dp,
            valueWidth = 22.dp
        )
    }

    // The refund row has a fixed label that does not depend on paidTitle, so it reads the same on
    // the cost and income sides.
    if (item.refund.trim().isNotEmpty()) {
        ComplexAuditValueRow(
            label = "已退款",
            value = item.refund + "元",
            color = grayColor,
            labelWidth = 68.dp,
            valueWidth = 22.dp
        )
    }

    // The unpaid row appears independently of the two rows above, so an item can show only its
    // unpaid amount.
    if (item.unpaid.trim().isNotEmpty()) {
        ComplexAuditValueRow(
            label = unpaidTitle,
            value = item.unpaid + "元",
            color = grayColor,
            labelWidth = 68.dp,
            valueWidth = 22.dp
        )
    }
}

/**
 * The bold title sits at the left with a 10dp start inset, and a dashed line with weight(1f) fills
 * the rest of the row. The 9dp top padding separates it from the rows above.
 */
@Composable
private fun ComplexSectionTitle(
    text: String,
    blackColor: Color,
    dashedColor: Color
) {
    // Centring the children vertically lines the 1dp dashed line up with the middle of the title
    // text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = text,
            color = blackColor,
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(start = 10.dp)
        )

        ComplexDashedHorizontalLine(
            color = dashedColor,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
        )
    }
}

/**
 * The placeholder is 120dp tall with centred text. In a collapsed 280dp column it uses a large
 * share of the visible height, which pushes later rows into the clipped area.
 */
@Composable
private fun ComplexNoDataText(
    text: String,
    grayColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Text(
            text = text,
            color = grayColor,
            fontSize = displayService.getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Full-width, right-aligned bold text that is cut off with an ellipsis on one line, so a long
 * person name cannot wrap under the column.
 */
@Composable
private fun ComplexRightTitleText(
    text: String,
    color: Color
) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        color = color,
        fontSize = displayService.getFontSize(11f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * A label and value row whose value font shrinks until the text fits on one line. State shared
 * between the layout callbacks holds the current size and the last measured width. The label is
 * gray by default and dark when bold. The value is dark by default. Both follow the display
 * service's scaled sizes.
 */
@Composable
internal fun ComplexAuditValueRow(
    title: String,
    value: String,
    valueColor: Color? = null,
    titleColor: Color? = null,
    bold: Boolean = false,
    titleWidth: Dp = 73.dp,
    leftMargin: Dp = 10.dp,
    valueBaseFontSize: Float = 11f
) {
    // An explicit titleColor always wins. Otherwise bold rows get color_272727 and normal rows get
    // color_8B8B8B.
    val labelTextColor = titleColor ?: (if (bold) {
        colorResource(R.color.color_272727)
    }
    else {
        colorResource(R.color.color_8B8B8B)
    })
    val valueTextColor = valueColor ?: colorResource(R.color.color_272727)
    // The raw and minimum sizes are both scaled by the display service, so the shrink range
    // follows the display settings.
    val rawFontSize = getDisplayService().getFontSize(valueBaseFontSize)
    val minFontSize = getDisplayService().getFontSize(7f)
    // The state is keyed on value and rawFontSize, so new text or a changed display scale restarts
    // at the full size instead of keeping a size shrunk for older text.
    val valueFontSize = remember(value, rawFontSize) { mutableFloatStateOf(rawFontSize) }
    // The last width is remembered without keys, so it survives text changes and is only used to
    // notice a new layout width.
    val lastWidthPx = remember { mutableIntStateOf(0) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = title,
            modifier = Modifier
                .padding(start = leftMargin)
                .width(titleWidth),
            color = labelTextColor,
            fontSize = getDisplayService().getFontSize(11f).sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = getDisplayService().getFontSize(13f).sp
        )
        // The value is the only weighted child, so its width is whatever the label, the leftMargin
        // and the row leave over. That width is what the shrink loop must fit.
        Text(
            text = value,
            modifier = Modifier
                .weight(1f)
                .onSizeChanged { sizePx ->
                    // A new width restarts shrinking from the base font size
                    if (sizePx.width != lastWidthPx.intValue) {
                        // Recording the width before resetting the size makes a later callback
                        // with the same width do nothing. Without it, every size report would undo
                        // the shrinking.
                        lastWidthPx.intValue = sizePx.width
                        valueFontSize.floatValue = rawFontSize
                    }
                },
            color = valueTextColor,
            fontSize = valueFontSize.floatValue.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            onTextLayout = { layoutResult ->
                // Shrinks the value font step by step until it fits on one line
                if (layoutResult.didOverflowWidth && valueFontSize.floatValue > minFontSize) {
                    // Each overflow lowers the size by 0.5 and changes state. The text is laid out
                    // again and this callback runs again until the text fits or reaches the
                    // minimum. For example, with raw 11 and minimum 7 it takes up to 8 steps (11,
                    // 10.5, …, 7). Text still too wide at 7 is clipped, because softWrap is off
                    // and overflow is Clip.
                    valueFontSize.floatValue =
                        (valueFontSize.floatValue - 0.5f).coerceAtLeast(minFontSize)
                }
            }
        )
    }
}

/**
 * Same 1dp full-width canvas as the other horizontal dashed line, but the drawing is delegated to
 * the shared DrawScope helper.
 */
@Composable
private fun ComplexDashedHorizontalLine(
    color: Color,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
    ) {
        // Keeping the drawing in a DrawScope extension lets other canvases reuse the same dash
        // pattern without this composable.
        complexDashedHorizontalLineDraw(color)
    }
}

// Draws a 1dp dashed line across the vertical centre of the canvas.
internal fun DrawScope.complexDashedHorizontalLineDraw(color: Color) {
    // Half the canvas height centres the 1dp stroke. The 8 and 8 intervals are raw pixels, giving
    // equal dashes and gaps unlike the 10 and 5 pattern above.
    val lineY = size.height / 2f
    drawLine(
        color = color,
        start = Offset(0f, lineY),
        end = Offset(size.width, lineY),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(
            intervals = floatArrayOf(8f, 8f),
            phase = 0f,
        ),
    )
}

/**
 * The caller sets the size: 1dp wide with fillMaxHeight inside a Row of IntrinsicSize.Min height.
 * The line therefore spans the height of the taller column, collapsed or expanded.
 */
@Composable
private fun ComplexDashedVerticalLine(
    color: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // The line is drawn at half the canvas width, so the 1dp stroke fills the 1dp-wide canvas
        // from top to bottom.
        drawLine(
            color = color,
            start = Offset(size.width / 2f, 0f),
            end = Offset(size.width / 2f, size.height),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(8f, 8f),
                phase = 0f,
            ),
        )
    }
}

/**
 * The three predicates split the stock and sold calc flags into disjoint cases. For example, stock
 * true and sold false is stock-only, and both false matches none of the three.
 */
private fun ComplexDateRange.isStockAndSold() = stock.calc && sold.calc

private fun ComplexDateRange.isSoldOnly() = !stock.calc && sold.calc

private fun ComplexDateRange.isStockOnly() = stock.calc && !sold.calc

/**
 * This is true when either calc flag is set, which is exactly when one of the three predicates
 * above is true.
 */
private fun ComplexDateRange.hasVehicleStatistics() = stock.calc || sold.calc

/**
 * Daily visibility here follows daily.calc only, independent of the vehicle flags.
 */
private fun ComplexDateRange.hasDailyStatistics() = daily.calc

/**
 * Both calc flags give the combined summary, and sold alone gives the sold summary. Every other
 * case, including neither flag set, falls back to the stock summary.
 */
private fun StatComplexSummaryData.currentVehicleSummary(dateRange: ComplexDateRange): StatVehicleSummaryData = when {
    dateRange.isStockAndSold() -> all
    dateRange.isSoldOnly() -> sold
    else -> stock
}

/**
 * Only the two detail lists count here. The per-person totals and applyName do not affect this
 * emptiness check.
 */
private fun StatComplexSummaryData.isVehicleDetailEmpty(dateRange: ComplexDateRange): Boolean {
    val current = currentVehicleSummary(dateRange)
    return current.list.isEmpty() && current.list2.isEmpty()
}

private fun StatComplexSummaryData.isDailyDetailEmpty(): Boolean = daily.list.isEmpty() && daily.list2.isEmpty()

/**
 * The vehicle notice is shown only when the vehicle section is on and empty, and the daily section
 * is either off or also empty. For example, if both are on, vehicle is empty and daily has lines,
 * no vehicle notice appears and the daily lines fill the column.
 */
private fun StatComplexSummaryData.shouldShowVehicleNoData(dateRange: ComplexDateRange): Boolean = dateRange.hasVehicleStatistics() &&
    isVehicleDetailEmpty(dateRange) &&
    (!dateRange.hasDailyStatistics() || isDailyDetailEmpty())

// When the vehicle section already shows its no-data text, the daily one is not shown as well.
private fun StatComplexSummaryData.shouldShowDailyNoData(dateRange: ComplexDateRange): Boolean = dateRange.hasDailyStatistics() &&
    isDailyDetailEmpty() &&
    (!dateRange.hasVehicleStatistics() || !shouldShowVehicleNoData(dateRange))

/**
 * Trims first, then rejects an empty string, "0元" and "0". For example, " 0元 " is false, "0.00元"
 * is true and "12元" is true.
 */
private fun String.hasStatValue(): Boolean = trim().let {
    it.isNotEmpty() && it != "0元" && it != "0"
}

/**
 * Writes a float into a MutableFloatState through its floatValue property, which notifies Compose
 * readers of that state.
 */
private fun complexAuditValueRowSetFloat(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * Writes an int into a MutableIntState through its intValue property, the same way the float
 * helper above writes its state.
 */
private fun complexAuditValueRowSetInt(state: MutableIntState, value: Int) {
    state.intValue = value
}
