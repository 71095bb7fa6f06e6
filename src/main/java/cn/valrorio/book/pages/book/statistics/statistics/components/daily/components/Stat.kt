/*
 * Builds a daily bookkeeping statistics card in Compose: a clickable header strip, then a row with
 * a left summary column and a right per-item breakdown column split by a dashed vertical divider,
 * then a clickable footer strip. The card keeps no expansion state of its own. The caller passes
 * showMore, flips it in onToggleShowMore, and both columns read it to decide whether to apply
 * their collapsed height. Every label/value line is drawn by DailyAuditValueRow, which remembers
 * its own value font size and lowers it over successive layouts until the value fits on one line.
 * Colors come from app resources, and font sizes are scaled through displayService.getFontSize.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily.components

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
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
import cn.valrorio.common.services.displayService

/**
 * 日常记账统计汇总卡片
 *
 * 左侧展示账目汇总（日常记账/总结余/总支出/总收入及其明细），右侧展示"总收支组成"明细。
 * 未展开时左右两列分别限制为 leftHeight / rightHeight，超出部分被裁切。
 *
 * 数值字号以 getFontSize(11f) 为基准：若数值宽度溢出则每次缩小 0.5，最小不小于 getFontSize(7f)；
 * 数值区域宽度变化时恢复为基准字号。
 *
 * @param summaryData 汇总数据
 * @param showMore 是否展开显示全部内容
 * @param leftHeight 未展开时左侧列高度
 * @param rightHeight 未展开时右侧列高度
 * @param rightNoDataText 右侧无数据占位文案
 * @param onShowTip 点击顶部"日常记账统计说明"
 * @param onToggleShowMore 点击底部"点击展开显示/点击收起"
 */
@Composable
fun DailyStatisticsStatCard(
    summaryData: DailySummaryData = DailySummaryData(),
    showMore: Boolean = false,
    leftHeight: Dp = 210.dp,
    rightHeight: Dp = 210.dp,
    rightNoDataText: String = "暂无详细统计",
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {}
) {
    // Resolved once here and handed down, so the strips and both columns share one palette;
    // headerColor and red read the same resource.
    val headerColor = colorResource(id = R.color.color_C40000)
    val white = colorResource(id = R.color.color_FFFFFF)
    val black = colorResource(id = R.color.color_272727)
    val gray = colorResource(id = R.color.color_8B8B8B)
    val dashed = colorResource(id = R.color.color_DCDCDC)
    val green = colorResource(id = R.color.color_279F45)
    val red = colorResource(id = R.color.color_C40000)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(white)
    ) {
        DailyStatHeader(
            headerColor = headerColor,
            headerTextColor = Color.White,
            onShowTip = onShowTip
        )

        // IntrinsicSize.Min gives the row a definite height, the larger of the two columns'
        // intrinsic heights. The divider's fillMaxHeight then draws a line as tall as the taller
        // column, since the Canvas has no content height of its own.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(top = 5.dp)
                .background(white),
            verticalAlignment = Alignment.Top
        ) {
            // Both columns use weight(1f), so they split equally whatever width is left after the
            // 1 dp divider.
            DailyStatLeftColumn(
                data = summaryData,
                showMore = showMore,
                collapsedHeight = leftHeight,
                redColor = red,
                greenColor = green,
                dashedColor = dashed,
                modifier = Modifier.weight(1f)
            )

            DailyDashedVerticalLine(
                color = dashed,
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
            )

            DailyStatRightColumn(
                data = summaryData,
                showMore = showMore,
                collapsedHeight = rightHeight,
                rightNoDataText = rightNoDataText,
                redColor = red,
                greenColor = green,
                blackColor = black,
                grayColor = gray,
                dashedColor = dashed,
                modifier = Modifier.weight(1f)
            )
        }

        DailyStatFooter(
            showMore = showMore,
            headerColor = headerColor,
            headerTextColor = Color.White,
            onToggleShowMore = onToggleShowMore
        )
    }
}

