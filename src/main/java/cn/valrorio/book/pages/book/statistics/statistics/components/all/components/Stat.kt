/*
 * Draws a two-column statistics card: a clickable header strip, a body row with summary figures on
 * the left and per-person and per-line breakdowns on the right, and a footer strip that toggles
 * expansion. The caller owns the showMore flag, and the card only reports taps through onShowTip
 * and onToggleShowMore, so it changes only when recomposed with a new flag. While collapsed, each
 * column is clipped to its own fixed height. When expanded, both columns grow to fit their
 * content. Every label and value line goes through AllAuditValueRow, and values arrive as
 * preformatted strings that only balanceColor and hasStatValue parse.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

/**
 * Every parameter has a default, so an empty summary renders with the placeholder text on the
 * right. payPersonsCount and payeePersonsCount are never displayed: they only decide whether the
 * two per-person rows appear on the left. The resolve lambdas supply the name prefix for each
 * right-hand total line; the defaults return an empty string, so those lines start directly with
 * the label. leftHeight and rightHeight apply only while showMore is false.
 */
@Composable
fun AllStatisticsStatCard(
    summaryData: StatStatisticsSummaryData = StatStatisticsSummaryData(),
    showMore: Boolean = false,
    payPersonsCount: Int = 0,
    payeePersonsCount: Int = 0,
    leftHeight: Dp = 230.dp,
    rightHeight: Dp = 230.dp,
    rightNoDataText: String = "暂无详细统计",
    resolvePayPersonName: (StatisticsAmountItem) -> String = { "" },
    resolvePayeePersonName: (StatisticsAmountItem) -> String = { "" },
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {}
) {
    // The palette is resolved once here and passed to every child; AllAuditValueRow resolves its
    // own fallback resources only when a color argument is null.
    val mainColor = colorResource(id = R.color.color_606060)
    val mainColorWhite = Color.White
    val bgColor = colorResource(id = R.color.color_FFFFFF)
    val blackColor = colorResource(id = R.color.color_272727)
    val grayColor = colorResource(id = R.color.color_8B8B8B)
    val dashedGrayColor = colorResource(id = R.color.color_DCDCDC)
    val greenColor = colorResource(id = R.color.color_279F45)
    val redColor = colorResource(id = R.color.color_C40000)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The whole header strip is the tap target for onShowTip. Its fixed 20.dp height, together
        // with single-line ellipsized text, keeps the strip from growing with the font size.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .background(mainColor)
                .clickable(onClick = onShowTip),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "全部统计说明*",
                color = mainColorWhite,
                fontSize = getDisplayService().getFontSize(11f).sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                lineHeight = getDisplayService().getFontSize(13f).sp,
                modifier = Modifier.padding(start = 10.dp)
            )
            Text(
                text = "○总计",
                color = mainColorWhite,
                fontSize = getDisplayService().getFontSize(11f).sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                lineHeight = getDisplayService().getFontSize(13f).sp,
                modifier = Modifier.padding(end = 10.dp)
            )
        }
        // IntrinsicSize.Min gives the row a definite height taken from its children, so the
        // divider's fillMaxHeight stretches to the row's height instead of being unbounded.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(top = 5.dp)
                .background(bgColor),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both columns use weight(1f), so they split the width left after the 1.dp divider
            // into equal halves.
            AllStatLeftColumn(
                data = summaryData,
                payPersonsCount = payPersonsCount,
                payeePersonsCount = payeePersonsCount,
                showMore = showMore,
                collapsedHeight = leftHeight,
                redColor = redColor,
                greenColor = greenColor,
                blackColor = blackColor,
                grayColor = grayColor,
                dashedColor = dashedGrayColor,
                modifier = Modifier.weight(1f)
            )
            AllDashedVerticalLine(
                color = dashedGrayColor,
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
            )
            AllStatRightColumn(
                data = summaryData,
                showMore = showMore,
                collapsedHeight = rightHeight,
                rightNoDataText = rightNoDataText,
                resolvePayPersonName = resolvePayPersonName,
                resolvePayeePersonName = resolvePayeePersonName,
                redColor = redColor,
                greenColor = greenColor,
                blackColor = blackColor,
                grayColor = grayColor,
                dashedColor = dashedGrayColor,
                modifier = Modifier.weight(1f)
            )
        }
        // The footer label and icon both follow showMore. Tapping only calls onToggleShowMore, so
        // nothing visible changes until the caller passes the new flag back.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .background(mainColor)
                .clickable(onClick = onToggleShowMore),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (showMore) "点击收起" else "点击展开显示",
                color = mainColorWhite,
                fontSize = getDisplayService().getFontSize(11f).sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                lineHeight = getDisplayService().getFontSize(13f).sp,
                modifier = Modifier.padding(end = 8.dp)
            )
            Icon(symbol = if (showMore) "\ueab6" else "\ueab5", iconSize = 12f, iconColor = mainColorWhite)
        }
    }
}

