/*
 * Renders an investment statistics card: a tappable header bar with the account title, a balance
 * line split by a dashed rule, the date range, a body of statistic rows, and a footer bar that
 * toggles the detailed rows. InvestmentStatCard asks investmentDisplayRows to flatten the summary
 * into value rows and category rows. It then draws each one with InvestmentStatLine or
 * InvestmentStatCategory. The caller owns showMore: the footer only calls onToggleShowMore, so the
 * detail rows appear only when the caller passes showMore back as true. Every balance colour
 * follows one rule: a negative amount shows green, and zero or positive shows red.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.iconFontFamily
import cn.valrorio.common.services.displayService

/**
 * With every argument left at its default, the card still renders: account id 0 picks the
 * ledger-wide titles, and the summary rows show whatever the default cells hold. The row list is
 * rebuilt from summary and showMore on every recomposition, so it is not cached.
 */
@Composable
fun InvestmentStatCard(
    account: InvestmentStatAccount = InvestmentStatAccount(),
    summary: InvestmentStatSummaryData = InvestmentStatSummaryData(),
    version: Int = 0,
    startDate: String = "",
    endDate: String = "",
    showMore: Boolean = false,
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {}
) {
    // The red resource fills both bars, the dates and zero or positive amounts. The green resource
    // is used only for negative amounts and for the coloured titles of cost items.
    val red = colorResource(R.color.color_C40000)
    val green = colorResource(R.color.color_279F45)
    val dark = colorResource(R.color.color_333333)
    val gray = colorResource(R.color.color_8B8B8B)
    val secondary = colorResource(R.color.color_606060)
    val line = colorResource(R.color.color_A9A9A9)
    val white = colorResource(R.color.color_FFFFFF)
    val textWhite = Color.White
    // With showMore false, this holds the nine fixed summary rows plus at most six unpaid rows,
    // and no category headers.
    val rows = investmentDisplayRows(summary, showMore, red, green, dark, gray, secondary)
    // This uses the numeric balance, not balanceStr, so the colour can only follow the number. For
    // example, a balance of -3.5 gives green and 0.0 gives red.
    val balanceColor = if (account.balance < 0) green else red
    // Only the footer texts use this style. Together with lineHeight equal to fontSize, dropping
    // the font padding keeps the label and the icon glyph centred in the 20dp bar.
    val textStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

    // The card content is keyed on the version so it is rebuilt when the version changes.
    key(version) {
        Column(modifier = Modifier.fillMaxWidth().background(white)) {
            // The clip comes before background and clickable, so the red fill and the touch ripple
            // both follow the rounded top corners.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                    .background(red)
                    .clickable(onClick = onShowTip),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = accountTitle(account),
                    fontSize = displayService.getFontSize(11f).sp,
                    color = textWhite,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 10.dp, end = 10.dp)
                )
            }
            // The Box stacks the balance Row over a dashed line pinned to its bottom edge, so the
            // rule sits under the text without taking extra height.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .align(Alignment.CenterHorizontally)
                    .height(40.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The title (right-aligned) and the amount (left-aligned) each take half the
                    // width through weight(1f). With 12dp of padding on each, the two texts face
                    // each other across a 24dp gap at the centre.
                    Text(
                        text = accountBalanceTitle(account),
                        fontSize = displayService.getFontSize(12f).sp,
                        color = balanceColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                        modifier = Modifier.weight(1f).padding(end = 12.dp)
                    )
                    // balanceStr is shown as given with the currency suffix. Formatting and sign
                    // come from the caller, not from this code.
                    Text(
                        text = account.balanceStr + "元",
                        fontSize = displayService.getFontSize(12f).sp,
                        color = balanceColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Start,
                        modifier = Modifier.weight(1f).padding(start = 12.dp)
                    )
                }
                DashedHorizontalLine(color = line, modifier = Modifier.align(Alignment.BottomCenter))
            }
            // The texts have no weights, so a long startDate pushes the later texts rightward, and
            // the trailing label is cut with an ellipsis first.
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .align(Alignment.CenterHorizontally)
                    .height(35.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = startDate,
                    color = red,
                    fontSize = displayService.getFontSize(12f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = "至",
                    color = dark,
                    fontSize = displayService.getFontSize(12f).sp,
                    modifier = Modifier.padding(start = 3.dp, end = 3.dp)
                )
                Text(
                    text = endDate,
                    color = red,
                    fontSize = displayService.getFontSize(12f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = "日期范围内的流水统计：",
                    color = dark,
                    fontSize = displayService.getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.padding(start = 3.dp)
                )
            }
            // drawWithContent calls drawContent before drawLine, so the vertical dashed divider is
            // painted over the rows. At width/2 it lines up with the border between the two
            // weight(1f) columns in every InvestmentStatLine.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .align(Alignment.CenterHorizontally)
                    .background(white)
                    .padding(bottom = 5.dp)
                    .drawWithContent {
                        drawContent()
                        // The dash intervals are raw pixels (8px on, 8px off), so dash length does
                        // not scale with screen density, while the stroke width does through dp.
                        drawLine(
                            color = line,
                            start = Offset(size.width / 2f, 0f),
                            end = Offset(size.width / 2f, size.height),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
                        )
                    }
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Rows are drawn in list order, so the order built in investmentDisplayRows is
                    // the order on screen.
                    rows.forEach { row ->
                        when (row) {
                            is InvestmentStatValueRow -> InvestmentStatLine(row.row)
                            is InvestmentStatCategoryRow -> InvestmentStatCategory(row.title)
                        }
                    }
                    // This gap and the Box's 5dp bottom padding end the divider 5dp above the
                    // footer bar.
                    Spacer(Modifier.height(5.dp))
                }
            }
            // The footer mirrors the header bar, with rounded bottom corners and a centred
            // arrangement. A tap only reports the toggle; the label and icon switch only when the
            // caller recomposes with a new showMore.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .clip(RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp))
                    .background(red)
                    .clickable(onClick = onToggleShowMore),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (!showMore) "细分项目统计" else "点击收起",
                    fontSize = displayService.getFontSize(11f).sp,
                    lineHeight = displayService.getFontSize(11f).sp,
                    color = textWhite,
                    style = textStyle,
                    modifier = Modifier.padding(end = 8.dp)
                )
                // The glyph comes from iconFontFamily and is picked by showMore. Its size is a
                // fixed 12.sp and skips displayService.getFontSize, unlike the other texts.
                Text(
                    text = if (showMore) "\uEAB6" else "\uEAB5",
                    fontSize = 12.sp,
                    lineHeight = 12.sp,
                    fontFamily = iconFontFamily,
                    style = textStyle,
                    color = textWhite
                )
            }
        }
    }
}

