/*
 * Renders a sold-statistics card: a tappable header bar, two side-by-side columns of label/value
 * rows split by a dashed vertical line, and a footer bar that toggles expansion. All data comes in
 * through the summary data object, two name resolvers and two callbacks. The card keeps no
 * expansion state of its own, so the caller must flip showMore from onToggleShowMore. While
 * collapsed, each column is capped at its own height and clipped; while expanded, each column
 * takes its content height. Every label/value line goes through SoldAuditValueRow, which shrinks
 * its value text to fit one line, and resolveSoldProfitColor picks red, green or black from the
 * sign of the number parsed out of the display string.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

/**
 * Builds the header, the two-column body and the footer from the passed state only. leftHeight and
 * rightHeight apply only while showMore is false. The resolvers are called once per entry of
 * payPersonCosts and payeePersonSales; the defaults return "", so those lines then start with the
 * label.
 */
@Composable
fun SoldStatisticsStatCard(
    summaryData: SoldComponentsStatStatisticsSummaryData = SoldComponentsStatStatisticsSummaryData(),
    showMore: Boolean = false,
    isStaffRole: Boolean = false,
    payPersonsCount: Int = 0,
    payeePersonsCount: Int = 0,
    leftHeight: Dp = 230.dp,
    rightHeight: Dp = 230.dp,
    rightNoDataText: String = "暂无详细统计",
    resolvePayPersonName: (StatisticsAmountItem) -> String = { "" },
    resolvePayeePersonName: (StatisticsAmountItem) -> String = { "" },
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {},
) {
    // The palette is read once and handed down, so both columns and both bars draw with the same
    // colors. primaryColor and redColor resolve the same resource, so the bars and positive values
    // share one color.
    val primaryColor = colorResource(id = R.color.color_C40000)
    val primaryTextColor = Color.White
    val bgColor = colorResource(id = R.color.color_FFFFFF)
    val titleColor = colorResource(id = R.color.color_272727)
    val subtitleColor = colorResource(id = R.color.color_8B8B8B)
    val dividerColor = colorResource(id = R.color.color_DCDCDC)
    val greenColor = colorResource(id = R.color.color_279F45)
    val redColor = colorResource(id = R.color.color_C40000)

    // clip comes before background, so the white fill is cut to the rounded corners, and the top
    // padding stays outside the painted area. In the body Row, height(IntrinsicSize.Min) sizes the
    // row to the taller column, which is what lets the divider's fillMaxHeight span the whole
    // body. Both columns take weight 1f, so they split the width left after the 1dp divider
    // equally.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor)
    ) {
        // 顶部标题栏
        SoldStatHeader(primaryColor, primaryTextColor, onShowTip)

        // 主内容区：左右双列布局
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(top = 5.dp)
                .background(bgColor)
        ) {
            // 左列：收起时按固定高度裁切
            SoldStatLeftColumn(
                summaryData = summaryData,
                showMore = showMore,
                isStaffRole = isStaffRole,
                payPersonsCount = payPersonsCount,
                payeePersonsCount = payeePersonsCount,
                collapsedHeight = leftHeight,
                redColor = redColor,
                greenColor = greenColor,
                blackColor = titleColor,
                grayColor = subtitleColor,
                dashedColor = dividerColor,
                modifier = Modifier.weight(1f)
            )

            // 中间虚线分割
            SoldDashedVerticalLine(
                color = dividerColor,
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
            )

            // 右列
            SoldStatRightColumn(
                summaryData = summaryData,
                showMore = showMore,
                collapsedHeight = rightHeight,
                rightNoDataText = rightNoDataText,
                resolvePayPersonName = resolvePayPersonName,
                resolvePayeePersonName = resolvePayeePersonName,
                redColor = redColor,
                greenColor = greenColor,
                blackColor = titleColor,
                grayColor = subtitleColor,
                dashedColor = dividerColor,
                modifier = Modifier.weight(1f)
            )
        }

        // 底部展开/收起
        SoldStatFooter(showMore, primaryColor, primaryTextColor, onToggleShowMore)
    }
}

/**
 * Every argument goes straight to SoldStatisticsStatCard with the same defaults, so the two entry
 * points render identically.
 */