/**
 * Lays out the left summary as a fixed sequence of sections separated by dashed lines. Some rows
 * appear only under conditions: the per-person counts, a non-trivial paid service charge, and a
 * non-empty heches list.
 */
@Composable
private fun AllStatLeftColumn(
    data: StatStatisticsSummaryData,
    payPersonsCount: Int,
    payeePersonsCount: Int,
    showMore: Boolean,
    collapsedHeight: Dp,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    grayColor: Color,
    dashedColor: Color,
    modifier: Modifier = Modifier
) {
    // The height is applied before clipToBounds, so while collapsed anything past collapsedHeight
    // is cut off inside the column. When expanded, the bare Modifier leaves the height to the
    // content.
    Column(
        modifier = modifier
            .then(
                if (!showMore) {
                    Modifier.height(collapsedHeight)
                } else {
                    Modifier
                }
            )
            .clipToBounds(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AllAuditValueRow(title = "库存已售总计", value = data.allCars, bold = true)
        // The color is read from the text itself. "1,234.50元" parses to 1234.5 and shows in
        // redColor, "-300元" shows in greenColor, and an empty or unparsable string counts as zero
        // and shows in blackColor.
        AllAuditValueRow(
            title = "库存已售结余",
            value = data.allEarnings,
            valueColor = balanceColor(value = data.allEarnings, positiveColor = redColor, zeroColor = blackColor, negativeColor = greenColor)
        )
        AllAuditValueRow(title = "库存周转率", value = data.stockRate)
        AllAuditValueRow(title = "资金周转率", value = data.moneyRate)
        AllDashedHorizontalLine(color = dashedColor, modifier = Modifier.padding(top = 9.dp, bottom = 4.dp))
        // Zero or negative counts hide these rows entirely, even when the summary carries a
        // payPersonCost or payeePersonSale value.
        if (payPersonsCount > 0) {
            AllAuditValueRow(title = "此付款人成本", value = data.payPersonCost, valueColor = greenColor, bold = true)
        }
        if (payeePersonsCount > 0) {
            AllAuditValueRow(title = "此收款人收入", value = data.payeePersonSale, valueColor = redColor, bold = true)
        }
        // The title is bold, but valueBold = false overrides the bold fallback, so the amount
        // stays in normal weight.
        AllAuditValueRow(title = "总成本", value = data.allCost, valueColor = greenColor, bold = true, valueBold = false)
        AllAuditValueRow(title = "已付款总计", value = data.paidCost, valueColor = greenColor)
        AllAuditValueRow(title = "剩余未付总计", value = data.surplusCost, valueColor = greenColor)
        AllDashedHorizontalLine(color = dashedColor, modifier = Modifier.padding(top = 9.dp, bottom = 4.dp))
        AllAuditValueRow(title = "总收入", value = data.allSale, valueColor = redColor, bold = true, valueBold = false)
        AllAuditValueRow(title = "已收款总计", value = data.paidSale, valueColor = redColor)
        // hasStatValue hides the row only for blank text, "0" or "0元" after trimming. "0.00元"
        // still shows.
        if (hasStatValue(data.paidServiceCharge)) {
            AllAuditValueRow(title = "已收款手续费", value = data.paidServiceCharge, valueColor = greenColor)
        }
        AllAuditValueRow(title = "剩余未收总计", value = data.surplusSale, valueColor = redColor)
        AllDashedHorizontalLine(color = dashedColor, modifier = Modifier.padding(top = 9.dp, bottom = 4.dp))
        AllAuditValueRow(title = "最大库存车辆", value = data.biggerStockCars)
        AllAuditValueRow(title = "最大库存成本", value = data.biggerStockCost)
        // The heading is emitted only when there are items. The forEach below draws nothing on an
        // empty list, so no explicit guard is needed there.
        if (data.heches.isNotEmpty()) {
            AllDashedHorizontalLine(color = dashedColor, modifier = Modifier.padding(top = 9.dp, bottom = 9.dp))
            Text(
                text = "统计日期内包含以下临时合车人",
                color = blackColor,
                fontSize = getDisplayService().getFontSize(10f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, bottom = 4.dp)
            )
        }
        data.heches.forEach { item ->
            AllHecheSection(
                item = item,
                greenColor = greenColor,
                redColor = redColor,
                blackColor = blackColor,
                grayColor = grayColor
            )
        }
        // The bottom spacer lies past the clip boundary when the content is taller than
        // collapsedHeight, so it shows only when expanded or when the content is short.
        Spacer(modifier = Modifier.height(10.dp))
    }
}

/**
 * Emits a header row and then value rows as siblings with no wrapping container, so they stack
 * directly inside the caller's Column with the same left alignment as the other summary rows.
 */
@Composable
private fun AllHecheSection(
    item: StatisticsHecheItem,
    greenColor: Color,
    redColor: Color,
    blackColor: Color,
    grayColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A portrait made only of whitespace counts as absent. In that case no image is drawn and
        // the name below takes the 10.dp start padding instead.
        if (item.portrait.trim().isNotEmpty()) {
            AsyncImage(
                model = item.portrait,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp, end = 6.dp)
                    .size(18.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }
        // A userId greater than 0 shows only the nickname; 0 or a negative id appends the suffix.
        // The fixed 145.dp width with ellipsis keeps long names on one line.
        Text(
            text = "${item.nickname}${if (item.userId > 0L) "" else "(账本外成员)"}",
            color = blackColor,
            fontSize = getDisplayService().getFontSize(11f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier
                .width(145.dp)
                .padding(start = if (item.portrait.trim().isEmpty()) 10.dp else 0.dp)
        )
    }
    AllAuditValueRow(title = "临时合车数量", value = item.count, valueColor = grayColor)
    AllAuditValueRow(title = "平均库龄", value = item.stockPerDay, valueColor = grayColor)
    AllAuditValueRow(title = "TA投入总金额", value = item.allMoney, valueColor = grayColor)
    // Both profit rows are shown only when their flags are set. Any "-" in the text, such as
    // "-50元", turns the value green; otherwise allProfit is gray and profit is red.
    if (item.showAllProfit) {
        AllAuditValueRow(
            title = item.allProfitName,
            value = item.allProfit,
            valueColor = if (item.allProfit.contains("-")) greenColor else grayColor
        )
    }
    if (item.showProfit) {
        AllAuditValueRow(
            title = item.profitName,
            value = item.profit,
            valueColor = if (item.profit.contains("-")) greenColor else redColor
        )
    }
}

/**
 * Builds the right breakdown in order: payer total lines, payee total lines, cost lines from list,
 * then income lines from list2. It uses the same collapse-and-clip rule as the left column.
 */
@Composable
private fun AllStatRightColumn(
    data: StatStatisticsSummaryData,
    showMore: Boolean,
    collapsedHeight: Dp,
    rightNoDataText: String,
    resolvePayPersonName: (StatisticsAmountItem) -> String,
    resolvePayeePersonName: (StatisticsAmountItem) -> String,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    grayColor: Color,
    dashedColor: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .then(
                if (!showMore) {
                    Modifier.height(collapsedHeight)
                } else {
                    Modifier
                }
            )
            .clipToBounds(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The total lines do not depend on list or list2, so they can appear above the no-data
        // placeholder.
        data.payPersonCosts.forEach { item ->
            AllRightTitleText(
                text = "${resolvePayPersonName(item)}付款总计：${item.value}元",
                color = blackColor
            )
        }
        data.payeePersonSales.forEach { item ->
            AllRightTitleText(
                text = "${resolvePayeePersonName(item)}收款总计：${item.value}元",
                color = blackColor
            )
        }
        // The 120.dp placeholder appears only when both line lists are empty, whatever the
        // per-person totals hold.
        if (data.list.isEmpty() && data.list2.isEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = rightNoDataText,
                    color = grayColor,
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // Cost titles are gray when no income lines exist and green when both groups are shown,
        // which sets them apart from the red income titles.
        data.list.forEach { item ->
            AllAuditValueRow(
                title = item.name,
                value = "${item.value}元",
                valueColor = blackColor,
                titleColor = if (data.list2.isEmpty()) grayColor else greenColor,
                titleWidth = 73.dp,
                leftMargin = 10.dp
            )
            AllLinePaymentRows(item = item, paidTitle = "已付款", unpaidTitle = "剩余未付", grayColor = grayColor)
        }
        // The divider is drawn whenever list2 has items, even if list is empty. In that case it
        // sits directly under the total lines.
        if (data.list2.isNotEmpty()) {
            AllDashedHorizontalLine(color = dashedColor, modifier = Modifier.padding(top = 9.dp, bottom = 4.dp))
        }
        data.list2.forEach { item ->
            AllAuditValueRow(
                title = item.name,
                value = "${item.value}元",
                valueColor = blackColor,
                titleColor = redColor,
                titleWidth = 73.dp,
                leftMargin = 10.dp
            )
            AllLinePaymentRows(item = item, paidTitle = "已收款", unpaidTitle = "剩余未收", grayColor = grayColor)
            // The service charge sub-row uses the same deeper indent and narrower title as the
            // payment sub-rows, but its amount is green. It is skipped when the text is blank.
            if (item.serviceCharge.trim().isNotEmpty()) {
                AllAuditValueRow(
                    title = "手续费",
                    value = "${item.serviceCharge}元",
                    valueColor = greenColor,
                    titleWidth = 68.dp,
                    leftMargin = 22.dp
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}

/**
 * Adds up to three indented sub-rows, each only when its text is non-blank. Only the refund title
 * is fixed; the caller passes the other two titles, so one helper serves both costs and income.
 * "元" is appended to the raw text.
 */
@Composable
private fun AllLinePaymentRows(
    item: StatisticsLineItem,
    paidTitle: String,
    unpaidTitle: String,
    grayColor: Color
) {
    if (item.paid.trim().isNotEmpty()) {
        AllAuditValueRow(title = paidTitle, value = "${item.paid}元", valueColor = grayColor, titleWidth = 68.dp, leftMargin = 22.dp)
    }
    if (item.refund.trim().isNotEmpty()) {
        AllAuditValueRow(title = "已退款", value = "${item.refund}元", valueColor = grayColor, titleWidth = 68.dp, leftMargin = 22.dp)
    }
    if (item.unpaid.trim().isNotEmpty()) {
        AllAuditValueRow(title = unpaidTitle, value = "${item.unpaid}元", valueColor = grayColor, titleWidth = 68.dp, leftMargin = 22.dp)
    }
}

/**
 * Draws a bold, right-aligned, single-line heading that ellipsizes instead of wrapping.
 */
@Composable
private fun AllRightTitleText(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        fontSize = getDisplayService().getFontSize(11f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
    )
}

/**
 * Draws a title of fixed width followed by a value that takes the remaining width on a single
 * line. The value's font size shrinks until it fits or reaches the minimum.
 */
@Composable
private fun AllAuditValueRow(
    title: String,
    value: String,
    valueColor: Color? = null,
    titleColor: Color? = null,
    bold: Boolean = false,
    valueBold: Boolean? = null,
    titleWidth: Dp = 73.dp,
    leftMargin: Dp = 10.dp
) {
    // With no explicit title color, bold titles use the dark color and the others use gray. The
    // value falls back to the dark color.
    val resolvedTitleColor = titleColor ?: colorResource(if (bold) R.color.color_272727 else R.color.color_8B8B8B)
    val resolvedValueColor = valueColor ?: colorResource(R.color.color_272727)
    // When valueBold is null, the value follows the title's weight. Callers pass false to keep a
    // bold title with a regular value.
    val resolvedValueBold = valueBold ?: bold
    val maxFontSize = getDisplayService().getFontSize(11f)
    val minFontSize = getDisplayService().getFontSize(7f)
    // The size is keyed on the value and the maximum size. Both new text and a changed display
    // size therefore restart shrinking from the maximum. lastTextWidth has no key, so it survives
    // changes of value.
    var resolvedFontSize by remember(value, maxFontSize) { mutableFloatStateOf(maxFontSize) }
    var lastTextWidth by remember { mutableIntStateOf(0) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The title has no line limit, so a long title wraps and makes the row taller, while the
        // value stays on one line.
        Text(
            text = title,
            color = resolvedTitleColor,
            fontSize = getDisplayService().getFontSize(11f).sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = getDisplayService().getFontSize(13f).sp,
            modifier = Modifier
                .padding(start = leftMargin)
                .width(titleWidth)
        )
        // softWrap = false and maxLines = 1 make an overlong value report width overflow, which
        // the layout callback reads. Clip rather than ellipsis means text still too wide at the
        // minimum size is simply cut off.
        Text(
            text = value,
            color = resolvedValueColor,
            fontSize = resolvedFontSize.sp,
            fontWeight = if (resolvedValueBold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            lineHeight = getDisplayService().getFontSize(15f).sp,
            // Shrinks the value text step by step until it fits, down to the minimum size
            onTextLayout = { result ->
                if (result.didOverflowWidth && resolvedFontSize > minFontSize) {
                    // Each overflowing layout lowers the size by 0.5. That change triggers a new
                    // layout and another callback. With a maximum of 11 and a minimum of 7, it
                    // takes at most eight steps to fit or to stop at 7.
                    resolvedFontSize = (resolvedFontSize - 0.5f).coerceAtLeast(minFontSize)
                }
            },
            modifier = Modifier
                .weight(1f)
                .padding(start = 0.dp, end = 0.dp)
                // Restarts from the full size whenever the available width changes
                .onSizeChanged { size ->
                    if (size.width != lastTextWidth) {
                        // The first measurement differs from the initial 0 unless the width is
                        // zero, so the width is recorded then. Later resizes, such as the columns
                        // changing width, reset the size because the old fit no longer applies.
                        lastTextWidth = size.width
                        resolvedFontSize = maxFontSize
                    }
                }
        )
    }
}

@Composable
private fun AllDashedHorizontalLine(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.fillMaxWidth().height(1.dp)) {
        drawLine(
            color = color,
            start = Offset(0f, size.height / 2),
            end = Offset(size.width, size.height / 2),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
        )
    }
}

/**
 * The canvas takes its size entirely from the caller's modifier; the card passes width 1.dp and
 * fillMaxHeight, and the line runs down the horizontal center.
 */
@Composable
private fun AllDashedVerticalLine(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        drawLine(
            color = color,
            start = Offset(size.width / 2, 0f),
            end = Offset(size.width / 2, size.height),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
        )
    }
}

/**
 * Returns false for blank text and for exactly "0" or "0元" after trimming. Any other zero form,
 * such as "0.0", counts as a value.
 */
private fun hasStatValue(value: String): Boolean {
    val trimmed = value.trim()
    return trimmed.isNotEmpty() && trimmed != "0元" && trimmed != "0"
}

private fun balanceColor(value: String, positiveColor: Color, zeroColor: Color, negativeColor: Color): Color {
    // Commas are removed first; then every character except digits, dots and minus signs is
    // stripped. For example, "¥-1,200.5元" becomes "-1200.5".
    val cleaned = value.replace(",", "").replace(Regex("[^0-9.-]"), "")
    // Text that still fails to parse, such as "1.2.3" or "12-5", falls back to 0.0 and gets
    // zeroColor.
    val number = cleaned.toDoubleOrNull() ?: 0.0
    return when {
        number > 0.0 -> positiveColor
        number < 0.0 -> negativeColor
        else -> zeroColor
    }
}
