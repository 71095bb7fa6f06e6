/*
 * Renders a sales-statistics card whose layout and labels depend on whether the viewer counts as a
 * manager, and which shrinks its text until every figure fits on one line. SoldStat works out the
 * manager flag and the statistics permission in the background, then hands them to
 * SoldStatContent. SoldStatContent chooses between the two-row manager layout and the one-row
 * staff layout. Before either is drawn, rememberSoldStatTextScale rebuilds the same value and
 * label strings as SoldStatMeasureItem lists and measures them with a TextMeasurer to find a
 * shared text scale. Both sides call the same label and flag helpers, so a change to a row's items
 * or start paddings has to be made in the composable and in the measurement lists together.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.SoldData
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Public entry point. When bookId is 0 or negative, the current book from bookManagerService is
 * used instead. With the default memberRole, isManagerRole returns false.
 */
@Composable
fun SoldStat(
    bookId: Long = 0,
    status: String = "已售",
    memberRole: String = "成员",
    loading: Boolean = false,
    billData: SoldData = SoldData(),
    hideArrow: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Stays false until the effect resolves a role. It enables the statistics arrow, and only in
    // the manager layout.
    val statAuth = remember { mutableStateOf(false) }
    // In the non-member view, this value alone decides between the manager and staff layouts. It
    // starts false, so the card first composes in the staff layout and may switch once the role
    // lookup finishes.
    val isManager = remember { mutableStateOf(false) }

    // Keyed on all three inputs, so a change to any of them restarts the role resolution and
    // cancels a lookup that is still running.
    LaunchedEffect(bookId, status, memberRole) {
        val targetBookId = currentBookIdForStat(bookId)
        val targetMemberRole = memberRole.trim()

        // With no usable book there is nothing to look up. The arrow stays hidden, and only the
        // member view with a manager route role is treated as a manager.
        if (targetBookId <= 0L) {
            statAuth.value = false
            isManager.value = isMemberStatsView(status) && targetMemberRole.isNotBlank() && isManagerRole(targetMemberRole)
            return@LaunchedEffect
        }

        // resolveManagerRole may read the book through bookService, so the lookup runs on the IO
        // dispatcher and only the results are written back to state afterwards.
        val result = withContext(Dispatchers.IO) {
            val managerRole = resolveManagerRole(
                bookId = targetBookId,
                status = status,
                routeRole = targetMemberRole
            )
            // The first value grants statistics access when the resolved role is a manager role,
            // when no route role was given, or when the route role is itself a manager role. For
            // example, route role "" with book role "成员" gives (true, false): access is granted
            // but the staff layout is used.
            Pair(managerRole || targetMemberRole.isBlank() || isManagerRole(targetMemberRole), managerRole)
        }
        statAuth.value = result.first
        isManager.value = result.second
    }

    SoldStatContent(
        status = status,
        memberRole = memberRole,
        loading = loading,
        billData = billData,
        statAuth = statAuth.value,
        isManager = isManager.value,
        hideArrow = hideArrow,
        modifier = modifier
    )
}

/**
 * Draws the card: a stretched background image, the measured rows on top of it, and an optional
 * loading overlay. The card height follows the same useManagerLayout decision that the text-scale
 * measurement uses.
 */
@Composable
private fun SoldStatContent(
    status: String,
    memberRole: String,
    loading: Boolean,
    billData: SoldData,
    statAuth: Boolean,
    isManager: Boolean,
    hideArrow: Boolean,
    modifier: Modifier = Modifier
) {
    val managerLayout = useManagerLayout(
        status = status,
        memberRole = memberRole,
        isManager = isManager
    )

    // 管理员模式显示两行，卡片更高
    val cardHeight = if (managerLayout) 94.dp else 55.dp

    // The 10dp horizontal padding here sits outside the card box. It is therefore not part of the
    // maxWidth that BoxWithConstraints reports to the scale calculation.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(10.dp, 5.dp, 10.dp, 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight)
                .clip(RoundedCornerShape(7.5.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(R.drawable.stat_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )

            // BoxWithConstraints exposes the card's actual width as maxWidth, which is the only
            // width input to the text-scale search.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The arrow needs three things: it is not hidden by the caller, the manager layout
                // is active, and statistics permission has been granted. Its width is then
                // included in the top-row measurement.
                val displayArrow = !hideArrow && managerLayout && statAuth

                val contentScale = rememberSoldStatTextScale(
                    billData = billData,
                    status = status,
                    memberRole = memberRole,
                    isManager = isManager,
                    showArrow = displayArrow,
                    cardWidth = maxWidth
                )

                if (managerLayout) {
                    SoldStatManagerRows(
                        data = billData,
                        status = status,
                        memberRole = memberRole,
                        isManager = isManager,
                        showArrow = displayArrow,
                        textScale = contentScale
                    )
                } else {
                    SoldStatStaffRow(
                        data = billData,
                        status = status,
                        textScale = contentScale
                    )
                }
            }

            // Declared after the content so it draws on top. matchParentSize covers the card
            // without changing its measured size.
            if (loading) {
                SoldStatLoading(modifier = Modifier.matchParentSize())
            }
        }
    }
}

