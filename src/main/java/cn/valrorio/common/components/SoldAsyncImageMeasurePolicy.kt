/*
 * Sizes itself from the constraints alone: each bounded axis takes its maximum, an unbounded axis
 * falls back to its minimum, and no children are measured or placed.
 */
package cn.valrorio.common.components

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints

internal object SoldAsyncImageMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // With maxWidth 200 the width is 200; with unbounded width and minWidth 0 it is 0.
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
        val height =
            if (constraints.hasBoundedHeight) constraints.maxHeight else constraints.minHeight
        return layout(width, height) {}
    }
}
