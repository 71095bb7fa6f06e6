package cn.valrorio.book.pages.book.statistics.investment.details

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

@Composable
private fun InvestmentPieChart(
    ratios: List<InvestmentRatioRow>,
    emptyColor: Color,
    labelColor: Color,
) {
    // The sweep animates from 0 to 1 once, the first time the effect runs. Since animationStarted
    // is never reset, a new ratios list redraws at full sweep without replaying the animation.
    var animationStarted by remember { mutableStateOf(false) }
    val sweep by animateFloatAsState(targetValue = if (animationStarted) 1f else 0f)
    LaunchedEffect(ratios) { animationStarted = true }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(getDp(500))
            .padding(top = getDp(6))
    ) {
        if (ratios.isEmpty()) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawEmptyPie(emptyColor, sweep)
            }
        } else {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawPieSlices(ratios, sweep, labelColor)
            }
        }
    }
}

// Single-colour pie with one leader line running from the bottom of the pie to the right edge.
private fun DrawScope.drawEmptyPie(
    color: Color,
    sweep: Float,
) {
    // The size and centre must match drawPieSlices so the empty state occupies the same place as a
    // filled pie. The centre sits below the middle to leave room above for labels.
    val pieDiameter = min(size.width, size.height) * 0.68f
    val radius = pieDiameter / 2f
    val centerX = size.width / 2f
    val centerY = size.height * 0.58f
    drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = 360f * sweep,
        useCenter = true,
        topLeft = Offset(centerX - radius, centerY - radius),
        size = Size(pieDiameter, pieDiameter)
    )
    val anchor = Offset(centerX, centerY + radius)
    // The elbow is capped 6dp above the bottom edge so the horizontal line stays inside the
    // canvas.
    val elbow = Offset(anchor.x, (anchor.y + 10.dp.toPx()).coerceAtMost(size.height - 6.dp.toPx()))
    val lineEnd = Offset(size.width, elbow.y)
    // The leader line fades in with the sweep.
    val lineColor = color.copy(alpha = sweep)
    drawCircle(
        color = lineColor,
        radius = 2.dp.toPx(),
        center = anchor
    )
    drawLine(
        color = lineColor,
        start = anchor,
        end = elbow,
        strokeWidth = 1.dp.toPx()
    )
    drawLine(
        color = lineColor,
        start = elbow,
        end = lineEnd,
        strokeWidth = 1.dp.toPx()
    )
}

