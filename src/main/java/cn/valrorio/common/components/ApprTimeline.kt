/*
 * Renders one approval flow as a vertical timeline: an optional history header, one row per step,
 * and dots joined by lines painted behind the rows, followed by a divider unless it is the last
 * flow. Each step row reports its full height and its title height through onSizeChanged callbacks
 * into two snapshot state lists held by ApprTimeline. The drawBehind block reads those lists to
 * place each dot and stack the rows, so a new measurement triggers a redraw. Which steps count as
 * submitted, and the colors of dots and lines, all come from comparing a step's index with
 * flow.step and checking its status string.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

/**
 * Draws one flow. type 0 or 1 enables the amount row on the first step, and numText adds a count
 * only for type 0. last hides the bottom divider. historyIndex and historyStatus are used only
 * when showHistoryHeader is true.
 */
@Composable
fun ApprTimeline(
    type: Int = 0,
    flow: ApprTimelineFlow = ApprTimelineFlow(),
    last: Boolean = false,
    showHistoryHeader: Boolean = false,
    historyIndex: Int = 0,
    historyStatus: String = "",
    contentBottomPadding: Dp = 15.dp
) {
    // One slot per step, all starting at 0, which means not yet measured. The lists are keyed on
    // flowId and step count, so a different flow or a changed step count rebuilds them zeroed and
    // index writes stay in range.
    val stepTextHeights = remember(flow.flowId, flow.steps.size) { mutableStateListOf<Int>().also { list -> repeat(flow.steps.size) { list.add(0) } } }
    val stepTitleHeights = remember(flow.flowId, flow.steps.size) { mutableStateListOf<Int>().also { list -> repeat(flow.steps.size) { list.add(0) } } }
    // These are computed during composition because the color helpers call colorResource.
    // lineColors has one entry per gap between consecutive steps, so it is empty for zero or one
    // step.
    val stepColors = flow.steps.mapIndexed { i, s -> getStepStatusColor(flow, i, s) }
    val lineColors = flow.steps.dropLast(1).mapIndexed { i, s -> getLineColor(flow, i, s) }
    val density = LocalDensity.current
    // Fallback heights in px for rows not yet measured. The title estimate uses the same scaled 18
    // line height as the step title text. The row estimate adds 10dp, matching the bottom padding
    // of the title column.
    val titleLineHeight = with(density) { displayService.getFontSize(18.0f).sp.toPx() }
    val singleLineHeight = with(density) { 10.dp.toPx() } + titleLineHeight

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        if (showHistoryHeader) {
            ApprTimelineHistoryHeader(historyIndex, historyStatus)
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 15.dp, bottom = contentBottomPadding)
                .drawBehind {
                    // 17dp is half of the 34dp spacer that starts every row, so dots and lines are
                    // centred in that gutter.
                    val offsetX = 17.dp.toPx()
                    val centerY = mutableListOf<Float>()
                    val lineWidth = 1.dp.toPx()
                    val circleRadius = 6.dp.toPx()
                    var stepHeightSum = 0f

                    // Each dot sits at the vertical center of its step title; rows stack by their measured heights.
                    flow.steps.indices.forEach { i ->
                        val titleHeight = stepTitleHeights.getOrNull(i)?.takeIf { it > 0 }?.toFloat() ?: titleLineHeight
                        // The dot goes at half the title height, below all earlier rows. Example:
                        // title 54px and row 200px for step 0 give centres at 27 and 227 when step
                        // 1's title is also 54px.
                        centerY.add(titleHeight / 2f + stepHeightSum)
                        val rowHeight = stepTextHeights.getOrNull(i)?.takeIf { it > 0 }?.toFloat() ?: singleLineHeight
                        stepHeightSum += rowHeight
                    }

                    // Line i joins the dot of step i to the dot of step i+1. Lines are drawn
                    // before circles so the dots cover the line ends.
                    lineColors.forEachIndexed { i, color ->
                        val startY = centerY.getOrNull(i)
                        val endY = centerY.getOrNull(i + 1)
                        if (startY != null && endY != null) {
                            drawLine(
                                color = color,
                                start = Offset(offsetX, startY),
                                end = Offset(offsetX, endY),
                                strokeWidth = lineWidth
                            )
                        }
                    }
                    stepColors.forEachIndexed { i, color ->
                        val centerYValue = centerY.getOrNull(i)
                        if (centerYValue != null) {
                            drawCircle(
                                color = color,
                                radius = circleRadius,
                                center = Offset(offsetX, centerYValue)
                            )
                        }
                    }
                }
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) {
                // Each callback writes only for an in-range index and a positive, changed height.
                // Skipping equal values avoids state writes that would redraw without need.
                flow.steps.forEachIndexed { i, step ->
                    ApprTimelineStepRow(
                        type = type,
                        flow = flow,
                        step = step,
                        index = i,
                        onHeightChanged = { height ->
                            if (i in stepTextHeights.indices &&
                                height > 0 &&
                                stepTextHeights[i] != height
                            ) {
                                stepTextHeights[i] = height
                            }
                        },
                        onTitleHeightChanged = { height ->
                            if (i in stepTitleHeights.indices &&
                                height > 0 &&
                                stepTitleHeights[i] != height
                            ) {
                                stepTitleHeights[i] = height
                            }
                        }
                    )
                }
            }
        }

        // Separates this flow from the next one when several are stacked.
        if (!last) {
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth(),
                thickness = 1.dp,
                color = colorResource(id = R.color.color_8B8B8B)
            )
        }
    }
}

