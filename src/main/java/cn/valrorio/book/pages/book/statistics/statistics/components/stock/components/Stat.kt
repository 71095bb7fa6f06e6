/*
 * Draws a stock statistics card in Compose: a coloured header row, two columns of title and value
 * rows split by a dashed vertical line, and a footer that expands or collapses the card. The card
 * keeps no expand state of its own. showMore comes in as a parameter and the footer only calls
 * onToggleShowMore, so the caller must flip the flag and recompose. While collapsed, each column
 * is clipped to a fixed height; when expanded, it grows to fit its content. Most rows go through
 * StockAuditValueRow, which pairs a fixed-width title with a value whose font shrinks until it
 * fits on one line.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock.components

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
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
import cn.valrorio.common.services.displayService

import coil.compose.AsyncImage

/**
 * Builds the whole card from summaryData and the caller's preformatted cost texts. Header, both
 * columns and footer all get the same showMore, so they switch between collapsed and expanded
 * together.
 */
@Composable
fun StockStatisticsStatCard(
    summaryData: StockComponentsStatStatisticsSummaryData = StockComponentsStatStatisticsSummaryData(),
    showMore: Boolean = false,
    payPersonsCount: Int = 0,
    payeePersonsCount: Int = 0,
    allCostText: String = "",
    allCostValue: String = "",
    allCostColor: Color? = null,
    noHecheCostText: String = "",
    noHecheCostValue: String = "",
    perCostText: String = "",
    perCostValue: String = "",
    leftHeight: Dp = 165.dp,
    rightHeight: Dp = 165.dp,
    rightNoDataText: String = "暂无详细统计",
    resolvePayPersonName: (StatisticsAmountItem) -> String = { "" },
    resolvePayeePersonName: (StatisticsAmountItem) -> String = { "" },
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {}
) {
    // The header colour comes from the same resource as the green used for cost values, so header,
    // footer and green amounts share one colour.
    val colorHeader = colorResource(id = R.color.color_279F45)
    val colorHeaderText = Color.White
    val colorFFFFFF = colorResource(id = R.color.color_FFFFFF)
    val color272727 = colorResource(id = R.color.color_272727)
    val color8B8B8B = colorResource(id = R.color.color_8B8B8B)
    val colorDCDCDC = colorResource(id = R.color.color_DCDCDC)
    val color279F45 = colorResource(id = R.color.color_279F45)
    val colorC40000 = colorResource(id = R.color.color_C40000)
    // A null allCostColor falls back to green. Callers that pass nothing get the same colour as
    // the other cost rows.
    val allCostColorResolved = allCostColor ?: color279F45

    // Padding comes before clip and background, so the 6dp top gap stays outside the rounded white
    // shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorFFFFFF)
    ) {
        // Tapping anywhere on the header row calls onShowTip; the header itself shows no tip.
        StockStatHeader(
            headerColor = colorHeader,
            headerTextColor = colorHeaderText,
            onShowTip = onShowTip
        )
        // IntrinsicSize.Min makes the row as tall as its taller column. That lets the vertical
        // dashed line use fillMaxHeight and span the full height both when collapsed (the larger
        // of leftHeight and rightHeight) and when expanded (content height).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(top = 5.dp)
                .background(colorFFFFFF)
        ) {
            // Both columns take weight 1f, so they split the width equally around the 1dp divider.
            StockStatLeftColumn(
                data = summaryData,
                showMore = showMore,
                payPersonsCount = payPersonsCount,
                payeePersonsCount = payeePersonsCount,
                collapsedHeight = leftHeight,
                allCostText = allCostText,
                allCostValue = allCostValue,
                allCostColor = allCostColorResolved,
                noHecheCostText = noHecheCostText,
                noHecheCostValue = noHecheCostValue,
                perCostText = perCostText,
                perCostValue = perCostValue,
                redColor = colorC40000,
                greenColor = color279F45,
                blackColor = color272727,
                grayColor = color8B8B8B,
                dashedColor = colorDCDCDC,
                modifier = Modifier.weight(1f)
            )
            // The divider is 1dp wide and fills the row height, which the intrinsic measure on the
            // row sets.
            StockDashedVerticalLine(
                color = colorDCDCDC,
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
            )
            StockStatRightColumn(
                data = summaryData,
                showMore = showMore,
                collapsedHeight = rightHeight,
                rightNoDataText = rightNoDataText,
                resolvePayPersonName = resolvePayPersonName,
                resolvePayeePersonName = resolvePayeePersonName,
                redColor = colorC40000,
                greenColor = color279F45,
                blackColor = color272727,
                grayColor = color8B8B8B,
                dashedColor = colorDCDCDC,
                modifier = Modifier.weight(1f)
            )
        }
        // The footer reads the same showMore as the columns, so its label and arrow always match
        // the state the columns are drawn in.
        StockStatFooter(
            showMore = showMore,
            headerColor = colorHeader,
            headerTextColor = colorHeaderText,
            onToggleShowMore = onToggleShowMore
        )
    }
}