/**
 * The row height, title indent, weight and colours all come from the InvestmentStatLineRow built
 * by statRow or unpaidRow, so one composable draws both main rows and indented sub-rows.
 */
@Composable
private fun InvestmentStatLine(row: InvestmentStatLineRow) {
    val borderColor = colorResource(R.color.color_F0F0F0)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(row.rowHeight)
            .drawBehind {
                // The line is centred at height minus half its width, so the whole stroke lies
                // inside the row's bottom edge. At density 2, border is 1px, drawn at height-0.5
                // and covering height-1 to height.
                val border = 0.5.dp.toPx()
                drawLine(
                    color = borderColor,
                    start = Offset(0f, size.height - border / 2f),
                    end = Offset(size.width, size.height - border / 2f),
                    strokeWidth = border
                )
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = row.title,
            color = row.titleColor,
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = if (row.bold) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f).padding(start = row.leftPadding)
        )
        // The fixed 13dp start padding keeps values clear of the card's dashed centre divider.
        // Titles indent only by row.leftPadding, which is 14dp for sub-rows.
        Text(
            text = row.value,
            color = row.valueColor,
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = if (row.bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f).padding(start = 13.dp)
        )
    }
}

@Composable
private fun InvestmentStatCategory(title: String) {
    // Category headers are 30dp tall, taller than value rows (23dp) and sub-rows (20dp). They have
    // no bottom border and use a single colour read from resources.
    Row(
        modifier = Modifier.fillMaxWidth().height(30.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun DashedHorizontalLine(color: Color, modifier: Modifier = Modifier) {
    // The Canvas is 1dp tall and the line is drawn at its vertical middle, so the 1dp stroke fills
    // it exactly.
    Canvas(modifier = modifier.fillMaxWidth().height(1.dp)) {
        drawLine(
            color = color,
            start = Offset(0f, size.height / 2f),
            end = Offset(size.width, size.height / 2f),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
        )
    }
}

/**
 * An id above zero means one account; zero or negative selects the ledger-wide title. The name is
 * trimmed, and a blank name falls back to the fixed word, so id 3 with name "  " gives "当前账户流水统计".
 */
private fun accountTitle(account: InvestmentStatAccount): String =
    if (account.id > 0L) {
        "${account.name.trim().ifEmpty { "当前" }}账户流水统计"
    } else {
        "账本流水合计"
    }

/**
 * The same id and blank-name rules as accountTitle apply, so the header and the balance label
 * always agree on whether an account is shown.
 */
private fun accountBalanceTitle(account: InvestmentStatAccount): String =
    if (account.id > 0L) {
        "${account.name.trim().ifEmpty { "当前" }}账户流水总余额:"
    } else {
        "账本流水总余额:"
    }

/**
 * The displayed amount comes from the cell's name text. The numeric value is used only to pick the
 * colour in balanceColor.
 */
private fun nameValueText(cell: InvestmentStatValueCell): String = "${cell.name}元"

/**
 * A whitespace-only field counts as absent, so " " produces no sub-row. The item overloads below
 * apply the same rule to paid, refund and unpaid.
 */
private fun hasUnpaid(cell: InvestmentStatValueCell): Boolean = cell.unpaid.trim().isNotEmpty()

private fun hasPaid(item: InvestmentStatLineItem): Boolean = item.paid.trim().isNotEmpty()

private fun hasRefund(item: InvestmentStatLineItem): Boolean = item.refund.trim().isNotEmpty()

private fun hasUnpaid(item: InvestmentStatLineItem): Boolean = item.unpaid.trim().isNotEmpty()

private fun mutableRowList(): MutableList<InvestmentStatLineRow> = mutableListOf()

/**
 * Defaults give a normal-weight, unindented 23dp row. Only the three balance rows pass bold =
 * true.
 */
private fun statRow(
    title: String,
    value: String,
    titleColor: Color,
    valueColor: Color,
    bold: Boolean = false,
    leftPadding: Dp = 0.dp,
    height: Dp = 23.dp
): InvestmentStatLineRow = InvestmentStatLineRow(title, value, titleColor, valueColor, bold, leftPadding, height)

/**
 * Despite its name, this helper also builds the paid and refund sub-rows. It gives every sub-row
 * the gray colour, a 14dp indent and a 20dp height.
 */
private fun unpaidRow(title: String, value: String, grayColor: Color): InvestmentStatLineRow =
    statRow(title, value, grayColor, grayColor, leftPadding = 14.dp, height = 20.dp)

/**
 * The rows come in a fixed order. First come three groups (period, vehicle, daily), each with a
 * bold balance, a cost total with an optional unpaid row, and an income total with an optional
 * unpaid row. When showMore is true, the detail sections follow, each headed by a category only
 * when it has items.
 */
private fun investmentDisplayRows(
    summary: InvestmentStatSummaryData,
    showMore: Boolean,
    redColor: Color,
    greenColor: Color,
    darkTextColor: Color,
    grayColor: Color,
    secondaryTextColor: Color
): List<InvestmentStatDisplayRow> {
    // The local helpers wrap plain line rows into InvestmentStatValueRow and headers into
    // InvestmentStatCategoryRow, so callers get a single list mixing both kinds.
    val rows = mutableListOf<InvestmentStatDisplayRow>()

    fun addRow(row: InvestmentStatLineRow) {
        rows.add(InvestmentStatValueRow(row))
    }

    fun addRows(items: List<InvestmentStatLineRow>) {
        rows.addAll(items.map { InvestmentStatValueRow(it) })
    }

    fun addCategory(title: String) {
        rows.add(InvestmentStatCategoryRow(title))
    }

    val mainBalanceColor = balanceColor(summary.balance.value, redColor, greenColor)
    addRow(statRow("统计期间流水余额", nameValueText(summary.balance), mainBalanceColor, mainBalanceColor, bold = true))
    addRow(statRow("支出流水总计", nameValueText(summary.allCost), darkTextColor, darkTextColor))
    // The unpaid row appears only when the cell's unpaid text is non-blank, so each group has two
    // to four rows.
    if (hasUnpaid(summary.allCost)) {
        addRow(unpaidRow("剩余未付", "${summary.allCost.unpaid}元", grayColor))
    }
    addRow(statRow("收入流水总计", nameValueText(summary.allSale), darkTextColor, darkTextColor))
    if (hasUnpaid(summary.allSale)) {
        addRow(unpaidRow("剩余未收", "${summary.allSale.unpaid}元", grayColor))
    }
    val carBalanceColor = balanceColor(summary.carBalance.value, redColor, greenColor)
    addRow(statRow("车辆总结余", nameValueText(summary.carBalance), carBalanceColor, carBalanceColor, bold = true))
    addRow(statRow("车辆支出总计", nameValueText(summary.carCost), darkTextColor, darkTextColor))
    if (hasUnpaid(summary.carCost)) {
        addRow(unpaidRow("剩余未付", "${summary.carCost.unpaid}元", grayColor))
    }
    addRow(statRow("车辆收入总计", nameValueText(summary.carSale), darkTextColor, darkTextColor))
    if (hasUnpaid(summary.carSale)) {
        addRow(unpaidRow("剩余未收", "${summary.carSale.unpaid}元", grayColor))
    }
    val dailyBalanceColor = balanceColor(summary.dailyBalance.value, redColor, greenColor)
    addRow(statRow("日常总结余", nameValueText(summary.dailyBalance), dailyBalanceColor, dailyBalanceColor, bold = true))
    addRow(statRow("日常支出总计", nameValueText(summary.dailyCost), darkTextColor, darkTextColor))
    if (hasUnpaid(summary.dailyCost)) {
        addRow(unpaidRow("剩余未付", "${summary.dailyCost.unpaid}元", grayColor))
    }
    addRow(statRow("日常收入总计", nameValueText(summary.dailySale), darkTextColor, darkTextColor))
    if (hasUnpaid(summary.dailySale)) {
        addRow(unpaidRow("剩余未收", "${summary.dailySale.unpaid}元", grayColor))
    }

    if (showMore) {
        // One header covers both vehicle costs and vehicle sales, so it appears when either list
        // has items and is skipped only when both are empty.
        if (summary.costs.isNotEmpty() || summary.sales.isNotEmpty()) {
            addCategory("车辆收支项目流水合计")
        }
        summary.costs.forEach { item ->
            addRow(statRow(item.name, "${item.value}元", greenColor, darkTextColor))
            addRows(investmentPaymentSubRows(item, "已付款流水", "剩余未付", grayColor))
        }
        summary.sales.forEach { item ->
            addRow(statRow(item.name, "${item.value}元", if (item.charge) greenColor else redColor, darkTextColor))
            addRows(investmentPaymentSubRows(item, "已收款流水", "剩余未收", grayColor))
        }
        if (summary.dailyCosts.isNotEmpty() || summary.dailySales.isNotEmpty()) {
            addCategory("日常记账收支项目流水合计")
        }
        summary.dailyCosts.forEach { item ->
            addRow(statRow(item.name, "${item.value}元", greenColor, darkTextColor))
            addRows(investmentPaymentSubRows(item, "已付款流水", "剩余未付", grayColor))
        }
        summary.dailySales.forEach { item ->
            addRow(statRow(item.name, "${item.value}元", redColor, darkTextColor))
            addRows(investmentPaymentSubRows(item, "已收款流水", "剩余未收", grayColor))
        }
        if (summary.hecheItems.isNotEmpty()) {
            addCategory("临时合车流水合计")
        }
        summary.hecheItems.forEach { item ->
            addRow(statRow(item.name, "${item.value}元", if (item.value.contains("-")) greenColor else redColor, darkTextColor))
        }
        if (summary.investItems.isNotEmpty()) {
            addCategory("投资款流水合计")
        }
        summary.investItems.forEach { item ->
            addRow(statRow(item.name, "${item.value}元", if (item.value.contains("-")) greenColor else redColor, darkTextColor))
        }
        if (summary.balanceItems.isNotEmpty()) {
            addCategory("余额变动合计")
        }
        summary.balanceItems.forEach { item ->
            addRow(statRow(item.name, "${item.value}元", secondaryTextColor, darkTextColor))
        }
    }
    return rows
}

/**
 * Sub-rows always come in the order paid, refunded, unpaid, and each appears only if its text is
 * non-blank. Paid "100", blank refund and unpaid "20" give two rows, and all-blank gives an empty
 * list.
 */
private fun investmentPaymentSubRows(
    item: InvestmentStatLineItem,
    paidTitle: String,
    unpaidTitle: String,
    grayColor: Color
): List<InvestmentStatLineRow> {
    val list = mutableRowList()
    if (hasPaid(item)) {
        list.add(unpaidRow(paidTitle, "${item.paid}元", grayColor))
    }
    if (hasRefund(item)) {
        list.add(unpaidRow("已退款流水", "${item.refund}元", grayColor))
    }
    if (hasUnpaid(item)) {
        list.add(unpaidRow(unpaidTitle, "${item.unpaid}元", grayColor))
    }
    return list
}

/**
 * Only values strictly below zero are green, so 0.0 and -0.0 (which is not less than zero) both
 * give red.
 */
private fun balanceColor(value: Double, redColor: Color, greenColor: Color): Color =
    if (value < 0) greenColor else redColor