/**
 * Forwards every argument unchanged to DailyStatisticsStatCard with the same defaults, so both
 * entry points render identically.
 */
@Composable
fun CashbookStatisticsDailyStatCard(
    summaryData: DailySummaryData = DailySummaryData(),
    showMore: Boolean = false,
    leftHeight: Dp = 210.dp,
    rightHeight: Dp = 210.dp,
    rightNoDataText: String = "暂无详细统计",
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {}
) {
    DailyStatisticsStatCard(
        summaryData = summaryData,
        showMore = showMore,
        leftHeight = leftHeight,
        rightHeight = rightHeight,
        rightNoDataText = rightNoDataText,
        onShowTip = onShowTip,
        onToggleShowMore = onToggleShowMore
    )
}

@Composable
private fun DailyStatHeader(
    headerColor: Color,
    headerTextColor: Color,
    onShowTip: () -> Unit
) {
    // The whole strip is the click target for onShowTip, not only the left label; SpaceBetween
    // pushes the two labels to opposite edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .background(headerColor)
            .clickable { onShowTip() },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "日常记账统计说明*",
            color = headerTextColor,
            fontSize = displayService.getFontSize(11f).sp,
            lineHeight = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 10.dp)
        )

        Text(
            text = "○总收支组成",
            color = headerTextColor,
            fontSize = displayService.getFontSize(11f).sp,
            lineHeight = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(end = 10.dp)
        )
    }
}

@Composable
private fun DailyStatFooter(
    showMore: Boolean,
    headerColor: Color,
    headerTextColor: Color,
    onToggleShowMore: () -> Unit
) {
    // The label and arrow are derived only from showMore. If the caller does not update showMore
    // in onToggleShowMore, tapping changes nothing on screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .background(headerColor)
            .clickable { onToggleShowMore() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (!showMore) "点击展开显示" else "点击收起",
            color = headerTextColor,
            fontSize = displayService.getFontSize(11f).sp,
            lineHeight = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(end = 8.dp)
        )
        // 图标字体中的收起/展开箭头
        Icon(
            symbol = if (showMore) "\ueab6" else "\ueab5",
            iconSize = 12f,
            iconColor = headerTextColor
        )
    }
}

@Composable
private fun DailyStatLeftColumn(
    data: DailySummaryData,
    showMore: Boolean,
    collapsedHeight: Dp,
    redColor: Color,
    greenColor: Color,
    dashedColor: Color,
    modifier: Modifier = Modifier
) {
    // When collapsed, the height is forced to collapsedHeight and clipToBounds cuts off rows past
    // it. When expanded, no height modifier is added, so the column grows to fit all rows. The
    // clip follows the height so it uses the forced bounds.
    Column(
        modifier = modifier
            .then(
                if (!showMore) Modifier.height(collapsedHeight) else Modifier
            )
            .clipToBounds()
    ) {
        DailyAuditValueRow(
            title = "日常记账",
            value = data.count,
            valueColor = null,
            titleColor = null,
            bold = true
        )

        // Color is chosen from allProfitVal while the text shown is allProfit, so the two fields
        // must agree; zero counts as non-negative and gets redColor.
        DailyAuditValueRow(
            title = "总结余",
            value = data.allProfit,
            valueColor = if (data.allProfitVal >= 0) redColor else greenColor,
            titleColor = null,
            bold = true
        )

        DailyDashedHorizontalLine(
            color = dashedColor,
            modifier = Modifier.padding(top = 9.dp, bottom = 4.dp)
        )

        DailyAuditValueRow(
            title = "总支出",
            value = data.allCost,
            valueColor = greenColor,
            titleColor = null,
            bold = true
        )

        // These rows pass no colors and bold=false, so DailyAuditValueRow gives them a gray
        // normal-weight title and a dark value.
        DailyAuditValueRow(title = "支出项目", value = data.costItems)
        DailyAuditValueRow(title = "支出记账数", value = data.costCount)
        DailyAuditValueRow(title = "其中退款笔数", value = data.refundCostCount)
        DailyAuditValueRow(title = "其中退款支出", value = data.refundCost)

        DailyDashedHorizontalLine(
            color = dashedColor,
            modifier = Modifier.padding(top = 9.dp, bottom = 4.dp)
        )

        DailyAuditValueRow(
            title = "总收入",
            value = data.allSale,
            valueColor = redColor,
            titleColor = null,
            bold = true
        )

        DailyAuditValueRow(title = "收入项目", value = data.saleItems)
        DailyAuditValueRow(title = "收入记账数", value = data.saleCount)
        DailyAuditValueRow(title = "其中退款笔数", value = data.refundSaleCount)
        DailyAuditValueRow(title = "其中退款收入", value = data.refundSale)

        // Bottom padding; when collapsed it is part of the clipped height and may be cut off.
        Spacer(modifier = Modifier.height(10.dp))
    }
}