private fun DrawScope.drawPieSlices(
    ratios: List<InvestmentRatioRow>,
    sweep: Float,
    labelColor: Color,
) {
    // A zero or negative sum falls back to 1.0 so the division below never divides by zero. In
    // that case the slices no longer add up to 360°.
    val total = ratios.sumOf { it.value }.takeIf { it > 0.0 } ?: 1.0
    val pieDiameter = min(size.width, size.height) * 0.68f
    val radius = pieDiameter / 2f
    val centerX = size.width / 2f
    val centerY = size.height * 0.58f
    val topLeft = Offset(centerX - radius, centerY - radius)
    val pieSize = Size(pieDiameter, pieDiameter)
    val totalSweep = 360f * sweep
    var consumedSweep = 0f
    var startAngle = -90f

    ratios.forEach { row ->
        val sliceSweep = (row.value / total * 360.0).toFloat()
        // Each slice shows only the part of the animated sweep left after the slices before it.
        // For example, at sweep 0.5 (180°) with slices of 120° and 120°, the first draws fully and
        // the second draws 60°.
        val visibleSweep = (totalSweep - consumedSweep).coerceIn(0f, sliceSweep)
        if (visibleSweep > 0f) {
            drawArc(
                color = row.color,
                startAngle = startAngle,
                sweepAngle = visibleSweep,
                useCenter = true,
                topLeft = topLeft,
                size = pieSize
            )
        }
        consumedSweep += sliceSweep
        startAngle += sliceSweep
    }

    // Labels stay hidden until the pie is 55% drawn, then fade in over the rest of the animation.
    // For example, sweep 0.775 gives alpha 0.5, and sweep 1 gives alpha 1.
    val labelAlpha = ((sweep - 0.55f) / 0.45f).coerceIn(0f, 1f)
    if (labelAlpha <= 0f) return

    startAngle = -90f
    val labelLayouts = mutableListOf<PieLabelLayout>()
    ratios.forEach { row ->
        val sliceSweep = (row.value / total * 360.0).toFloat()
        val midAngle = Math.toRadians((startAngle + sliceSweep / 2f).toDouble())
        val cosValue = kotlin.math.cos(midAngle).toFloat()
        val sinValue = kotlin.math.sin(midAngle).toFloat()
        // A slice whose middle is exactly at the top or bottom (cos = 0) is labelled on the right.
        val rightSide = cosValue >= 0f
        val anchor = Offset(centerX + radius * cosValue, centerY + radius * sinValue)
        val elbowX = centerX + (radius + 10.dp.toPx()) * cosValue
        // This is the natural y of the label line, 10dp outside the rim along the slice's middle
        // direction. It may later be moved by the spacing pass, but elbowX is kept.
        val baseLineY = centerY + (radius + 10.dp.toPx()) * sinValue
        labelLayouts += PieLabelLayout(row, anchor, elbowX, baseLineY, rightSide)
        startAngle += sliceSweep
    }

    val labelTop = 42.dp.toPx()
    val labelBottom = size.height - 18.dp.toPx()
    val labelGap = 29.dp.toPx()
    // Left and right labels are spaced independently, each column sorted top to bottom by its
    // natural y. Both columns are concatenated again afterwards, so drawing order is left then
    // right, not the original slice order.
    val adjustedLayouts = listOf(false, true)
        .flatMap { rightSide ->
            val sorted = labelLayouts.filter { it.rightSide == rightSide }.sortedBy { it.lineY }
            // Each label sits at least labelGap below the one above it.
            var nextMinY = labelTop
            val spaced = sorted.map { layout ->
                val lineY = max(layout.lineY, nextMinY)
                nextMinY = lineY + labelGap
                layout.copy(lineY = lineY)
            }
            // Shifts the whole column up by however far the lowest label passes labelBottom, then
            // clamps at labelTop. For example, three labels spaced to 100, 129 and 158 px with
            // labelBottom 150 move up by 8 px to 92, 121 and 150. With too many labels for the
            // space, the top ones clamp to labelTop and may overlap.
            val overflow = (spaced.lastOrNull()?.lineY ?: labelBottom) - labelBottom
            spaced.map { layout ->
                layout.copy(
                    lineY = (layout.lineY - overflow.coerceAtLeast(0f)).coerceAtLeast(labelTop)
                )
            }
        }

    adjustedLayouts.forEach { layout ->
        val labelX = if (layout.rightSide) size.width - 3.dp.toPx() else 3.dp.toPx()
        val elbow = Offset(layout.elbowX, layout.lineY)
        val labelEnd = Offset(labelX, layout.lineY)
        val color = layout.row.color.copy(alpha = labelAlpha)
        drawCircle(
            color = color,
            radius = 1.8.dp.toPx(),
            center = layout.anchor
        )
        drawLine(
            color = color,
            start = layout.anchor,
            end = elbow,
            strokeWidth = 1.dp.toPx()
        )
        drawLine(
            color = color,
            start = elbow,
            end = labelEnd,
            strokeWidth = 1.dp.toPx()
        )
        val textAlign = if (layout.rightSide) Paint.Align.RIGHT else Paint.Align.LEFT
        val textX = if (layout.rightSide) size.width - 3.dp.toPx() else 3.dp.toPx()
        val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color.toArgb()
            textSize = 12.sp.toPx()
            this.textAlign = textAlign
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = labelColor.copy(alpha = labelAlpha).toArgb()
            textSize = 11.sp.toPx()
            typeface = Typeface.DEFAULT_BOLD
            this.textAlign = textAlign
        }
        drawContext.canvas.nativeCanvas.drawText(
            layout.row.name,
            textX,
            layout.lineY - 4.dp.toPx(),
            namePaint
        )
        // The value line sits 12dp below the leader line and the name sits 4dp above it, so the
        // line runs between them.
        drawContext.canvas.nativeCanvas.drawText(
            "${layout.row.valueText}元",
            textX,
            layout.lineY + 12.dp.toPx(),
            valuePaint
        )
    }
}

private data class PieLabelLayout(
    val row: InvestmentRatioRow,
    val anchor: Offset,
    val elbowX: Float,
    val lineY: Float,
    val rightSide: Boolean
)

private data class InvestmentRatioRow(
    val name: String,
    val value: Double,
    val valueText: String,
    val percent: Float,
    val color: Color
)