@Composable
fun CashbookStatisticsSoldStatCard(
    summaryData: SoldComponentsStatStatisticsSummaryData = SoldComponentsStatStatisticsSummaryData(),
    showMore: Boolean = false,
    isStaffRole: Boolean = false,
    payPersonsCount: Int = 0,
    payeePersonsCount: Int = 0,
    leftHeight: Dp = 230.dp,
    rightHeight: Dp = 230.dp,
    rightNoDataText: String = "暂无详细统计",
    resolvePayPersonName: (StatisticsAmountItem) -> String = { "" },
    resolvePayeePersonName: (StatisticsAmountItem) -> String = { "" },
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {},
) {
    SoldStatisticsStatCard(
        summaryData = summaryData,
        showMore = showMore,
        isStaffRole = isStaffRole,
        payPersonsCount = payPersonsCount,
        payeePersonsCount = payeePersonsCount,
        leftHeight = leftHeight,
        rightHeight = rightHeight,
        rightNoDataText = rightNoDataText,
        resolvePayPersonName = resolvePayPersonName,
        resolvePayeePersonName = resolvePayeePersonName,
        onShowTip = onShowTip,
        onToggleShowMore = onToggleShowMore
    )
}

/**
 * The whole 20dp bar is the tap target for onShowTip, not just its texts. SpaceBetween pushes the
 * two labels to opposite ends, each kept 10dp from its edge.
 */
@Composable
private fun SoldStatHeader(
    headerColor: Color,
    headerTextColor: Color,
    onShowTip: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .background(headerColor)
            .clickable(onClick = onShowTip),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Sizes pass through displayService.getFontSize before the conversion to sp, so the
        // rendered size depends on that service's scaling and not only on 11 and 13.
        val headerFontSize = displayService.getFontSize(11f).sp
        val headerLineHeight = displayService.getFontSize(13f).sp
        // A single line with an ellipsis keeps a long label from outgrowing the fixed 20dp bar.
        Text(
            text = "已售统计说明*",
            color = headerTextColor,
            fontSize = headerFontSize,
            lineHeight = headerLineHeight,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(start = 10.dp)
        )
        Text(
            text = "○总利润组成",
            color = headerTextColor,
            fontSize = headerFontSize,
            lineHeight = headerLineHeight,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(end = 10.dp)
        )
    }
}

/**
 * A tap anywhere on the bar calls onToggleShowMore. The label and icon depend only on the showMore
 * passed in, so they change once the caller recomposes with the new value.
 */
@Composable
private fun SoldStatFooter(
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
        // The label follows the current state: the expand prompt while collapsed, the collapse
        // prompt while expanded.
        val action = if (!showMore) "点击展开显示" else "点击收起"
        Text(
            text = action,
            color = headerTextColor,
            fontSize = displayService.getFontSize(11f).sp,
            lineHeight = displayService.getFontSize(13f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(end = 8.dp)
        )
        // The glyph swaps on the same showMore test as the label, so the icon and the text always
        // describe the same action.
        Icon(
            symbol = if (showMore) "\uEAB6" else "\uEAB5",
            iconSize = 12f,
            iconColor = headerTextColor
        )
    }
}

/**
 * Renders a fixed sequence of summary rows in dashed-separated groups, then the heches list. While
 * collapsed, the height cap plus clipToBounds hides whatever does not fit; those rows are still
 * composed, only cut off. isStaffRole renames two rows and removes the margin row. The two counts
 * only decide whether their rows appear; the values come from summaryData.
 */