/**
 * Two 40dp rows inside the 94dp card. Each row uses SpaceBetween, so the groups are pushed apart
 * and any spare width ends up between them. The item order and start paddings here must match the
 * lists in rememberSoldStatTextScale.
 */
@Composable
private fun SoldStatManagerRows(
    data: SoldData,
    status: String,
    memberRole: String,
    isManager: Boolean,
    showArrow: Boolean,
    textScale: Float
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // ====== 第一行：总售 / 总利润 / 平均库龄 / 箭头 ======
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(start = 12.dp, end = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The first group holds total sold and total profit. It is one child of the
            // SpaceBetween row, so the 15dp padding stays fixed and does not stretch.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                StatItemComp(
                    value = "${data.allCars}辆",
                    label = "总售",
                    textScale = textScale
                )

                StatItemComp(
                    value = normalizeDisplayValue(data.allMoney),
                    label = "总利润(元)",
                    singleLineValue = true,
                    textScale = textScale,
                    modifier = Modifier.padding(start = 15.dp)
                )
            }

            StatItemComp(
                value = normalizeDisplayValue(data.perDays) + "天",
                label = "平均库龄",
                textScale = textScale
            )

            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the remaining undistributed profit when it is non-zero; otherwise it shows
                // the average profit per car. Value and label use the same test, so they always
                // change together.
                StatItemComp(
                    value = managerAverageValue(data),
                    label = managerAverageLabel(data),
                    hAlign = Alignment.End,
                    singleLineValue = true,
                    textScale = textScale
                )

                if (showArrow) {
                    SoldStatisticsArrow(
                        modifier = Modifier.padding(start = 5.dp),
                        textScale = textScale
                    )
                }
            }
        }

        // ====== 第二行：收车 / 售车 / 利润 / 待审批或未收未付 ======
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(start = 12.dp, end = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                StatItemComp(
                    value = "${data.getCars}辆",
                    label = if (isMemberStatsView(status)) "TA收" else "我收",
                    textScale = textScale
                )

                StatItemComp(
                    value = "${data.soldCars}辆",
                    label = if (isMemberStatsView(status)) "TA售" else "我售",
                    textScale = textScale,
                    modifier = Modifier.padding(start = 7.5.dp)
                )

                StatItemComp(
                    value = normalizeDisplayValue(data.myMoney),
                    label = managerProfitLabel(status, memberRole, isManager),
                    singleLineValue = true,
                    textScale = textScale,
                    modifier = Modifier.padding(start = 7.5.dp)
                )
            }

            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The two slots on the right depend on showSoldApprovalFlag and showSoldSaleFlag.
                // If the sale flag is false, the approval flag is true, so the two slots never
                // both show the unpaid cost. For example, unreceived "0", unpaid "200" and
                // approval "50" display approval 50 and then unpaid 200. Unreceived "0", unpaid
                // "200" and approval "0" display unpaid 200 and then unreceived 0.
                if (showSoldApprovalFlag(data)) {
                    StatItemComp(
                        value = approvalText(data),
                        label = "待审批总计(元)",
                        hAlign = Alignment.CenterHorizontally,
                        singleLineValue = true,
                        textScale = textScale
                    )
                } else {
                    StatItemComp(
                        value = normalizeDisplayValue(data.surplusCost),
                        label = "剩余未付(元)",
                        hAlign = Alignment.CenterHorizontally,
                        singleLineValue = true,
                        textScale = textScale
                    )
                }

                if (showSoldSaleFlag(data)) {
                    StatItemComp(
                        value = normalizeDisplayValue(data.surplusSale),
                        label = "剩余未收(元)",
                        hAlign = Alignment.End,
                        singleLineValue = true,
                        textScale = textScale,
                        modifier = Modifier.padding(start = 10.dp)
                    )
                } else {
                    StatItemComp(
                        value = normalizeDisplayValue(data.surplusCost),
                        label = "剩余未付(元)",
                        hAlign = Alignment.End,
                        singleLineValue = true,
                        textScale = textScale,
                        modifier = Modifier.padding(start = 10.dp)
                    )
                }
            }
        }
    }
}

