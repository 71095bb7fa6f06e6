/*
 * Places axis labels in one row spanning the full width, centring each on an evenly spaced tick
 * and clamping it inside the bounds.
 */
package cn.valrorio.book.pages.book.statistics.profits.analysis

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

internal object AxisLabelsMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val placeables = measurables.map {
            it.measure(constraints.copy(minWidth = 0, minHeight = 0))
        }
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // coerceAtLeast(1) stops division by zero; a lone label centres at 0.
        val lastIndex = placeables.lastIndex.coerceAtLeast(1)

        return layout(width, height) {
            placeables.forEachIndexed { index, placeable ->
                val centerX = width.toFloat() * index / lastIndex
                // With width 300 and three 40-wide labels, centres are 0, 150 and 300, giving x of
                // 0, 130 and 260 after clamping.
                val x = (centerX - placeable.width / 2f).roundToInt()
                    .coerceIn(0, (width - placeable.width).coerceAtLeast(0))
                placeable.placeRelative(x = x, y = 0)
            }
        }
    }
}
