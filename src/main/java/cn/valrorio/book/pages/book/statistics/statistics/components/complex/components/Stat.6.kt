package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R

/**
 * Summary over every car in the statistics, stock and sold alike. Only the `all` part of
 * summaryData is read here.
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
    // Person filter rows sit right under the car count here and are highlighted. The sold-only
    // summary puts them, unhighlighted, among the cost rows.
    ComplexPersonFilterRows(data, payPersonsCount, payeePersonsCount, redColor, greenColor, highlight = true)
    ComplexAuditValueRow(label = "所有利润总计", value = data.allEarnings, labelColor = colorResource(R.color.color_606060), bold = true, bottomPadding = 12f)
    ComplexAuditValueRow(label = "总成本", value = data.allCost, labelColor = greenColor, valueColor = grayColor, bold = true)
    ComplexAuditValueRow(label = "已付款总计", value = data.paidCost, labelColor = greenColor)
    ComplexAuditValueRow(label = "剩余未付总计", value = data.surplusCost, labelColor = greenColor)
    ComplexAuditValueRow(label = "总收入", value = data.allSale, labelColor = redColor, valueColor = grayColor, bold = true)
    ComplexAuditValueRow(label = "已收款总计", value = data.paidSale, labelColor = redColor)
    // This fee row is drawn only when hasStatValue accepts the value, so the rows below it move up
    // when it is absent.
    if (hasStatValue(data.paidServiceCharge)) {
        ComplexAuditValueRow(label = "已收款手续费", value = data.paidServiceCharge, labelColor = greenColor)
    }
    ComplexAuditValueRow(label = "剩余未收总计", value = data.surplusSale, labelColor = redColor)
    ComplexAuditValueRow(label = "最大库存成本", value = data.biggerStockCost)
    ComplexAuditValueRow(label = "库存周转率*", value = data.stockRate)
    ComplexAuditValueRow(label = "资金周转率*", value = data.moneyRate)
    ComplexAuditValueRow(label = "最大库存车辆", value = data.biggerStockCars)
    ComplexHecheList(data.heches, redColor, greenColor, blackColor, grayColor, dashedColor)
}

/**
 * Summary over sold cars only, read from summaryData.sold. For staff roles the labels change and
 * the profit-rate row is left out.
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
    // The label colour comes from the earnings value itself through profitValueColor, not from a
    // fixed colour.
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
    if (hasStatValue(data.paidServiceCharge)) {
        ComplexAuditValueRow(label = "已收款手续费", value = data.paidServiceCharge, labelColor = greenColor)
    }
    ComplexAuditValueRow(label = "剩余未收总计", value = data.surplusSale, labelColor = redColor)
    ComplexAuditValueRow(label = "总成本", value = data.allCost, labelColor = greenColor, bold = true)
    // Values arrive as formatted text, so this check matches the exact string "0元". Any other
    // spelling of zero still shows the row.
    if (data.allCostHeche != "0元") {
        ComplexAuditValueRow(label = "不含临时合车人总成本", value = data.allCostHeche)
    }
    ComplexPersonFilterRows(data, payPersonsCount, payeePersonsCount, redColor, greenColor)
    ComplexAuditValueRow(label = "已付款总计", value = data.paidCost, labelColor = greenColor)
    ComplexAuditValueRow(label = "剩余未付总计", value = data.surplusCost, labelColor = greenColor)
    ComplexHecheList(data.heches, redColor, greenColor, blackColor, grayColor, dashedColor)
}