/**
 * Single-row layout of five items spread by SpaceBetween. It has no per-item start padding, which
 * matches the staffItems list used for measurement.
 */
@Composable
private fun SoldStatStaffRow(
    data: SoldData,
    status: String,
    textScale: Float
) {
    // getSoldStaffDisplay always returns exactly two names and two values. The getOrElse defaults
    // below therefore only guard the index.
    val staffData = getSoldStaffDisplay(data, status)

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 12.dp, top = 2.dp, end = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        StatItemComp(
            value = "${data.allCars}辆",
            label = "总售",
            textScale = textScale
        )

        StatItemComp(
            value = "${data.soldCars}辆",
            label = if (isMemberStatsView(status)) "TA售" else "我售",
            textScale = textScale
        )

        StatItemComp(
            value = "${data.getCars}辆",
            label = if (isMemberStatsView(status)) "TA收" else "我收",
            textScale = textScale
        )

        StatItemComp(
            value = staffData.values.getOrElse(0) { "0" },
            label = staffData.names.getOrElse(0) { "总提成(元)" },
            singleLineValue = true,
            textScale = textScale
        )

        StatItemComp(
            value = staffData.values.getOrElse(1) { "0" },
            label = staffData.names.getOrElse(1) { "总业绩(元)" },
            hAlign = Alignment.End,
            singleLineValue = true,
            textScale = textScale
        )
    }
}

/**
 * One value above one label. Both font sizes are the displayService size for the base value
 * multiplied by the shared textScale. The Column is as wide as its wider text, and itemWidth
 * measures it the same way.
 */
