package cn.valrorio.common.components

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.MoneyInfo
import cn.valrorio.common.services.CommonProfitDisplay
import cn.valrorio.common.services.getBookBillItemService
import cn.valrorio.common.services.getDisplayService
import kotlin.math.ceil
import kotlin.math.roundToInt

@Composable
internal fun SoldFastSegments(
    segments: List<SoldFastTextSegment>,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    autoShrink: Boolean = false
) {
    val density = LocalDensity.current
    val preparedSegments = remember(segments, density, bold) {
        segments.map { segment ->
            val fontSizePx = with(density) { getDisplayService().getFontSize(segment.fontSize).sp.toPx() }
            SoldPreparedTextSegment(
                text = segment.text,
                paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                    textSize = fontSizePx
                    color = segment.color.toArgb()
                    typeface = if (bold || segment.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                },
                gapBeforePx = with(density) { segment.gapBeforeDp.dp.toPx() }
            )
        }
    }
    val measuredWidth = preparedSegments.fold(0.0) { acc, segment ->
        acc + (segment.gapBeforePx + segment.paint.measureText(segment.text)).toDouble()
    }
    // An empty segment list measures 0 and is reported as 1 px wide.
    val intrinsicWidthPx = measuredWidth.toFloat().coerceAtLeast(1f)
    // With autoShrink the width is rounded up, so 100.4 px reports 101 rather than 100, and a slot
    // of that width never triggers a tiny rescale.
    val intrinsicWidth = (if (autoShrink) ceil(intrinsicWidthPx).toInt() else intrinsicWidthPx.roundToInt()).coerceAtLeast(1)
    // Height is the largest text size in pixels, or 1 when there are no segments.
    val intrinsicHeight = preparedSegments.maxOfOrNull { it.paint.textSize }?.roundToInt()?.coerceAtLeast(1) ?: 1
    Layout(
        modifier = modifier.drawWithCache {
            // With autoShrink, text wider than the available width is scaled down proportionally.
            val drawScale = if (!autoShrink || intrinsicWidthPx <= size.width || intrinsicWidthPx <= 0f) {
                1f
            } else {
                (size.width / intrinsicWidthPx).coerceIn(0f, 1f)
            }
            // Scaling builds new paints so the remembered ones keep their unscaled size for the
            // next draw.
            val drawSegments = if (drawScale >= 1f) {
                preparedSegments
            } else {
                preparedSegments.map { segment ->
                    SoldPreparedTextSegment(
                        segment.text,
                        TextPaint(segment.paint).apply {
                            textSize = segment.paint.textSize * drawScale
                        },
                        segment.gapBeforePx * drawScale
                    )
                }
            }
            onDrawBehind {
                var currentX = 0f
                drawSegments.forEach { segment ->
                    currentX += segment.gapBeforePx
                    val availableWidth = size.width - currentX
                    // This return skips only the current segment, not the rest of the loop.
                    if (availableWidth <= 0f) return@forEach

                    // Autoshrunk text is already scaled to fit, so it is drawn whole instead of
                    // ellipsized.
                    val drawText = if (autoShrink) {
                        segment.text
                    } else {
                        TextUtils.ellipsize(
                            segment.text,
                            segment.paint,
                            availableWidth,
                            TextUtils.TruncateAt.END
                        ).toString()
                    }
                    // With height 40, ascent -30 and descent 8, the baseline is (40 + 30 - 8) / 2
                    // = 31.
                    val fontMetrics = segment.paint.fontMetrics
                    // Baseline that centres the text vertically.
                    val textBaseline = (size.height - fontMetrics.ascent - fontMetrics.descent) / 2f
                    drawContext.canvas.nativeCanvas.drawText(
                        drawText,
                        currentX,
                        textBaseline,
                        segment.paint
                    )
                    // Advance by the width of the drawn text, which may be the shorter ellipsized
                    // form.
                    currentX += segment.paint.measureText(drawText)
                }
            }
        }
    ) { _, constraints ->
        layout(
            width = intrinsicWidth.coerceIn(constraints.minWidth, constraints.maxWidth),
            height = intrinsicHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
        ) {}
    }
}

@Composable
internal fun SoldFastRate(
    value: Int,
    modifier: Modifier = Modifier,
    iconSize: Float = 11f
) {
    FastStarRate(
        value = value,
        modifier = modifier,
        iconSize = iconSize
    )
}

/**
 * Profit is preferred over the difference, and null means neither should be shown.
 */
private fun getSoldBigPrimaryProfitDisplay(item: Bill, memberRole: String): CommonProfitDisplay? {
    val profit = getBookBillItemService().getLirunDisplay(item, memberRole)
    val diff = getBookBillItemService().getYingliDisplay(item, memberRole)
    if (profit.show) {
        return profit
    }
    if (diff.show) {
        return diff
    }
    return null
}

/**
 * Blank or non-numeric values give 0, and "7" is clamped to 5.
 */
private fun getSoldBigStarCount(item: Bill): Int = (item.carStar.toIntOrNull() ?: 0).coerceIn(0, 5)

private fun soldBigMoneyName(money: MoneyInfo): String {
    // A zero amount keeps its name, or shows "--" if the name is blank.
    if (money.value == 0.0) {
        return money.name.ifBlank { "--" }
    }
    val text = money.name.trim()
    return if (text.isNotEmpty() && text != "--") text else soldBigFormatNumber(money.value)
}

private fun soldBigFormatNumber(value: Double): String {
    // Whole values drop the fraction, so 12.0 becomes "12" while 12.5 stays "12.5".
    return if (value == value.toLong().toDouble()) {
        value.toLong().toString()
    } else {
        value.toString().trimEnd('0').trimEnd('.')
    }
}

private fun soldBigGetCarPerson(item: Bill): String {
    // An assess person takes precedence over an exit person, then the getcar person.
    if (item.assessStatus != 0) return item.assessPerson
    if (item.exitStatus != 0) return item.exitPerson
    return item.getcarPerson
}

private fun soldBigPersonShort(name: String): String {
    // Names longer than 4 characters keep 3, so "ABCDE" becomes "ABC...".
    return if (name.length > 4) name.take(3) + "..." else name
}

private fun isSoldBigManagerRole(item: Bill, memberRole: String): Boolean {
    val role = getBookBillItemService().resolveBookRole(item, memberRole)
    return role == "管理员" || role == "合伙人"
}

private fun getSoldBigInfosHeadList(item: Bill): List<String> {
    val infos = getBookBillItemService().getInfosList(item)
    // The last item is shown separately by the tail text, so a single item leaves the head empty.
    return if (infos.size > 1) infos.dropLast(1) else emptyList()
}

private fun getSoldBigInfosTailText(item: Bill): String {
    val infos = getBookBillItemService().getInfosList(item)
    return infos.lastOrNull().orEmpty()
}

private fun getSoldBigInfos1HeadList(item: Bill): List<String> {
    val infos = getBookBillItemService().getInfos1List(item)
    return if (infos.size > 1) infos.dropLast(1) else emptyList()
}

private fun getSoldBigInfos1TailText(item: Bill): String {
    val infos = getBookBillItemService().getInfos1List(item)
    return infos.lastOrNull().orEmpty()
}

/**
 * Returns the text before the first space, or the whole string if it has none.
 */
private fun String.soldBigDatePart(): String = split(" ").firstOrNull().orEmpty()