@Composable
private fun SoldStatLeftColumn(
    summaryData: SoldComponentsStatStatisticsSummaryData,
    showMore: Boolean,
    isStaffRole: Boolean,
    payPersonsCount: Int,
    payeePersonsCount: Int,
    collapsedHeight: Dp,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
    grayColor: Color,
    dashedColor: Color,
    modifier: Modifier = Modifier
) {
    // then() with an empty Modifier leaves the chain unchanged when expanded. clipToBounds follows
    // the height so that overflow is cut at the cap.
    Column(
        modifier = modifier
            .then(if (!showMore) Modifier.height(collapsedHeight) else Modifier)
            .clipToBounds()
    ) {
        SoldAuditValueRow(
            title = "总已售",
            value = summaryData.saleCars,
            valueColor = blackColor,
            bold = true
        )
        // The color follows the sign parsed from the string. For example, "-1,200元" parses to
        // -1200.0 and renders green.
        SoldAuditValueRow(
            title = "平均利润",
            value = summaryData.perEarnings,
            valueColor = resolveSoldProfitColor(summaryData.perEarnings, redColor, greenColor, blackColor)
        )
        SoldDashedHorizontalLine(
            color = dashedColor,
            modifier = Modifier
                .padding(top = 9.dp, bottom = 4.dp)
        )
        // Only the label changes with the role; the value and its sign-based coloring are the same
        // for both.
        SoldAuditValueRow(
            title = if (isStaffRole) "总业绩" else "总利润",
            value = summaryData.earnings,
            valueColor = resolveSoldProfitColor(summaryData.earnings, redColor, greenColor, blackColor),
            bold = true
        )
        // Shown whenever the text has non-whitespace content, so a literal zero still appears
        // here, unlike rows gated by hasStatValue.
        if (summaryData.remainEarnings.trim().isNotEmpty()) {
            SoldAuditValueRow(
                title = "未分配利润",
                value = summaryData.remainEarnings,
                valueColor = resolveSoldProfitColor(summaryData.remainEarnings, redColor, greenColor, blackColor)
            )
        }
        // Staff users get no margin row at all.
        if (!isStaffRole) {
            SoldAuditValueRow(
                title = "总利润率",
                value = summaryData.myProfitPer,
                valueColor = resolveSoldProfitColor(summaryData.myProfitPer, redColor, greenColor, blackColor)
            )
        }
        SoldAuditValueRow(
            title = if (isStaffRole) "我的提成" else "我的利润",
            value = summaryData.myProfit,
            valueColor = resolveSoldProfitColor(summaryData.myProfit, redColor, greenColor, blackColor)
        )
        SoldDashedHorizontalLine(
            color = dashedColor,
            modifier = Modifier
                .padding(top = 9.dp, bottom = 4.dp)
        )
        SoldAuditValueRow(
            title = "平均库龄",
            value = summaryData.stockPerDay,
            valueColor = blackColor,
            bold = true
        )
        SoldAuditValueRow(
            title = "平均成本",
            value = summaryData.perCost,
            valueColor = greenColor
        )
        SoldAuditValueRow(
            title = "平均收入",
            value = summaryData.salePerPrice,
            valueColor = redColor
        )
        SoldDashedHorizontalLine(
            color = dashedColor,
            modifier = Modifier
                .padding(top = 9.dp, bottom = 4.dp)
        )
        SoldAuditValueRow(
            title = "总收入",
            value = summaryData.allSale,
            valueColor = redColor,
            bold = true
        )
        SoldAuditValueRow(
            title = "已收款总计",
            value = summaryData.paidSale,
            valueColor = redColor,
            titleColor = grayColor
        )
        // hasStatValue hides this row when the text is blank, "0" or "0元".
        if (hasStatValue(summaryData.paidServiceCharge)) {
            SoldAuditValueRow(
                title = "已收款手续费",
                value = summaryData.paidServiceCharge,
                valueColor = greenColor,
                titleColor = grayColor
            )
        }
        SoldAuditValueRow(
            title = "剩余未收总计",
            value = summaryData.surplusSale,
            valueColor = redColor,
            titleColor = grayColor
        )
        SoldDashedHorizontalLine(
            color = dashedColor,
            modifier = Modifier
                .padding(top = 9.dp, bottom = 4.dp)
        )
        SoldAuditValueRow(
            title = "总成本",
            value = summaryData.allCost,
            valueColor = greenColor,
            bold = true
        )
        // Gated on non-blank text that is not exactly "0元", so a bare "0" would still show.
        if (summaryData.allCostHeche.trim().isNotEmpty() && summaryData.allCostHeche != "0元") {
            SoldAuditValueRow(
                title = "不含临时合车人总成本",
                value = summaryData.allCostHeche,
                valueColor = greenColor
            )
        }
        // Only the count is checked. When it is positive, the row shows payPersonCost even if that
        // string is empty.
        if (payPersonsCount > 0) {
            SoldAuditValueRow(
                title = "此付款人成本",
                value = summaryData.payPersonCost,
                valueColor = greenColor,
                bold = true
            )
        }
        if (payeePersonsCount > 0) {
            SoldAuditValueRow(
                title = "此收款人收入",
                value = summaryData.payeePersonSale,
                valueColor = redColor,
                bold = true
            )
        }
        SoldAuditValueRow(
            title = "已付款总计",
            value = summaryData.paidCost,
            valueColor = greenColor,
            titleColor = grayColor
        )
        SoldAuditValueRow(
            title = "剩余未付总计",
            value = summaryData.surplusCost,
            valueColor = greenColor,
            titleColor = grayColor
        )
        // Renders nothing when heches is empty, so the column then ends with the payment rows and
        // the spacer.
        SoldHecheList(
            list = summaryData.heches,
            greenColor = greenColor,
            redColor = redColor,
            blackColor = blackColor,
            grayColor = grayColor,
            dashedColor = dashedColor
        )
        Spacer(modifier = Modifier.height(10.dp))
    }
}