@Composable
private fun StatItemComp(
    value: String,
    label: String,
    hAlign: Alignment.Horizontal = Alignment.Start,
    alphaOpacity: Float = 1f,
    singleLineValue: Boolean = false,
    textScale: Float = 1f,
    modifier: Modifier = Modifier
) {
    // The bases 14f and 10f must match relative and labelRelative in rememberSoldStatTextScale.
    // Otherwise the measured widths would not match the drawn ones.
    val valueFontSize = displayService.getFontSize(14f) * textScale
    val labelFontSize = displayService.getFontSize(10f) * textScale

    Column(
        modifier = modifier.alpha(alphaOpacity),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = hAlign
    ) {
        // Both branches draw the value in bold on a single line with a line height of 1.1 times
        // the font size. The bold weight matches the bold flag used when the value is measured.
        if (singleLineValue) {
            AutoSizeSoldStatValueText(
                text = value,
                fontSize = valueFontSize
            )
        } else {
            Text(
                text = value,
                color = colorResource(R.color.color_save_text),
                fontSize = valueFontSize.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (valueFontSize * 1.1f).sp,
                softWrap = false,
                maxLines = 1
            )
        }

        Text(
            text = label,
            modifier = Modifier.padding(top = 2.dp),
            color = colorResource(R.color.color_save_text),
            fontSize = labelFontSize.sp,
            lineHeight = (labelFontSize * 1.1f).sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Bold single-line value text at the given size. It does not resize itself; the size is set by the
 * textScale computed for the whole card.
 */
@Composable
private fun AutoSizeSoldStatValueText(
    text: String,
    fontSize: Float
) {
    Text(
        text = text,
        color = colorResource(R.color.color_save_text),
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = (fontSize * 1.1f).sp,
        softWrap = false,
        maxLines = 1
    )
}

/**
 * Finds one scale factor for every item on the card. It rebuilds each value and label string the
 * rows will show, then lowers the scale from 1 in steps of 0.02 until fits reports that each row
 * fits the available width, or the minimum is reached. It measures again on every recomposition.
 */
@Composable
private fun rememberSoldStatTextScale(
    billData: SoldData,
    status: String,
    memberRole: String,
    isManager: Boolean,
    showArrow: Boolean,
    cardWidth: Dp
): Float {
    val managerLayout = useManagerLayout(
        status = status,
        memberRole = memberRole,
        isManager = isManager
    )

    // ====== 统计块文字配置 ======
    // relative / labelRelative = 数字文字 / 标签文字 的基准字号
    val relative = displayService.getFontSize(14f)
    // Measuring with these same base sizes keeps the estimate in step with what StatItemComp
    // draws.
    val labelRelative = displayService.getFontSize(10f)

    // The smallest allowed value size. Dividing it by the value base gives the lowest scale
    // factor.
    val minRelative = displayService.getFontSize(4.5f)
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Subtracts the 12dp start and end padding of the rows, plus a further 8dp margin. The result
    // is clamped to at least 1 pixel, so a zero-width card still has a positive limit.
    val availableWidth = with(density) {
        (cardWidth - 24.dp - 8.dp).toPx().coerceAtLeast(1f)
    }
    // Gap added between groups in the measured widths: twice for the three top groups, once for
    // the two bottom groups and four times for the five staff items.
    val paddingPx = with(density) { SOLD_STAT_GROUP_SAFE_GAP_DP.dp.toPx() }

    // The ratio is clamped to between 0.10 and 1, so the loop can never try to shrink below a
    // tenth of the base size.
    val minScale = (minRelative / relative).coerceIn(0.10f, 1f)

    // ====== 拼接排列，模拟 Row 真实显示 ======

    val soldStaffData = getSoldStaffDisplay(billData, status)

    // ====== 第一行：总售 / 总利润 / 平均库龄 / 箭头 ======
    val topStartItems = listOf(
        SoldStatMeasureItem("${billData.allCars}辆", "总售"),
        SoldStatMeasureItem(normalizeDisplayValue(billData.allMoney), "总利润(元)", startPaddingDp = 15f)
    )
    // The middle group on the top row holds only the average stock age. Values and labels here
    // must stay identical to those in SoldStatManagerRows.
    val topMiddleItems = listOf(
        SoldStatMeasureItem(normalizeDisplayValue(billData.perDays) + "天", "平均库龄")
    )
    val topEndItems = listOf(
        SoldStatMeasureItem(managerAverageValue(billData), managerAverageLabel(billData))
    )

    // ====== 第二行：收车 / 售车 / 利润 / 待审批或未收未付 ======
    val bottomStartItems = listOf(
        SoldStatMeasureItem("${billData.getCars}辆", if (isMemberStatsView(status)) "TA收" else "我收"),
        SoldStatMeasureItem("${billData.soldCars}辆", if (isMemberStatsView(status)) "TA售" else "我售", startPaddingDp = 7.5f),
        SoldStatMeasureItem(normalizeDisplayValue(billData.myMoney), managerProfitLabel(status, memberRole, isManager), startPaddingDp = 7.5f)
    )
    // Uses the same flag tests as the composable, so the measured bottom-right slots are the ones
    // that will actually be drawn, including the 10dp padding before the second slot.
    val bottomEndItems = listOf(
        SoldStatMeasureItem(
            value = if (showSoldApprovalFlag(billData)) approvalText(billData) else normalizeDisplayValue(billData.surplusCost),
            label = if (showSoldApprovalFlag(billData)) "待审批总计(元)" else "剩余未付(元)"
        ),
        SoldStatMeasureItem(
            value = normalizeDisplayValue(if (showSoldSaleFlag(billData)) billData.surplusSale else billData.surplusCost),
            label = if (showSoldSaleFlag(billData)) "剩余未收(元)" else "剩余未付(元)",
            startPaddingDp = 10f
        )
    )

    // Mirrors SoldStatStaffRow in order and content, with no start padding on any item.
    val staffItems = listOf(
        SoldStatMeasureItem("${billData.allCars}辆", "总售"),
        SoldStatMeasureItem("${billData.soldCars}辆", if (isMemberStatsView(status)) "TA售" else "我售"),
        SoldStatMeasureItem("${billData.getCars}辆", if (isMemberStatsView(status)) "TA收" else "我收"),
        SoldStatMeasureItem(soldStaffData.values.getOrElse(0) { "0" }, soldStaffData.names.getOrElse(0) { "总提成(元)" }),
        SoldStatMeasureItem(soldStaffData.values.getOrElse(1) { "0" }, soldStaffData.names.getOrElse(1) { "总业绩(元)" })
    )
    // ====== 从 1 开始逐步缩小，直到内容放得下 ======
    var scale = 1f
    // For example, if the content first fits at 0.90, the loop runs five times: 1 → 0.98 → 0.96 →
    // 0.94 → 0.92 → 0.90. Because the step is a float, the reached values are approximate.
    while (
        scale > minScale &&
        !fits(
            useManagerLayout = managerLayout,
            availableWidth = availableWidth,
            topStartItems = topStartItems,
            topMiddleItems = topMiddleItems,
            topEndItems = topEndItems,
            bottomStartItems = bottomStartItems,
            bottomEndItems = bottomEndItems,
            staffItems = staffItems,
            paddingPx = paddingPx,
            density = density,
            fontSize = relative,
            labelFontSize = labelRelative,
            measurer = textMeasurer,
            showArrow = showArrow,
            scale = scale
        )
    ) {
        scale -= 0.02f
    }
    // The last step can go below the floor. For example, with a minimum of 0.33, a failing check
    // at 0.34 moves the scale to 0.32, the loop stops, and 0.33 is returned.
    return scale.coerceAtLeast(minScale)
}


/* 测量文字宽度的工具函数 */
private fun measureTextWidth(
    measurer: TextMeasurer,
    text: String,
    fontSize: Float,
    bold: Boolean
): Float {
    // Empty strings skip measurement and count as zero width.
    if (text.isEmpty()) return 0f
    val style = TextStyle(
        fontSize = fontSize.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
    )
    // The result is the width in pixels of one unwrapped line at the given sp size and weight.
    return measurer.measure(
        text = text,
        style = style,
        softWrap = false,
        maxLines = 1
    ).size.width.toFloat()
}

/* 获取单个 StatItemComp 的宽度 */
private fun itemWidth(
    density: Density,
    fontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    item: SoldStatMeasureItem,
    scale: Float
): Float {
    // Values are measured in bold and labels in normal weight, matching how StatItemComp draws
    // them.
    val sw = measureTextWidth(measurer, item.value, fontSize * scale, true)
    val lw = measureTextWidth(measurer, item.label, labelFontSize * scale, false)
    // An item occupies its start padding plus the wider of its two lines, because its Column is as
    // wide as its widest child.
    val padPx = with(density) { item.startPaddingDp.dp.toPx() }
    return padPx + maxOf(sw, lw)
}

/* 获取一组 StatItemComp 按 item.startPaddingDp 拼接后的总宽度 */
private fun groupWidth(
    density: Density,
    fontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    items: List<SoldStatMeasureItem>,
    scale: Float
): Float = items.sumOf { item ->
    itemWidth(density, fontSize, labelFontSize, measurer, item, scale).toDouble()
}.toFloat()

/* 获取箭头+统计组件宽度 */
private fun arrowWidth(
    showArrow: Boolean,
    density: Density,
    labelFontSize: Float,
    measurer: TextMeasurer,
    scale: Float
): Float {
    // Matches SoldStatisticsArrow: a 5dp start gap, then a column as wide as the larger of the
    // 12dp icon and its invisible label text.
    if (!showArrow) return 0f
    val gap = with(density) { 5.dp.toPx() }
    val text = "统计"
    val textWidth = measureTextWidth(measurer, text, labelFontSize * scale, false)
    val responseWidth = with(density) { 12.dp.toPx() }
    return gap + maxOf(responseWidth, textWidth)
}

/* 管理员模式上排宽度 */
private fun managerTopWidth(
    topStartItems: List<SoldStatMeasureItem>,
    topMiddleItems: List<SoldStatMeasureItem>,
    topEndItems: List<SoldStatMeasureItem>,
    paddingPx: Float,
    density: Density,
    fontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    showArrow: Boolean,
    scale: Float
): Float {
    // The top row has three groups separated by SpaceBetween. Two safety gaps are added to the sum
    // of the three group widths and the arrow width.
    val start = groupWidth(density, fontSize, labelFontSize, measurer, topStartItems, scale)
    val middle = groupWidth(density, fontSize, labelFontSize, measurer, topMiddleItems, scale)
    val end = groupWidth(density, fontSize, labelFontSize, measurer, topEndItems, scale)
    return start + middle + end + arrowWidth(showArrow, density, labelFontSize, measurer, scale) + paddingPx * 2f
}

/* 管理员模式下排宽度 */
private fun managerBottomWidth(
    bottomStartItems: List<SoldStatMeasureItem>,
    bottomEndItems: List<SoldStatMeasureItem>,
    paddingPx: Float,
    density: Density,
    fontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    scale: Float
): Float = groupWidth(density, fontSize, labelFontSize, measurer, bottomStartItems, scale) +
        groupWidth(density, fontSize, labelFontSize, measurer, bottomEndItems, scale) +
        paddingPx

/* 员工模式单行宽度 */
private fun staffWidth(
    items: List<SoldStatMeasureItem>,
    paddingPx: Float,
    density: Density,
    fontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    scale: Float
): Float {
    // Five items in one row leave four spaces between them, and each space is given one safety
    // gap.
    return groupWidth(density, fontSize, labelFontSize, measurer, items, scale) + paddingPx * 4f
}

private fun fits(
    useManagerLayout: Boolean,
    availableWidth: Float,
    topStartItems: List<SoldStatMeasureItem>,
    topMiddleItems: List<SoldStatMeasureItem>,
    topEndItems: List<SoldStatMeasureItem>,
    bottomStartItems: List<SoldStatMeasureItem>,
    bottomEndItems: List<SoldStatMeasureItem>,
    staffItems: List<SoldStatMeasureItem>,
    paddingPx: Float,
    density: Density,
    fontSize: Float,
    labelFontSize: Float,
    measurer: TextMeasurer,
    showArrow: Boolean,
    scale: Float
): Boolean {
    // In the manager layout both rows must fit within the same available width. Otherwise only the
    // single staff row is checked.
    return if (useManagerLayout) {
        managerTopWidth(
            topStartItems, topMiddleItems, topEndItems,
            paddingPx, density, fontSize, labelFontSize, measurer, showArrow, scale
        ) <= availableWidth &&
                managerBottomWidth(
                    bottomStartItems, bottomEndItems,
                    paddingPx, density, fontSize, labelFontSize, measurer, scale
                ) <= availableWidth
    } else {
        staffWidth(staffItems, paddingPx, density, fontSize, labelFontSize, measurer, scale) <= availableWidth
    }
}

private fun showSoldApprovalFlag(data: SoldData): Boolean {
    // Approval shows when it is non-zero, when the unreceived sale amount and the unpaid cost are
    // both zero, or when the sale slot is not shown. If everything is zero, both this and
    // showSoldSaleFlag are true, giving approval 0 and unreceived 0.
    return !isZeroText(approvalText(data)) ||
            (isZeroText(data.surplusSale) && isZeroText(data.surplusCost)) ||
            !showSoldSaleFlag(data)
}

/**
 * True when the unreceived sale amount is non-zero, or when the unpaid cost or the approval total
 * is zero. For example, unreceived "0", unpaid "200" and approval "50" gives false, so the second
 * slot shows the unpaid cost instead.
 */
private fun showSoldSaleFlag(data: SoldData): Boolean {
    return !isZeroText(data.surplusSale) || isZeroText(data.surplusCost) || isZeroText(approvalText(data))
}

/**
 * Holds two labels and two values for the last two slots of the staff row. getSoldStaffDisplay
 * keeps the two lists the same length.
 */
private data class SoldStatStaffDisplayData(
    val names: List<String>,
    val values: List<String>
)

private fun getSoldStaffDisplay(
    data: SoldData,
    status: String
): SoldStatStaffDisplayData {
    /**
     * Despite the variable names, the first slot is built from myMoney (commission) and the second
     * from allMoney (performance).
     */
    val surplusSale = normalizeDisplayValue(data.myMoney)
    val surplusSaleName = if (isMemberStatsView(status)) "TA的总提成(元)" else "总提成(元)"
    val surplusCost = normalizeDisplayValue(data.allMoney)
    val surplusCostName = if (isMemberStatsView(status)) "TA的总业绩(元)" else "总业绩(元)"
    val approval = approvalText(data)
    val isSaleZero = isZeroText(surplusSale)
    val isCostZero = isZeroText(surplusCost)
    val isApprovalZero = isZeroText(approval)

    /**
     * The approval amount replaces one slot only when it is non-zero and commission and
     * performance are not both non-zero. For example, myMoney "300", allMoney "0" and approval
     * "50" give commission 300 and approval 50. myMoney "0", allMoney "0" and approval "50" give
     * commission 0 and approval 50. A zero approval, or two non-zero amounts, keep commission and
     * performance.
     */
    return when {
        !isSaleZero && isCostZero && !isApprovalZero -> {
            SoldStatStaffDisplayData(
                names = listOf(surplusSaleName, "(已售)我的待审批金额(元)"),
                values = listOf(surplusSale, approval)
            )
        }

        isSaleZero && !isCostZero && !isApprovalZero -> {
            SoldStatStaffDisplayData(
                names = listOf(surplusCostName, "(已售)我的待审批金额(元)"),
                values = listOf(surplusCost, approval)
            )
        }

        isSaleZero && isCostZero && !isApprovalZero -> {
            SoldStatStaffDisplayData(
                names = listOf(surplusSaleName, "(已售)我的待审批金额(元)"),
                values = listOf(surplusSale, approval)
            )
        }

        else -> {
            SoldStatStaffDisplayData(
                names = listOf(surplusSaleName, surplusCostName),
                values = listOf(surplusSale, surplusCost)
            )
        }
    }
}

/**
 * Blank text and the literal strings "null", "undefined" and "NaN" become "0". Any other text is
 * returned trimmed but otherwise unchanged.
 */
private fun normalizeDisplayValue(value: String): String {
    val text = value.trim()
    return if (text.isBlank() || text == "null" || text == "undefined" || text == "NaN") {
        "0"
    } else {
        text
    }
}

private fun normalizeDisplayValue(value: Int): String {
    return value.toString()
}

/**
 * Prefers the preformatted allApprovalText. If that is blank, it falls back to allApproval's
 * string form, and the result is normalized in either case.
 */
private fun approvalText(data: SoldData): String {
    val text = data.allApprovalText
    return normalizeDisplayValue(if (text.isBlank()) data.allApproval.toString() else text)
}

/**
 * Commas and the 元 suffix are removed before parsing, so "1,200元" parses as 1200 and is not zero.
 * Blank text counts as zero. Text that does not parse, such as "abc", does not count as zero.
 */
private fun isZeroText(value: String): Boolean {
    val text = value.trim()
        .replace(",", "")
        .replace("元", "")
    if (text.isBlank()) return true
    return text.toDoubleOrNull()?.let { it == 0.0 } ?: false
}

/**
 * Exact match with no trimming, so a status with surrounding spaces is not treated as the member
 * view.
 */
private fun isMemberStatsView(status: String?): Boolean {
    return status == "成员"
}

/**
 * Exact match with no trimming, which is why callers trim the role first. A null role returns
 * false.
 */
private fun isManagerRole(role: String?): Boolean {
    return role == "管理员" || role == "合伙人"
}

private fun useManagerLayout(
    status: String,
    memberRole: String,
    isManager: Boolean
): Boolean {
    // In the member view the layout follows the role passed with the route. Otherwise it follows
    // the isManager value resolved by SoldStat.
    return if (isMemberStatsView(status)) {
        isManagerRole(memberRole.trim())
    } else {
        isManager
    }
}

private fun managerProfitLabel(
    status: String,
    memberRole: String,
    isManager: Boolean
): String {
    val managerLayout = useManagerLayout(
        status = status,
        memberRole = memberRole,
        isManager = isManager
    )
    // There are four possible labels. The member view uses the TA forms and the other views use my
    // forms, each showing profit in the manager layout and commission in the staff layout.
    return when {
        isMemberStatsView(status) -> {
            if (managerLayout) "TA的利润(元)" else "TA的提成(元)"
        }

        managerLayout -> "我的利润(元)"
        else -> "我的提成(元)"
    }
}

/**
 * Blank or zero remainProfit, for example "0.00", falls back to the per-car average.
 * managerAverageLabel uses the same condition so that label and value stay paired.
 */
private fun managerAverageValue(data: SoldData): String {
    return if (data.remainProfit.isBlank() || isZeroText(data.remainProfit)) {
        normalizeDisplayValue(data.per)
    } else {
        normalizeDisplayValue(data.remainProfit)
    }
}

private fun managerAverageLabel(data: SoldData): String {
    return if (data.remainProfit.isBlank() || isZeroText(data.remainProfit)) {
        "平均利润(元/辆)"
    } else {
        "剩余未分配利润(元)"
    }
}

// 先按账本里的角色判断，账本角色为空或读取失败时用路由带来的角色兜底
internal suspend fun resolveManagerRole(
    bookId: Long,
    status: String,
    routeRole: String
): Boolean {
    // In the member view the book's stored role is never read; only the route role counts.
    if (isMemberStatsView(status)) {
        return isManagerRole(routeRole)
    }

    // When the id is not positive, this returns the result for the route role immediately, without
    // querying the book.
    val safeBookId = bookId.takeIf { it > 0L }
        ?: return routeRole.isNotBlank() && isManagerRole(routeRole)

    // Any failure, or a missing book or role, leaves dbRole empty, so the route role then decides.
    val dbRole = runCatching {
        bookService.getBookById(safeBookId)?.bookRole.orEmpty().trim()
    }.getOrDefault("")

    // A non-blank stored role always wins, even when the route role disagrees.
    return if (dbRole.isNotBlank()) {
        isManagerRole(dbRole)
    } else {
        routeRole.isNotBlank() && isManagerRole(routeRole)
    }
}

/**
 * A positive id from the caller is always used. Otherwise this falls back to
 * bookManagerService.currentBookId, which SoldStat then treats as unavailable when it is not
 * positive.
 */
private fun currentBookIdForStat(bookId: Long): Long {
    if (bookId > 0L) return bookId
    return bookManagerService.currentBookId
}

/**
 * A 12dp icon above a transparent label written at the scaled label size. The transparent label
 * makes the arrow's column about as tall as a stat item, and its width is measured in arrowWidth.
 */
@Composable
private fun SoldStatisticsArrow(
    modifier: Modifier = Modifier,
    textScale: Float = 1f
) {
    // Uses the same 10f label base and textScale as StatItemComp's labels, so the invisible text
    // takes up a matching line height.
    val fontSize = displayService.getFontSize(10f) * textScale
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.End
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.arrow5),
                contentDescription = null,
                modifier = Modifier.requiredSize(12.dp)
            )
        }

        // Transparent, so it takes up space without being visible.
        Text(
            text = "统计",
            color = Color.Transparent,
            fontSize = fontSize.sp,
            lineHeight = (fontSize * 1.1f).sp
        )
    }
}