/**
 * Shows the history label and a number, with 1 used when historyIndex is 0 or negative. The status
 * tag appears only when historyStatusTagText recognises the status.
 */
@Composable
private fun ApprTimelineHistoryHeader(historyIndex: Int, historyStatus: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painter = painterResource(id = R.drawable.approval_record),
            contentDescription = null,modifier = Modifier
                .size(15.dp)
                .padding(end = 6.dp))

        Text(
            text = "申请报销历史记录",
            fontSize = displayService.getFontSize(13.0f).sp,
            color = colorResource(id = R.color.color_606060)
        )
        Text(
            text = (if (historyIndex > 0) historyIndex else 1).toString(),
            modifier = Modifier.padding(start = 5.dp),
            fontSize = displayService.getFontSize(13.0f).sp,
            color = colorResource(id = R.color.color_606060)
        )
        val statusTagText = historyStatusTagText(historyStatus)
        if (statusTagText.isNotEmpty()) {
            Text(
                text = statusTagText,
                modifier = Modifier.padding(start = 10.dp),
                fontSize = displayService.getFontSize(13.0f).sp,
                color = historyStatusTagColor(historyStatus),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The Row's measured height includes the 10dp bottom padding of the inner column, and that is the
 * value stacked by the drawing code. A submitted step shows who acted on it; any other step lists
 * its pending persons.
 */
@Composable
private fun ApprTimelineStepRow(
    type: Int,
    flow: ApprTimelineFlow,
    step: ApprTimelineStep,
    index: Int,
    onHeightChanged: (Int) -> Unit,
    onTitleHeightChanged: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { size -> onHeightChanged(size.height) },
        verticalAlignment = Alignment.Top
    ) {
        // Keeps the gutter that drawBehind paints into clear of text.
        Spacer(modifier = Modifier.width(34.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            ApprTimelineStepTitle(flow, step, index, onTitleHeightChanged)

            if (isSubmitted(flow, index, step)) {
                ApprTimelineSubmittedContent(type, flow, step, index)
            } else {
                ApprTimelinePendingPersons(step.persons)
            }
        }
    }
}

/**
 * The height is measured on the inner Row, not the padded Column, so it excludes the 10dp bottom
 * padding and gives the true title centre for the dot. The step name uses the 0xFFC40000 color
 * when status is "拒绝". The flow name is appended only on the first step.
 */
@Composable
private fun ApprTimelineStepTitle(
    flow: ApprTimelineFlow,
    step: ApprTimelineStep,
    index: Int,
    onHeightChanged: (Int) -> Unit
) {
    Column(
        modifier = Modifier.padding(bottom = 10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.onSizeChanged { size -> onHeightChanged(size.height) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = step.name,
                fontSize = displayService.getFontSize(15.0f).sp,
                lineHeight = displayService.getFontSize(18.0f).sp,
                fontWeight = FontWeight.Bold,
                color = if (step.status == "拒绝") Color(0xFFC40000) else colorResource(id = R.color.color_333333)
            )
            if (index == 0) {
                Text(
                    text = "(${flow.flowName})",
                    modifier = Modifier.padding(start = 4.dp),
                    fontSize = displayService.getFontSize(12.0f).sp,
                    color = colorResource(id = R.color.color_A9A9A9)
                )
            }
        }
    }
}

/**
 * Shows avatar, name, status and date for a submitted step, then the amount row and remarks. The
 * 39dp start padding equals the 30dp avatar plus its 9dp spacer, so these lines align with the
 * name.
 */
@Composable
private fun ApprTimelineSubmittedContent(
    type: Int,
    flow: ApprTimelineFlow,
    step: ApprTimelineStep,
    index: Int
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ApprTimelineAvatar(step.person.portrait)
            Column(
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = step.person.name,
                        fontSize = displayService.getFontSize(14.0f).sp,
                        lineHeight = displayService.getFontSize(16.0f).sp,
                        fontWeight = FontWeight.Medium,
                        color = colorResource(id = R.color.color_333333)
                    )
                    // Blank status is skipped entirely. Otherwise "拒绝" uses 0xFFC40000 and every
                    // other status uses 0xFF4FA94F.
                    if (step.status.isNotBlank()) {
                        Text(
                            text = "（${step.status}）",
                            modifier = Modifier.padding(start = 3.dp),
                            fontSize = displayService.getFontSize(12.0f).sp,
                            lineHeight = displayService.getFontSize(14.0f).sp,
                            fontWeight = FontWeight.Bold,
                            color = if (step.status == "拒绝") Color(0xFFC40000) else Color(0xFF4FA94F)
                        )
                    }
                }

                // The date text is left out when step.date is blank, so a step can show only name
                // and status.
                if (step.date.isNotBlank()) {
                    Text(
                        text = step.date,
                        fontSize = displayService.getFontSize(12.0f).sp,
                        lineHeight = displayService.getFontSize(14.0f).sp,
                        color = colorResource(id = R.color.color_A9A9A9)
                    )
                }
            }
        }

        // The amount is only shown on the first step for payment and collection flows.
        if (index == 0 && (type == 0 || type == 1)) {
            Row(
                modifier = Modifier.padding(start = 39.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "申请报销金额" + numText(type, flow),
                    modifier = Modifier.padding(end = 8.dp),
                    fontSize = displayService.getFontSize(13.0f).sp,
                    color = colorResource(id = R.color.color_606060)
                )
                Text(
                    text = moneyText(flow),
                    fontSize = displayService.getFontSize(13.0f).sp,
                    color = moneyTextColor(flow),
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Remarks are shown only when not empty. They take the full width and may wrap, which
        // changes the row height reported for the timeline.
        if (step.remarks.isNotEmpty()) {
            Text(
                text = "备注：${step.remarks}",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 39.dp, end = 15.dp),
                fontSize = displayService.getFontSize(12.0f).sp,
                lineHeight = displayService.getFontSize(14.0f).sp,
                color = colorResource(id = R.color.color_606060)
            )
        }
    }
}