/**
 * Returns before drawing anything for an empty list, so the divider and heading appear only
 * together with at least one section.
 */
@Composable
private fun SoldHecheList(
    list: List<StatisticsHecheItem>,
    greenColor: Color,
    redColor: Color,
    blackColor: Color,
    grayColor: Color,
    dashedColor: Color
) {
    if (list.isEmpty()) return
    SoldDashedHorizontalLine(
        color = dashedColor,
        modifier = Modifier
            .padding(top = 9.dp, bottom = 9.dp)
    )
    Text(
        text = "统计日期内包含以下临时合车人",
        color = blackColor,
        fontSize = displayService.getFontSize(10f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Start,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, bottom = 3.dp)
    )
    // One section per entry, in list order. No keys are given, so each entry's composition is tied
    // to its position in the list.
    list.forEach { item ->
        SoldHecheSection(
            item = item,
            greenColor = greenColor,
            redColor = redColor,
            blackColor = blackColor,
            grayColor = grayColor
        )
    }
}

/**
 * Renders one heches entry as a name row followed by its figures. The two profit rows appear only
 * when the item's own flags are set, and they take their titles from the item.
 */
@Composable
private fun SoldHecheSection(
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
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a blank portrait no image is composed and the name gets 10dp start padding instead.
        // Either way the name lines up with the 10dp left margin of the rows below.
        if (item.portrait.trim().isNotEmpty()) {
            AsyncImage(
                model = item.portrait,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp, end = 6.dp)
                    .size(18.dp)
                    .clip(RoundedCornerShape(50)),
                contentScale = ContentScale.Crop
            )
        }
        // The suffix is appended only when userId is zero or negative; a positive id shows the
        // nickname alone. The name is capped at 145dp on one line with an ellipsis.
        Text(
            text = item.nickname + if (item.userId > 0) "" else "(账本外成员)",
            color = blackColor,
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier
                .width(145.dp)
                .padding(start = if (item.portrait.trim().isEmpty()) 10.dp else 0.dp)
        )
    }
    // These three rows always show, in gray, whatever their text.
    SoldAuditValueRow(title = "临时合车数量", value = item.count, valueColor = grayColor)
    SoldAuditValueRow(title = "平均库龄", value = item.stockPerDay, valueColor = grayColor)
    SoldAuditValueRow(title = "TA投入总金额", value = item.allMoney, valueColor = grayColor)
    // The color is chosen by whether "-" appears anywhere in the text, not by parsing it. For
    // example, "-300元" is green and "300元" is gray.
    if (item.showAllProfit) {
        SoldAuditValueRow(
            title = item.allProfitName,
            value = item.allProfit,
            valueColor = if (item.allProfit.contains("-")) greenColor else grayColor
        )
    }
    // Same dash rule, but a profit without a dash shows red rather than gray.
    if (item.showProfit) {
        SoldAuditValueRow(
            title = item.profitName,
            value = item.profit,
            valueColor = if (item.profit.contains("-")) greenColor else redColor
        )
    }
}

/**
 * Lists per-person totals first, then the list entries, then a divider and the list2 entries.
 * Sub-rows use leftMargin 22dp and titleWidth 68dp. They therefore sit 12dp further in, and their
 * values start at 90dp against 83dp for the 10dp/73dp heading rows.
 */
