package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.services.ComplexDateRange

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
    // When collapsed, the column gets a fixed height and clipToBounds cuts off whatever does not
    // fit. Without the clip, the rows would draw past the fixed height over the content below.
    Column(
        modifier = modifier
            .then(if (!showMore) Modifier.height(collapsedHeight) else Modifier)
            .clipToBounds(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (range.hasVehicleStatistics()) {
            val vehicle = data.currentVehicleSummary(range)
            val hasVehicleData = vehicle.list.isNotEmpty() || vehicle.list2.isNotEmpty()
            // The title depends only on the two line lists. Payer and payee totals can therefore
            // appear without a section title above them.
            if (hasVehicleData) {
                ComplexSectionTitle("车辆统计", blackColor, dashedColor)
            }
            vehicle.payPersonCosts.forEach {
                ComplexRightTitleText("${resolvePayPersonName(it)}付款总计：${it.value}元", blackColor)
            }
            vehicle.payeePersonSales.forEach {
                ComplexRightTitleText("${resolvePayeePersonName(it)}收款总计：${it.value}元", blackColor)
            }
            // This checks applyName and the payer and payee totals as well as the two lists. So a
            // non-blank applyName alone hides this text, even though applyName is never shown
            // here.
            if (data.shouldShowVehicleNoData(range)) {
                ComplexNoDataText(lineNoDataText, grayColor)
            }
            vehicle.list.forEach {
                ComplexAuditValueRow(
                    leftText = it.name,
                    rightText = "${it.value}元",
                    leftColor = blackColor,
                    rightColor = if (vehicle.list2.isEmpty()) grayColor else greenColor
                )
                ComplexLinePaymentRows(it, "已付款", "剩余未付", grayColor)
            }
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
                // A blank or whitespace-only service charge counts as absent, so no fee row is
                // added.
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

        if (range.hasDailyStatistics()) {
            val daily = data.daily
            val hasDailyData = daily.list.isNotEmpty() || daily.list2.isNotEmpty()
            if (hasDailyData) {
                ComplexSectionTitle("日常统计", blackColor, dashedColor)
            }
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
                // The value of per is printed as is, with "%" appended, and is not scaled here.
                ComplexAuditValueRow("支出占比", "${it.per}%", grayColor, leftWidth = 68.dp, topSpacing = 22.dp)
                ComplexAuditValueRow("记账数", "${it.count}笔", grayColor, leftWidth = 68.dp, topSpacing = 22.dp)
            }
            if (daily.list2.isNotEmpty()) {
                ComplexDashedHorizontalLine(
                    color = dashedColor,
                    modifier = Modifier.padding(top = 9.dp, bottom = 4.dp)
                )
            }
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

        // This spacer is the last child, so with a fixed collapsed height it is the first thing
        // clipped away.
        Spacer(modifier = Modifier.height(10.dp))
    }
}

@Composable
private fun ComplexLinePaymentRows(
    item: StatStatisticsLineItem,
    paidLabel: String,
    unpaidLabel: String,
    color: Color
) {
    // Paid and Unpaid show a "是" row, and add the amount row only when the amount is not blank.
    // Partial always shows both amounts in place of "是", with no blank check.
    when (item.paymentState) {
        StatStatisticsPaymentState.None -> Unit
        StatStatisticsPaymentState.Paid -> {
            ComplexAuditValueRow(paidLabel, "是", color, leftWidth = 68.dp, topSpacing = 22.dp)
            if (item.paymentAmount.isNotBlank()) {
                ComplexAuditValueRow("$paidLabel金额", "${item.paymentAmount}元", color, leftWidth = 68.dp, topSpacing = 22.dp)
            }
        }
        StatStatisticsPaymentState.Unpaid -> {
            ComplexAuditValueRow(unpaidLabel, "是", color, leftWidth = 68.dp, topSpacing = 22.dp)
            if (item.paymentLeft.isNotBlank()) {
                ComplexAuditValueRow("$unpaidLabel金额", "${item.paymentLeft}元", color, leftWidth = 68.dp, topSpacing = 22.dp)
            }
        }
        StatStatisticsPaymentState.Partial -> {
            ComplexAuditValueRow(paidLabel, "${item.paymentAmount}元", color, leftWidth = 68.dp, topSpacing = 22.dp)
            ComplexAuditValueRow(unpaidLabel, "${item.paymentLeft}元", color, leftWidth = 68.dp, topSpacing = 22.dp)
        }
    }
}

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
        // The dashed line takes all remaining width through weight(1f), so the title keeps its
        // natural width at the right end.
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

@Composable
private fun ComplexAuditValueRow(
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
        // The line is drawn through the vertical middle of the 1.dp-high canvas. The dash
        // intervals are raw pixels (10 on, 5 off), so the dashes look shorter on denser screens.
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

private fun ComplexDateRange.hasVehicleStatistics(): Boolean {
    return showVehicle
}

private fun ComplexDateRange.hasDailyStatistics(): Boolean {
    return showDaily
}

private fun StatComplexSummaryData.currentVehicleSummary(dateRange: ComplexDateRange): StatVehicleSummaryData {
    // This when is exhaustive over Today, Month and Year. Adding a ComplexDateRange value stops it
    // compiling until that value is mapped here.
    return when (dateRange) {
        ComplexDateRange.Today -> todayVehicle
        ComplexDateRange.Month -> monthVehicle
        ComplexDateRange.Year -> yearVehicle
    }
}

private fun StatComplexSummaryData.shouldShowVehicleNoData(dateRange: ComplexDateRange): Boolean {
    val vehicle = currentVehicleSummary(dateRange)
    return vehicle.applyName.trim().isEmpty() &&
        vehicle.list.isEmpty() &&
        vehicle.list2.isEmpty() &&
        vehicle.payPersonCosts.isEmpty() &&
        vehicle.payeePersonSales.isEmpty()
}

private fun StatComplexSummaryData.shouldShowDailyNoData(dateRange: ComplexDateRange): Boolean {
    // Today checks incomeName and expenseName, while Month and Year check haveMonth and haveYear.
    // In every case, whitespace-only text counts as empty.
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
