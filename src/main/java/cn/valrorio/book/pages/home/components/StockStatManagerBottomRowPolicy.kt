/*
 * Measures three children (start, middle, end). The outer two are measured first and pinned to the
 * row's edges. The middle gets only the leftover width and is centred between them, and every
 * child is centred vertically. At least three measurables are expected.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

internal object StockStatManagerBottomRowPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Zero minimums let each child take its content size instead of being stretched.
        val radioConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val leftPlaceable = measurables[0].measure(radioConstraints)
        val rightPlaceable = measurables[2].measure(radioConstraints)
        // The middle gets the width left after both sides, floored at 0; e.g. max 300 with sides
        // 60 and 80 gives 160.
        val middleMaxWidth =
            (constraints.maxWidth - leftPlaceable.width - rightPlaceable.width).coerceAtLeast(0)
        val middlePlaceable =
            measurables[1].measure(
                radioConstraints.copy(maxWidth = middleMaxWidth),
            )

        val layoutWidth = constraints.maxWidth
        val layoutHeight = constraints.maxHeight
        val rightX = layoutWidth - rightPlaceable.width
        val freeSpace = rightX - leftPlaceable.width - middlePlaceable.width
        val minimumMiddleX = leftPlaceable.width
        // Centres the middle in the gap without starting before the left child; e.g. rightX 220,
        // left 60, middle 100: freeSpace 60, so x is 90.
        val middleX =
            (leftPlaceable.width + freeSpace / 2)
                .coerceIn(
                    minimumValue = minimumMiddleX,
                    maximumValue = (rightX - middlePlaceable.width).coerceAtLeast(minimumMiddleX),
                )

        // The row always takes the full incoming maximum size.
        return layout(layoutWidth, layoutHeight) {
            leftPlaceable.placeRelative(
                x = 0,
                y = (layoutHeight - leftPlaceable.height) / 2,
            )
            middlePlaceable.placeRelative(
                x = middleX,
                y = (layoutHeight - middlePlaceable.height) / 2,
            )
            rightPlaceable.placeRelative(
                x = rightX,
                y = (layoutHeight - rightPlaceable.height) / 2,
            )
        }
    }
}
