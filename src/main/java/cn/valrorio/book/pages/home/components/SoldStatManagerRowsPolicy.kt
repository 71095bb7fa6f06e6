/*
 * Measures three children by index, sides first with no minimum size and the middle limited to the
 * leftover width, then places all of them within the full incoming max size.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints

/**
 * 数字区 measure：left/center/right 三段在最大高度内各自垂直居中。
 * center 的理想位置是 left 右边缘与 right 左边缘之间的居中点，
 * 并夹紧在 [left.width, rightX - center.width] 范围内，不与两侧重叠。
 */
internal object SoldStatManagerRowsPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val looseChildConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val left = measurables[0].measure(looseChildConstraints)
        val right = measurables[2].measure(looseChildConstraints)
        val centerMaxWidth = (constraints.maxWidth - left.width - right.width).coerceAtLeast(0)
        // With max width 300, left 80 and right 100, the center may be at most 120 wide; sides
        // that overflow leave it 0.
        val center = measurables[1].measure(looseChildConstraints.copy(maxWidth = centerMaxWidth))
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        val rightX = width - right.width
        val idealCenterX = left.width + (rightX - left.width - center.width) / 2
        // With left 80, rightX 200 and center 60, the ideal 110 stays within 80..140; raising the
        // upper bound to left.width keeps coerceIn's range valid.
        val centerX = idealCenterX.coerceIn(left.width, (rightX - center.width).coerceAtLeast(left.width))
        return layout(width, height) {
            left.placeRelative(x = 0, y = (height - left.height) / 2)
            center.placeRelative(x = centerX, y = (height - center.height) / 2)
            right.placeRelative(x = rightX, y = (height - right.height) / 2)
        }
    }
}