/**
 * Persons wrap onto extra lines when they do not fit. Each chip has a 10dp bottom padding, so an
 * empty list adds no height beyond the title.
 */
@Composable
private fun ApprTimelinePendingPersons(persons: List<ApprTimelinePerson>) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start
    ) {
        persons.forEach { person ->
            Row(
                modifier = Modifier.padding(end = 4.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ApprTimelineAvatar(person.portrait)
                Text(
                    text = person.name,
                    fontSize = displayService.getFontSize(14.0f).sp,
                    color = colorResource(id = R.color.color_333333)
                )
            }
        }
    }
}

/**
 * Emits two nodes into the caller's layout: the circular 30dp image, with a background color
 * painted behind it, and a 9dp trailing spacer. Callers must place it inside a Row so the spacer
 * acts as horizontal gap.
 */
@Composable
private fun ApprTimelineAvatar(src: String) {
    val portraitModifier = Modifier
        .size(30.dp)
        .clip(CircleShape)
        .background(colorResource(id = R.color.color_F0F0F0))
    AsyncImage(
        model = src,
        modifier = portraitModifier,
        contentDescription = null,
        contentScale = ContentScale.Crop
    )
    Spacer(modifier = Modifier.width(9.dp))
}

/**
 * A step counts as submitted when it is at or before the current step index and its status is not
 * "待审批". Example: with flow.step = 1, steps 0 and 1 count unless pending, and step 2 shows pending
 * persons.
 */