@Composable
private fun SoldStatRightColumn(
    summaryData: SoldComponentsStatStatisticsSummaryData,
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
            .then(if (!showMore) Modifier.height(collapsedHeight) else Modifier)
            .clipToBounds(),
        horizontalAlignment = Alignment.Start
    ) {
        // Each line is the resolved name, the label, the value and "元", aligned to the end.
        summaryData.payPersonCosts.forEach { personCost ->
            SoldRightTitleText(
                text = resolvePayPersonName(personCost) + "付款总计：" + personCost.value + "元",
                color = blackColor
            )
        }
        summaryData.payeePersonSales.forEach { personSale ->
            SoldRightTitleText(
                text = resolvePayeePersonName(personSale) + "收款总计：" + personSale.value + "元",
                color = blackColor
            )
        }
        // The placeholder depends only on list and list2. Person totals above it still render, so
        // the totals and the placeholder can appear together.
        if (summaryData.list.isEmpty() && summaryData.list2.isEmpty()) {
            SoldNoDataText(rightNoDataText, grayColor)
        }
        // Title color shows whether a second list exists: gray when list2 is empty, red when both
        // lists are present, with list2 titles in green.
        summaryData.list.forEach { item ->
            SoldAuditValueRow(
                title = item.name,
                value = item.value + "元",
                valueColor = blackColor,
                titleColor = if (summaryData.list2.isEmpty()) grayColor else redColor,
                titleWidth = 73.dp,
                leftMargin = 10.dp
            )
            SoldLinePaymentRows(
                item = item,
                paidTitle = "已收款",
                unpaidTitle = "剩余未收",
                grayColor = grayColor
            )
            // The fee row appears only for non-blank text, and the unit is appended here, in the
            // same way as for the other amounts in this column.
            if (item.serviceCharge.trim().isNotEmpty()) {
                SoldAuditValueRow(
                    title = "手续费",
                    value = item.serviceCharge + "元",
                    valueColor = greenColor,
                    titleWidth = 68.dp,
                    leftMargin = 22.dp
                )
            }
        }
        // The divider is drawn only when list2 has entries, directly above them.
        if (summaryData.list2.isNotEmpty()) {
            SoldDashedHorizontalLine(
                color = dashedColor,
                modifier = Modifier
                    .padding(top = 9.dp, bottom = 4.dp)
            )
        }
        summaryData.list2.forEach { item ->
            SoldAuditValueRow(
                title = item.name,
                value = item.value + "元",
                valueColor = blackColor,
                titleColor = greenColor,
                titleWidth = 73.dp,
                leftMargin = 10.dp
            )
            // Same breakdown helper as for list, with the pay-side titles.
            SoldLinePaymentRows(
                item = item,
                paidTitle = "已付款",
                unpaidTitle = "剩余未付",
                grayColor = grayColor
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}

/**
 * Shows up to three indented rows for one line item, in the order paid, refund, unpaid, each only
 * when its text is non-blank after trimming. The caller sets the paid and unpaid titles; the
 * refund title is fixed. Each value gets "元" appended.
 */
@Composable
private fun SoldLinePaymentRows(
    item: StatisticsLineItem,
    paidTitle: String,
    unpaidTitle: String,
    grayColor: Color
) {
    if (item.paid.trim().isNotEmpty()) {
        SoldAuditValueRow(
            title = paidTitle,
            value = item.paid + "元",
            valueColor = grayColor,
            titleWidth = 68.dp,
            leftMargin = 22.dp
        )
    }
    if (item.refund.trim().isNotEmpty()) {
        SoldAuditValueRow(
            title = "已退款",
            value = item.refund + "元",
            valueColor = grayColor,
            titleWidth = 68.dp,
            leftMargin = 22.dp
        )
    }
    if (item.unpaid.trim().isNotEmpty()) {
        SoldAuditValueRow(
            title = unpaidTitle,
            value = item.unpaid + "元",
            valueColor = grayColor,
            titleWidth = 68.dp,
            leftMargin = 22.dp
        )
    }
}

/**
 * A bold, end-aligned single line; long text is cut with an ellipsis instead of wrapping.
 */
@Composable
private fun SoldRightTitleText(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        fontSize = displayService.getFontSize(11f).sp,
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
 * A fixed 120dp box with the text centered both ways, so an empty column still has visible height.
 */
@Composable
private fun SoldNoDataText(text: String, grayColor: Color) {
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
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Shared row with a fixed-width title on the left and the value filling the rest on one line. The
 * value font starts at the scaled 11 size. Each layout pass that overflows lowers it by 0.5, which
 * recomposes and lays the text out again, until it fits or reaches the scaled 7 size. If those
 * sizes were 11 and 7, a value that never fits would step 11, 10.5 … 7, which is eight reductions.
 */
@Composable
private fun SoldAuditValueRow(
    title: String,
    value: String,
    valueColor: Color? = null,
    titleColor: Color? = null,
    bold: Boolean = false,
    titleWidth: Dp = 73.dp,
    leftMargin: Dp = 10.dp
) {
    // A color passed by the caller wins. Otherwise the title color depends on bold, with bold rows
    // using the darker resource.
    val finalTitleColor = titleColor ?: colorResource(
        id = if (bold) R.color.color_272727 else R.color.color_8B8B8B
    )
    val finalValueColor = valueColor ?: colorResource(id = R.color.color_272727)

    val baseFontSize = displayService.getFontSize(11f)
    val minFontSize = displayService.getFontSize(7f)

    // Keyed on value and baseFontSize, so new text or a new scale starts again at the base size
    // instead of keeping a size shrunk for older text. This state object is also the key of both
    // callbacks below, so they are rebuilt with it.
    val valueFontSizeState = remember(value, baseFontSize) { mutableFloatStateOf(baseFontSize) }
    var valueFontSize by valueFontSizeState
    // The last width seen for the value Text. It has no key, so it survives value changes, and a
    // reset driven by it happens only when the width actually differs.
    var measuredValueWidth by remember { mutableIntStateOf(0) }

    // Top alignment keeps the value level with the first line of the title, which has no line
    // limit and may wrap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        verticalAlignment = Alignment.Top
    ) {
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

        // 宽度变化时恢复基础字号，重新适配
        val onValueSizeChanged = remember(valueFontSizeState, baseFontSize) {
            // The callback receives the size in pixels and is remembered so the same instance is
            // reused across recompositions.
            fun(intSize: IntSize) {
                // Only width changes trigger a reset. A height-only change, such as one caused by
                // a smaller font, leaves the shrinking in place instead of restarting it in a
                // loop.
                if (intSize.width != measuredValueWidth) {
                    measuredValueWidth = intSize.width
                    // Going back to the base size lets text that was shrunk for a narrow width
                    // grow again when more room appears. The layout callback then shrinks it again
                    // if it still overflows.
                    valueFontSize = baseFontSize
                }
            }
        }

        // 单行溢出时逐步缩小字号，不低于最小字号
        val onTextLayout = remember(valueFontSizeState, minFontSize) {
            // didOverflowWidth can report overflow because the value Text has softWrap off and one
            // line, so wide text runs past the width instead of wrapping.
            fun(layoutResult: TextLayoutResult) {
                if (layoutResult.didOverflowWidth && valueFontSize > minFontSize) {
                    // coerceAtLeast stops at the minimum even when a full step would pass it: for
                    // example, 7.3 becomes 7.0, not 6.8. Once at the minimum, the condition fails
                    // and shrinking stops.
                    valueFontSize = (valueFontSize - 0.5f).coerceAtLeast(minFontSize)
                }
            }
        }

        // Overflow is clipped rather than ellipsized, so at the minimum size the tail is simply
        // cut. weight(1f) gives the value all the width left after the title.
        Text(
            text = value,
            color = finalValueColor,
            fontSize = valueFontSize.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                .onSizeChanged(onValueSizeChanged),
            onTextLayout = onTextLayout
        )
    }
}

/**
 * Draws a 1dp dashed line across the full width at the vertical middle of a 1dp-tall canvas.
 * Callers add spacing around it with padding.
 */
@Composable
private fun SoldDashedHorizontalLine(color: Color, modifier: Modifier = Modifier) {

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
    ) {
        // The dash and gap lengths of 8 are in pixels, not dp, so dashes look shorter on denser
        // screens, while the stroke width is converted from dp.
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
 * Has no size of its own. It shows only because the caller passes width 1dp and fillMaxHeight,
 * with the height coming from the intrinsic-height row.
 */
@Composable
private fun SoldDashedVerticalLine(color: Color, modifier: Modifier = Modifier) {

    Canvas(
        modifier = modifier
    ) {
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
 * After trimming, treats blank text, "0" and "0元" as no value. Any other text, including "0.00",
 * counts as a value.
 */
private fun hasStatValue(value: String): Boolean {
    val text = value.trim()
    return text.isNotEmpty() && text != "0元" && text != "0"
}

/**
 * Maps a display string to red for a positive number, green for a negative one, and black for zero
 * or text that does not parse.
 */
private fun resolveSoldProfitColor(
    value: String,
    redColor: Color,
    greenColor: Color,
    blackColor: Color
): Color {
    // Commas are removed first, then every character except digits, dot and minus. For example,
    // "1,234.50元" becomes "1234.50", which is 1234.5 and renders red; "-12.5%" becomes -12.5,
    // which renders green. Leftovers that are not a valid number, such as "" or "1.2.3", give
    // null.
    val number = value.replace(",", "").replace(Regex("[^0-9.-]"), "").toDoubleOrNull()
    return when {
        // Null and zero both fall back to black, so an empty string renders black.
        number == null || number == 0.0 -> blackColor
        number > 0 -> redColor
        else -> greenColor
    }
}
