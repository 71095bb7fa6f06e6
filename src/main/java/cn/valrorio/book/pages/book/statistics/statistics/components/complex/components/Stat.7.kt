package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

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
    val stock = summaryData.stock

    ComplexAuditValueRow(
        label = "统计库存",
        value = stock.stockCars,
        bold = true
    )

    ComplexAuditValueRow(
        label = allCostText,
        value = allCostValue,
        valueColor = allCostColor,
        bold = true,
        topSpace = 12f
    )

    // The breakdown row is hidden only when the heche cost text is exactly "0元". Any other
    // spelling of zero still shows the row, so the formatter and this literal must agree.
    if (stock.allCostHeche != "0元") {
        ComplexAuditValueRow(
            label = noHecheCostText,
            value = noHecheCostValue
        )
    }

    // The stock summary passes blackColor as the label colour. Other callers may leave it null and
    // keep the row's own default.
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

    // Received-side rows appear only when hasStatValue accepts the text. The paid and surplus cost
    // rows above are always shown.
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

    ComplexAuditValueRow(
        label = perCostText,
        value = perCostValue
    )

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

    // The heche list is drawn after every summary row, so it always ends this section.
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
 * Shows one row per filter that has at least one person selected. A count of zero or below hides
 * that row, and with both at zero nothing is drawn. Cost uses greenColor and income uses redColor,
 * matching the rest of the summary.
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
    // The callers pass in the pay and payee person counts. The row's value comes from data alone,
    // so a non-zero count must mean data.payPersonCost was computed for that filter.
    if (payPersonsCount > 0) {
        ComplexAuditValueRow(
            label = "此付款人成本",
            value = data.payPersonCost,
            valueColor = greenColor,
            labelColor = titleColor,
            bold = bold
        )
    }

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
 * The daily section lists the overall balance first, then the cost group, then the income group.
 * Each group opens with a bold row spaced 12f from the one above.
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