/**
 * A 34dp spinner centred over whatever area the caller's modifier gives it. SoldStatContent gives
 * it the full card.
 */
@Composable
private fun SoldStatLoading(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(34.dp),
            color = colorResource(R.color.color_save_text),
            strokeWidth = 3.dp
        )
    }
}

/**
 * Same text that isMemberStatsView compares the status against.
 */
private const val MEMBER_STATS_STATUS = "成员"
/**
 * Same value as the 8.dp margin subtracted from the card width in rememberSoldStatTextScale.
 */
private const val SOLD_STAT_EDGE_SAFE_PADDING_DP = 8f

// 统计块字体基准：最终字号 = displayService.getFontSize(基准) * textScale
private const val SOLD_STAT_VALUE_FONT_SIZE = 14f
/**
 * Same bases as the literal 14f and 10f passed to displayService.getFontSize throughout the file.
 */
private const val SOLD_STAT_LABEL_FONT_SIZE = 10f

// 分组之间的安全间距
private const val SOLD_STAT_GROUP_SAFE_GAP_DP = 8f

// 缩放后数字文字的最小字号基准
private const val SOLD_STAT_MIN_VALUE_FONT_SIZE = 4.5f

// ====== 待测量的单个 StatItemComp ======
private data class SoldStatMeasureItem(
    val value: String,
    val label: String,
    val startPaddingDp: Float = 0f // 与上一个 item 的间距
)