@Composable
private fun DailyStatRightColumn(
    data: DailySummaryData,
    showMore: Boolean,
    collapsedHeight: Dp,
    rightNoDataText: String,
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
                if (!showMore) Modifier.height(collapsedHeight) else Modifier
            )
            .clipToBounds(),
        horizontalAlignment = Alignment.Start
    ) {
        // The placeholder appears only when both lists are empty. In that case neither loop draws
        // a row, leaving the 120 dp placeholder plus the bottom spacer.
        if (data.list.isEmpty() && data.list2.isEmpty()) {
            DailyNoDataText(text = rightNoDataText, grayColor = grayColor)
        }

        // Each expense entry yields three rows: name with amount, share, and record count, with
        // the last two indented further. The name is gray when list2 is empty and green otherwise.
        // For example, one expense and no income entries gives a gray name; adding any income
        // entry turns it green.
        data.list.forEach { item ->
            DailyAuditValueRow(
                title = item.name,
                value = "${item.money}元",
                valueColor = blackColor,
                titleColor = if (data.list2.isEmpty()) grayColor else greenColor,
                bold = false,
                titleWidth = 73.dp,
                leftMargin = 10.dp
            )
            DailyAuditValueRow(
                title = "支出占比",
                value = "${item.per}%",
                valueColor = grayColor,
                titleColor = null,
                bold = false,
                titleWidth = 68.dp,
                leftMargin = 22.dp
            )
            DailyAuditValueRow(
                title = "记账数",
                value = "${item.count}笔",
                valueColor = grayColor,
                titleColor = null,
                bold = false,
                titleWidth = 68.dp,
                leftMargin = 22.dp
            )
        }

        // The divider depends only on list2. With list empty and list2 non-empty there is no
        // placeholder, and the column starts with this divider followed by the income rows.
        if (data.list2.isNotEmpty()) {
            DailyDashedHorizontalLine(
                color = dashedColor,
                modifier = Modifier.padding(top = 9.dp, bottom = 4.dp)
            )
        }

        // Income entries mirror the expense layout, but the name title is always redColor
        // regardless of list.
        data.list2.forEach { item ->
            DailyAuditValueRow(
                title = item.name,
                value = "${item.money}元",
                valueColor = blackColor,
                titleColor = redColor,
                bold = false,
                titleWidth = 73.dp,
                leftMargin = 10.dp
            )
            DailyAuditValueRow(
                title = "收入占比",
                value = "${item.per}%",
                valueColor = grayColor,
                titleColor = null,
                bold = false,
                titleWidth = 68.dp,
                leftMargin = 22.dp
            )
            DailyAuditValueRow(
                title = "记账数",
                value = "${item.count}笔",
                valueColor = grayColor,
                titleColor = null,
                bold = false,
                titleWidth = 68.dp,
                leftMargin = 22.dp
            )
        }

        Spacer(modifier = Modifier.height(10.dp))
    }
}

