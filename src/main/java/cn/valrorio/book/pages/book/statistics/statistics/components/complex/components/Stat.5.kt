package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.services.ComplexDateRange

/**
 * Left column of the combined statistics. When showMore is false, the column is cut to
 * collapsedHeight and clipped, so rows below that height are hidden rather than reflowed.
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
        ComplexTopSummaryRows(summaryData, redColor, greenColor, blackColor, dashedColor)
        if (hasVehicleStatistics(dateRange)) {
            ComplexSectionTitle("车辆统计", blackColor, dashedColor)
        }
        // Only one vehicle summary is drawn. If more than one check holds, the first one wins:
        // stock-and-sold, then sold-only, then stock-only. If none holds, nothing is drawn here.
        if (isStockAndSold(dateRange)) {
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
        } else if (isSoldOnly(dateRange)) {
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
        } else if (isStockOnly(dateRange)) {
            // Only the stock-only variant receives the precomputed cost text, value and color
            // arguments. Only the sold-only variant receives isStaffRole.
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
        if (hasDailyStatistics(dateRange)) {
            ComplexDailySummary(summaryData, redColor, greenColor, blackColor, dashedColor)
        }
        // When the column is collapsed, this bottom gap is clipped away too if the content is
        // taller than collapsedHeight.
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * Emits its rows straight into the caller's Column, with no container of its own. The rows come in
 * three groups split by dashed lines: profit, cost, then income.
 */
@Composable
private fun ComplexTopSummaryRows(
    summaryData: StatComplexSummaryData,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    dashedColor: Color
) {
    ComplexAuditValueRow("统计已售车辆", summaryData.complex.soldCounts, isBold = true)
    ComplexAuditValueRow("统计库存车辆", summaryData.complex.stockCounts, isBold = true)
    ComplexAuditValueRow("统计日常记账", summaryData.complex.dailyCount, isBold = true)
    ComplexDashedHorizontalLine(
        color = dashedColor,
        modifier = Modifier.padding(start = 0.dp, top = 9.dp, end = 0.dp, bottom = 4.dp)
    )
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
    // The combined cost always uses greenColor whatever its value. The car and daily rows below
    // get their color from positiveValueColor, with black as the alternative.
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
    // The combined income is always red. Its two parts follow the same pattern as the cost rows.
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