private fun isSubmitted(flow: ApprTimelineFlow, index: Int, step: ApprTimelineStep): Boolean {
    return flow.step >= index && step.status != "待审批"
}

/**
 * A step named "抄送通知" is colored whenever the step before it has status "同意", whatever flow.step
 * is. Otherwise the rule matches isSubmitted: colored when submitted, grey when not.
 */
@Composable
private fun getStepStatusColor(flow: ApprTimelineFlow, index: Int, step: ApprTimelineStep): Color {
    if (step.name == "抄送通知" && index > 0 && flow.steps[index - 1].status == "同意") {
        return Color(0xFFC40000)
    }
    return if (index <= flow.step && step.status != "待审批") {
        Color(0xFFC40000)
    } else {
        colorResource(id = R.color.color_C4C4C4)
    }
}

@Composable
private fun getLineColor(flow: ApprTimelineFlow, index: Int, step: ApprTimelineStep): Color {
    return if (index <= flow.step && step.status != "待审批") {
        if (index == flow.step && step.status == "拒绝") {
            colorResource(id = R.color.color_C4C4C4)
        } else {
            Color(0xFFC40000)
        }
    } else {
        colorResource(id = R.color.color_C4C4C4)
    }
}

/**
 * Only type 0 gets a count; type 1 gets an empty string. flow.num is shown plus one, so num 0
 * gives "第1笔", and isSale picks the 收款 wording over 付款.
 */
private fun numText(type: Int, flow: ApprTimelineFlow): String {
    return if (type == 0) {
        if (flow.isSale) {
            "(第${flow.num + 1}笔收款)"
        } else {
            "(第${flow.num + 1}笔付款)"
        }
    } else {
        ""
    }
}

/**
 * The prefix is added only when both isSale and isCharges are true.
 */
private fun moneyPrefix(flow: ApprTimelineFlow): String {
    return when {
        flow.isSale && flow.isCharges -> "手续费"
        else -> ""
    }
}

/**
 * If formatMoney returns an empty string, the result is the prefix followed by "元" alone.
 */
private fun moneyText(flow: ApprTimelineFlow): String {
    return moneyPrefix(flow) + formatMoney(flow.money) + "元"
}

/**
 * Trims, removes one trailing "元", trims again, drops commas, then parses. Example: " 1,200.50元"
 * becomes "1200.5", and "100.00" becomes "100" because toPlainString avoids exponent form after
 * stripTrailingZeros. Text that does not parse is returned as trimmed, still with any commas.
 */
private fun formatMoney(raw: String): String {
    val value = raw.trim()
        .removeSuffix("元")
        .trim()
    if (value.isBlank()) return ""
    val decimal = value.replace(",", "").toBigDecimalOrNull() ?: return value
    return decimal.stripTrailingZeros().toPlainString().let {
        if (it == "-0") "0" else it
    }
}

/**
 * 0xFFC40000 is used only when isSale is true and isCharges is false; every other combination uses
 * 0xFF4FA94F.
 */
private fun moneyTextColor(flow: ApprTimelineFlow): Color {
    return if (flow.isSale && !flow.isCharges) {
        Color(0xFFC40000)
    } else {
        Color(0xFF4FA94F)
    }
}

/**
 * The status is trimmed, and both spellings of each status map to the same tag. Any other value
 * yields an empty string, which hides the tag in the header.
 */
private fun historyStatusTagText(status: String): String {
    return when (status.trim()) {
        "拒绝", "已拒绝" -> "【已拒绝】"
        "同意", "已同意" -> "【已报销】"
        else -> ""
    }
}

/**
 * Only the "拒绝" and "已拒绝" statuses get 0xFFC40000; every other status uses the same resource color
 * as the header text.
 */
@Composable
private fun historyStatusTagColor(status: String): Color {
    return when (status.trim()) {
        "拒绝", "已拒绝" -> Color(0xFFC40000)
        "同意", "已同意" -> colorResource(id = R.color.color_606060)
        else -> colorResource(id = R.color.color_606060)
    }
}