/**
 * Has the same parameters and defaults as StockStatisticsStatCard and passes every argument
 * through unchanged, so both produce the same card.
 */
@Composable
fun CashbookStatisticsStockStatCard(
    summaryData: StockComponentsStatStatisticsSummaryData = StockComponentsStatStatisticsSummaryData(),
    showMore: Boolean = false,
    payPersonsCount: Int = 0,
    payeePersonsCount: Int = 0,
    allCostText: String = "",
    allCostValue: String = "",
    allCostColor: Color? = null,
    noHecheCostText: String = "",
    noHecheCostValue: String = "",
    perCostText: String = "",
    perCostValue: String = "",
    leftHeight: Dp = 165.dp,
    rightHeight: Dp = 165.dp,
    rightNoDataText: String = "暂无详细统计",
    resolvePayPersonName: (StatisticsAmountItem) -> String = { "" },
    resolvePayeePersonName: (StatisticsAmountItem) -> String = { "" },
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {}
) {
    StockStatisticsStatCard(
        summaryData = summaryData,
        showMore = showMore,
        payPersonsCount = payPersonsCount,
        payeePersonsCount = payeePersonsCount,
        allCostText = allCostText,
        allCostValue = allCostValue,
        allCostColor = allCostColor,
        noHecheCostText = noHecheCostText,
        noHecheCostValue = noHecheCostValue,
        perCostText = perCostText,
        perCostValue = perCostValue,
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
 * Header strip of fixed 20dp height. Its two single-line labels are pushed to opposite ends by
 * SpaceBetween.
 */
@Composable
private fun StockStatHeader(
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
        // Font sizes pass through displayService.getFontSize before being turned into sp, so the
        // shown size can differ from the literal 11.
        Text(
            modifier = Modifier.padding(start = 10.dp),
            text = "库存统计说明*",
            color = headerTextColor,
            fontSize = displayService.getFontSize(11f).sp,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            modifier = Modifier.padding(end = 10.dp),
            text = "○总成本组成",
            color = headerTextColor,
            fontSize = displayService.getFontSize(11f).sp,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Footer strip that tells the user whether a tap will expand or collapse. The tap only reports
 * through onToggleShowMore.
 */
@Composable
private fun StockStatFooter(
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
        // The label shows the action a tap would take: the expand prompt while collapsed, the
        // collapse prompt while expanded.
        Text(
            modifier = Modifier.padding(end = 8.dp),
            text = if (!showMore) "点击展开显示" else "点击收起",
            color = headerTextColor,
            fontSize = displayService.getFontSize(11f).sp,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The icon glyph switches on showMore together with the label text, with a size of 12.
        Icon(
            if (showMore) "\ueab6" else "\ueab5",
            12f,
            headerTextColor
        )
    }
}

/**
 * Left column: stock totals, cost and income summaries, stock-age rows, then the per-person list.
 * Without showMore it is held at collapsedHeight and clipToBounds cuts off whatever lies below.
 */
@Composable
private fun StockStatLeftColumn(
    data: StockComponentsStatStatisticsSummaryData,
    showMore: Boolean,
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
    // The height limit must come before clipToBounds. Without the clip, rows past collapsedHeight
    // would draw over the footer.
    Column(
        modifier = modifier
            .then(if (!showMore) Modifier.height(collapsedHeight) else Modifier)
            .clipToBounds()
    ) {
        // The first two rows are always drawn, even when their values are empty.
        StockAuditValueRow("总库存", data.stockCars, isBold = true)
        StockAuditValueRow(perCostText, perCostValue, valueColor = greenColor)
        StockDashedHorizontalLine(
            color = dashedColor,
            modifier = Modifier.padding(top = 9.dp, bottom = 4.dp)
        )
        StockAuditValueRow(allCostText, allCostValue, valueColor = allCostColor, isBold = true)
        // Compared as an exact string, without the trimming hasStatValue does. A value of " 0元" or
        // "0" still shows the row.
        if (data.allCostHeche != "0元") {
            StockAuditValueRow(noHecheCostText, noHecheCostValue, valueColor = greenColor)
        }
        // The pay and payee rows depend on the counts passed in, not on data, so a caller with
        // zero counts hides them even when payPersonCost is set.
        if (payPersonsCount > 0) {
            StockAuditValueRow("此付款人成本", data.payPersonCost, valueColor = greenColor, isBold = true)
        }
        if (payeePersonsCount > 0) {
            StockAuditValueRow("此收款人收入", data.payeePersonSale, valueColor = redColor, isBold = true)
        }
        // Paid and unpaid cost totals are always drawn, in grey titles with green values.
        StockAuditValueRow("已付款总计", data.paidCost, valueColor = greenColor, titleColor = grayColor)
        StockAuditValueRow("剩余未付总计", data.surplusCost, valueColor = greenColor, titleColor = grayColor)
        // The income divider and total appear when either sale field is non-blank, even "0元". The
        // sub-rows below use hasStatValue instead. For example, paidSale "0元" with surplusSale ""
        // shows the divider and 总收入 but neither sub-row.
        if (data.paidSale.trim().isNotEmpty() || data.surplusSale.trim().isNotEmpty()) {
            StockDashedHorizontalLine(
                color = dashedColor,
                modifier = Modifier.padding(top = 9.dp, bottom = 4.dp)
            )
            StockAuditValueRow("总收入", data.allSale, valueColor = redColor, isBold = true)
        }
        // Each income detail row is shown only when hasStatValue finds a non-zero, non-blank
        // value.
        if (data.paidSale.hasStatValue()) {
            StockAuditValueRow("已收款总计", data.paidSale, valueColor = redColor, titleColor = grayColor)
        }
        if (data.paidServiceCharge.hasStatValue()) {
            StockAuditValueRow(
                "已收款手续费",
                data.paidServiceCharge,
                valueColor = greenColor,
                titleColor = grayColor
            )
        }
        if (data.surplusSale.hasStatValue()) {
            StockAuditValueRow("剩余未收总计", data.surplusSale, valueColor = redColor, titleColor = grayColor)
        }
        // The stock-age block always follows its divider, whatever the income section showed.
        StockDashedHorizontalLine(
            color = dashedColor,
            modifier = Modifier.padding(top = 9.dp, bottom = 4.dp)
        )
        StockAuditValueRow("平均库龄", data.stockPerDay)
        StockAuditValueRow("最短库龄", data.stockShortestDay)
        StockAuditValueRow("最长库龄", data.stockLongestDay)
        // Draws nothing at all, not even its divider, when data.heches is empty.
        StockHecheList(
            list = data.heches,
            greenColor = greenColor,
            redColor = redColor,
            blackColor = blackColor,
            grayColor = grayColor,
            dashedColor = dashedColor
        )
        // Bottom spacer that keeps the last row off the card edge when expanded.
        Spacer(modifier = Modifier.height(10.dp))
    }
}

/**
 * Adds a divider, a bold caption and one section per item, in list order.
 */
@Composable
private fun StockHecheList(
    list: List<StatisticsHecheItem>,
    greenColor: Color,
    redColor: Color,
    blackColor: Color,
    grayColor: Color,
    dashedColor: Color
) {
    // The early return keeps an empty list from leaving a lone divider and caption.
    if (list.isEmpty()) {
        return
    }
    StockDashedHorizontalLine(
        color = dashedColor,
        modifier = Modifier.padding(top = 9.dp, bottom = 9.dp)
    )
    Text(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, bottom = 3.dp),
        text = "统计日期内包含以下临时合车人",
        color = blackColor,
        fontSize = displayService.getFontSize(10f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Start
    )
    list.forEach { item ->
        StockHecheSection(
            item = item,
            greenColor = greenColor,
            redColor = redColor,
            blackColor = blackColor,
            grayColor = grayColor
        )
    }
}

/**
 * One person block: an optional round avatar and a name on one row, then count, stock age and
 * invested amount, plus the profit rows the item flags switch on.
 */
@Composable
private fun StockHecheSection(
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
        // The avatar loads asynchronously by URL string and only when portrait is non-blank. A
        // blank portrait adds no image slot at all.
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
        // Without an avatar the name takes the 10dp start padding the image would have had, so
        // names line up with the rows below. The name width is capped at 135dp and the text
        // ellipsized.
        Text(
            modifier = Modifier
                .width(135.dp)
                .padding(start = if (item.portrait.trim().isEmpty()) 10.dp else 0.dp),
            text = item.nickname + if (item.userId > 0L) "" else "(账本外成员)",
            color = blackColor,
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
    StockAuditValueRow("临时合车数量", item.count, valueColor = grayColor)
    StockAuditValueRow("平均库龄", item.stockPerDay, valueColor = grayColor)
    StockAuditValueRow("TA投入总金额", item.allMoney, valueColor = grayColor)
    // allProfit turns green when its text contains "-" anywhere, read as a negative amount;
    // otherwise it stays grey.
    if (item.showAllProfit) {
        StockAuditValueRow(
            item.allProfitName,
            item.allProfit,
            valueColor = if (item.allProfit.contains("-")) greenColor else grayColor
        )
    }
    // profit uses the same minus-sign test, but non-negative values are red instead of grey,
    // matching the red used for income.
    if (item.showProfit) {
        StockAuditValueRow(
            item.profitName,
            item.profit,
            valueColor = if (item.profit.contains("-")) greenColor else redColor
        )
    }
}

/**
 * Right column: per-person pay and receive totals, then cost lines in list and income lines in
 * list2, each followed by its indented payment detail rows. Collapsing and clipping work as in the
 * left column.
 */
@Composable
private fun StockStatRightColumn(
    data: StockComponentsStatStatisticsSummaryData,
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
        // One right-aligned line per pay person. The name comes from the caller's resolver, and
        // "元" is appended to item.value.
        data.payPersonCosts.forEach { item ->
            StockRightTitleText(
                "${resolvePayPersonName(item)}付款总计：${item.value}元",
                blackColor
            )
        }
        data.payeePersonSales.forEach { item ->
            StockRightTitleText(
                "${resolvePayeePersonName(item)}收款总计：${item.value}元",
                blackColor
            )
        }
        // The no-data placeholder depends only on list and list2. The person total lines above it
        // can still be drawn alongside it.
        if (data.list.isEmpty() && data.list2.isEmpty()) {
            StockNoDataText(rightNoDataText, grayColor)
        }
        // Cost titles are grey when there are no income lines and green when list2 is present,
        // which tells the two groups apart.
        data.list.forEach { item ->
            StockAuditValueRow(
                title = item.name,
                value = "${item.value}元",
                valueColor = blackColor,
                titleColor = if (data.list2.isEmpty()) grayColor else greenColor,
                titleWidth = 73.dp,
                leftMargin = 10.dp
            )
            // Cost lines use the paid and unpaid captions for payments; income lines below pass
            // the received captions.
            StockLinePaymentRows(item, paidTitle = "已付款", unpaidTitle = "剩余未付", grayColor = grayColor)
        }
        // The divider goes in whenever list2 has items, even when list is empty and nothing sits
        // above it.
        if (data.list2.isNotEmpty()) {
            StockDashedHorizontalLine(
                color = dashedColor,
                modifier = Modifier.padding(top = 9.dp, bottom = 4.dp)
            )
        }
        data.list2.forEach { item ->
            StockAuditValueRow(
                title = item.name,
                value = "${item.value}元",
                valueColor = blackColor,
                titleColor = redColor,
                titleWidth = 73.dp,
                leftMargin = 10.dp
            )
            StockLinePaymentRows(item, paidTitle = "已收款", unpaidTitle = "剩余未收", grayColor = grayColor)
            // The service charge row is added only for non-blank values. Like the other detail
            // rows, it takes a 22dp margin and a 68dp title, which puts its value column at 90dp
            // against 83dp for the main rows.
            if (item.serviceCharge.trim().isNotEmpty()) {
                StockAuditValueRow(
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
 * Shows up to three detail rows for one line item: paid, refunded and unpaid, in that order. Each
 * field is appended with "元", so the fields are expected to hold bare numbers.
 */
@Composable
private fun StockLinePaymentRows(
    item: StatisticsLineItem,
    paidTitle: String,
    unpaidTitle: String,
    grayColor: Color
) {
    // Each row is skipped only when its field is blank. Unlike hasStatValue, a "0" here still
    // shows as "0元".
    if (item.paid.trim().isNotEmpty()) {
        StockAuditValueRow(
            paidTitle,
            "${item.paid}元",
            valueColor = grayColor,
            titleWidth = 68.dp,
            leftMargin = 22.dp
        )
    }
    if (item.refund.trim().isNotEmpty()) {
        StockAuditValueRow(
            "已退款",
            "${item.refund}元",
            valueColor = grayColor,
            titleWidth = 68.dp,
            leftMargin = 22.dp
        )
    }
    if (item.unpaid.trim().isNotEmpty()) {
        StockAuditValueRow(
            unpaidTitle,
            "${item.unpaid}元",
            valueColor = grayColor,
            titleWidth = 68.dp,
            leftMargin = 22.dp
        )
    }
}

/**
 * Single-line, right-aligned bold text that ellipsizes when the resolved name and amount are too
 * long for the column.
 */
@Composable
private fun StockRightTitleText(
    text: String,
    color: Color
) {
    Text(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        text = text,
        color = color,
        fontSize = displayService.getFontSize(11f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * A fixed 150dp box with the message centred. With the default 165dp collapsed height, it fits
 * inside a collapsed column.
 */
@Composable
private fun StockNoDataText(
    text: String,
    grayColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp),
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
 * Shared row for titles and values. The title has a fixed width after leftMargin, so values in
 * rows with the same width and margin start on one vertical line. The value takes the rest of the
 * row.
 */
@Composable
private fun StockAuditValueRow(
    title: String,
    value: String,
    valueColor: Color? = null,
    titleColor: Color? = null,
    isBold: Boolean = false,
    titleWidth: Dp = 73.dp,
    leftMargin: Dp = 10.dp
) {
    // Null colours fall back to resources. A bold row's title defaults to dark text and a normal
    // row's title to grey.
    val resolvedValueColor = valueColor ?: colorResource(id = R.color.color_272727)
    val resolvedTitleColor = titleColor ?: colorResource(
        id = if (isBold) R.color.color_272727 else R.color.color_8B8B8B
    )
    val valueFontSize = displayService.getFontSize(11f)
    val valueMinFontSize = displayService.getFontSize(7f)
    // Keyed on value and the full size, so new text or a changed scale starts again from the full
    // size instead of a size shrunk for older text.
    val valueFontSizeState = remember(value, valueFontSize) { mutableFloatStateOf(valueFontSize) }
    // Kept across value changes because it has no keys. It starts at 0, so the first measured
    // width always counts as a change.
    val lastLayoutWidth = remember { mutableIntStateOf(0) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
    ) {
        Text(
            modifier = Modifier
                .padding(start = leftMargin)
                .width(titleWidth),
            text = title,
            color = resolvedTitleColor,
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = displayService.getFontSize(13f).sp
        )
        // Value shrinks in 0.5 steps down to the minimum size until it fits on one line;
        // a width change restarts from the full size.
        Text(
            modifier = Modifier
                .weight(1f)
                .onSizeChanged { size ->
                    if (size.width != lastLayoutWidth.intValue) {
                        // A new width resets to the full size, so a wider layout can use a larger
                        // font again. The shrink loop then runs anew from onTextLayout.
                        lastLayoutWidth.intValue = size.width
                        valueFontSizeState.floatValue = valueFontSize
                    }
                },
            text = value,
            color = resolvedValueColor,
            fontSize = valueFontSizeState.floatValue.sp,
            fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            onTextLayout = { layoutResult ->
                if (layoutResult.didOverflowWidth && valueFontSizeState.floatValue > valueMinFontSize) {
                    // Each overflowing layout lowers the size by 0.5, which recomposes and lays
                    // the text out again until it fits or reaches the minimum. For example, with a
                    // full size of 11 and a minimum of 7, a value that never fits takes eight
                    // steps down to 7 and then stops, clipped.
                    valueFontSizeState.floatValue = (valueFontSizeState.floatValue - 0.5f)
                        .coerceAtLeast(valueMinFontSize)
                }
            }
        )
    }
}

/**
 * Dashed rule across the full width in a 1dp-high canvas, drawn through the middle of that height.
 */
@Composable
private fun StockDashedHorizontalLine(
    color: Color,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
    ) {
        // The dash pattern is 8 pixels on and 8 off in raw pixels, so the dashes look shorter on
        // denser screens; the stroke width is converted from 1dp.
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
 * Draws its line down the horizontal centre of whatever size the caller gives it. Without a height
 * from the modifier, there is nothing to draw.
 */
@Composable
private fun StockDashedVerticalLine(
    color: Color,
    modifier: Modifier = Modifier
) {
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

/**
 * Decides whether an amount counts as present. The text is trimmed first, then empty, "0元" and "0"
 * are rejected. " 0元 " returns false, while "0.00元" returns true because only those exact strings
 * are rejected.
 */
private fun String.hasStatValue(): Boolean {
    val text = trim()
    return text.isNotEmpty() && text != "0元" && text != "0"
}
