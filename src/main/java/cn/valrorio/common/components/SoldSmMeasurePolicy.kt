/*
 * Places five children by index in a fixed-height row: 0 and 1 on the top line, 2 and 3 on the
 * bottom line, 4 at the right edge. Child 4 is measured first so both lines fit in the width left
 * of it.
 */
package cn.valrorio.common.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal object SoldSmMeasurePolicy : MeasurePolicy {

    // 小图两行排版：状态居右垂直居中，左侧两行各自左右对齐。
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Min bounds are zeroed so each child keeps its own size instead of being stretched.
        val unbounded = constraints.copy(minWidth = 0, minHeight = 0)
        val payStatusPlaceable = measurables[4].measure(unbounded)

        val payStatusGap = if (payStatusPlaceable.width > 0) 4.dp.roundToPx() else 0
        // E.g. maxWidth 300px, status 60px and a gap of 8px at density 2 give 232px for the two
        // lines.
        val modelMaxWidth = (constraints.maxWidth - payStatusPlaceable.width - payStatusGap).coerceAtLeast(0)

        // Child 1 is measured first and child 0 gets only the rest, so they never overlap;
        // children 3 and 2 follow the same rule.
        val powerPlaceable = measurables[1].measure(unbounded.copy(maxWidth = modelMaxWidth))
        val caliberPlaceable = measurables[0].measure(
            unbounded.copy(maxWidth = (modelMaxWidth - powerPlaceable.width).coerceAtLeast(0))
        )
        val companyPlaceable = measurables[3].measure(unbounded.copy(maxWidth = modelMaxWidth))
        val dealerPlaceable = measurables[2].measure(
            unbounded.copy(maxWidth = (modelMaxWidth - companyPlaceable.width).coerceAtLeast(0))
        )

        val measuredHeight = 45.dp.roundToPx().coerceIn(constraints.minHeight, constraints.maxHeight)
        val firstLineTop = 5.dp.roundToPx()
        val secondLineHeight = maxOf(dealerPlaceable.height, companyPlaceable.height)
        // The bottom line ends 4dp above the row bottom, floored at zero.
        val secondLineTop = (measuredHeight - 4.dp.roundToPx() - secondLineHeight).coerceAtLeast(0)

        return layout(constraints.maxWidth, measuredHeight) {
            caliberPlaceable.placeRelative(0, firstLineTop)
            powerPlaceable.placeRelative((modelMaxWidth - powerPlaceable.width).coerceAtLeast(0), firstLineTop)
            dealerPlaceable.placeRelative(0, secondLineTop + ((secondLineHeight - dealerPlaceable.height) / 2))
            companyPlaceable.placeRelative(
                (modelMaxWidth - companyPlaceable.width).coerceAtLeast(0),
                secondLineTop + ((secondLineHeight - companyPlaceable.height) / 2)
            )
            // Right edge of the row, vertically centred over the full height.
            payStatusPlaceable.placeRelative(
                constraints.maxWidth - payStatusPlaceable.width,
                (measuredHeight - payStatusPlaceable.height) / 2
            )
        }
    }
}