@Composable
private fun DailyNoDataText(
    text: String,
    grayColor: Color
) {
    // Fixed 120 dp height with centered content, so the placeholder sits well inside the default
    // 210 dp collapsed column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = grayColor,
            fontSize = displayService.getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun DailyAuditValueRow(
    title: String,
    value: String,
    valueColor: Color? = null,
    titleColor: Color? = null,
    bold: Boolean = false,
    titleWidth: Dp = 73.dp,
    leftMargin: Dp = 10.dp
) {
    // Null colors fall back: the title is dark when bold and gray otherwise, and the value is
    // always dark. bold also sets the weight of both texts.
    val finalTitleColor = titleColor ?: if (bold) {
        colorResource(id = R.color.color_272727)
    } else {
        colorResource(id = R.color.color_8B8B8B)
    }
    val finalValueColor = valueColor ?: colorResource(id = R.color.color_272727)
    val baseValueFontSize = displayService.getFontSize(11f)
    val minValueFontSize = displayService.getFontSize(7f)

    // Keyed on value and the base size, so new text or a changed scale restarts at the base size.
    // Otherwise the shrunken size survives recomposition.
    val valueFontSizeSp = remember(value, baseValueFontSize) { mutableFloatStateOf(baseValueFontSize) }
    // Not keyed, so it keeps the last measured width across value changes. It starts at 0, so the
    // first real measurement triggers a reset to the base size, which is already in effect.
    val valueMeasuredWidth = remember { mutableIntStateOf(0) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The title has a fixed width and may wrap; only the value text is shrunk to fit.
        Text(
            text = title,
            color = finalTitleColor,
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = displayService.getFontSize(13f).sp,
            modifier = Modifier
                .padding(start = leftMargin)
                .width(titleWidth)
        )

        // weight(1f) gives the value the width left after the title. softWrap=false and maxLines=1
        // turn a too-long value into didOverflowWidth instead of a wrap.
        Text(
            text = value,
            color = finalValueColor,
            fontSize = valueFontSizeSp.floatValue.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = displayService.getFontSize(15f).sp,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                .padding(end = 10.dp)
                .onSizeChanged { size ->
                    if (size.width != valueMeasuredWidth.intValue) {
                        // Because onSizeChanged follows the end padding, this is the text box
                        // width without that padding. The weight fixes that width, so shrinking
                        // the font does not change it, and this reset does not fight the shrink
                        // loop.
                        valueMeasuredWidth.intValue = size.width
                        // After a width change, such as a wider layout, the text starts again from
                        // the base size, so it can grow back instead of keeping a size fitted to a
                        // narrower box.
                        valueFontSizeSp.floatValue = baseValueFontSize
                    }
                },
            overflow = TextOverflow.Clip,
            onTextLayout = { result ->
                if (result.didOverflowWidth && valueFontSizeSp.floatValue > minValueFontSize) {
                    // Each overflowing layout lowers the state by 0.5. That triggers recomposition
                    // and a new layout, and the loop stops once the value fits or reaches the
                    // minimum. Worked example, taking the unscaled sizes 11 and 7: a long value
                    // steps 11 → 10.5 → … → 7, at most eight steps, then stays clipped.
                    valueFontSizeSp.floatValue =
                        (valueFontSizeSp.floatValue - 0.5f).coerceAtLeast(minValueFontSize)
                }
            }
        )
    }
}

@Composable
private fun DailyDashedHorizontalLine(
    color: Color,
    modifier: Modifier = Modifier
) {
    // The line is drawn through the vertical center of a 1 dp-tall full-width box. The dash
    // pattern of 8 on and 8 off is in pixels, so dash length on screen varies with density.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
    ) {
        drawLine(
            color = color,
            start = Offset(0f, size.height / 2f),
            end = Offset(size.width, size.height / 2f),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
        )
    }
}

@Composable
private fun DailyDashedVerticalLine(
    color: Color,
    modifier: Modifier = Modifier
) {
    // This divider has no size of its own; it relies on the caller's width and fillMaxHeight and
    // draws through the horizontal center of that box.
    Canvas(modifier = modifier) {
        drawLine(
            color = color,
            start = Offset(size.width / 2f, 0f),
            end = Offset(size.width / 2f, size.height),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
        )
    }
}
