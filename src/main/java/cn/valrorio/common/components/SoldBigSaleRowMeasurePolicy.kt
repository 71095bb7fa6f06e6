/*
 * Lays out a single row of seven children, which must arrive in a fixed order with the status in
 * full and compact forms at indexes 3 and 4. Only one status form is placed, the full one when
 * everything fits, and all placed children are centred vertically.
 */
package cn.valrorio.common.components

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

private object SoldBigSaleRowMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Only the width is freed, so each child reports its natural width while its height stays
        // within the parent's bounds.
        val looseConstraints = constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity)
        val avatar = measurables[0].measure(looseConstraints)
        val li = measurables[1].measure(looseConstraints)
        val div1 = measurables[2].measure(looseConstraints)
        val statusOptional = measurables[3].measure(looseConstraints)
        val statusCompact = measurables[4].measure(looseConstraints)
        val role = measurables[5].measure(looseConstraints)
        val toggleOptional = measurables[6].measure(looseConstraints)

        // The 3dp gap sits only between the divider and the status.
        val gapPx = 3.dp.roundToPx()
        val baseWidth = avatar.width + li.width + div1.width + gapPx + role.width
        // With maxWidth 300, baseWidth 200, full status 80 and toggle 30, the sum 310 exceeds 300,
        // so the compact status is used.
        val withStatus = statusOptional.width + baseWidth + toggleOptional.width
        // Fall back to the compact variant when the full one does not fit.
        val showStatus = !constraints.hasBoundedWidth || withStatus <= constraints.maxWidth
        val status = if (showStatus) statusOptional else statusCompact
        val totalWidth = baseWidth + status.width + toggleOptional.width
        // A bounded row always takes the full maxWidth, leaving any spare space to the right of
        // the toggle.
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else totalWidth
        // The unused status form does not count toward the height.
        val height = maxOf(
            avatar.height,
            li.height,
            div1.height,
            status.height,
            role.height,
            toggleOptional.height
        )

        // Children are placed left to right by accumulating widths in the same order as baseWidth
        // and totalWidth add them up.
        return layout(width, height) {
            avatar.placeRelative(0, (height - avatar.height) / 2)
            var left = avatar.width
            li.placeRelative(left, (height - li.height) / 2)
            left += li.width
            div1.placeRelative(left, (height - div1.height) / 2)
            left += div1.width + gapPx
            status.placeRelative(left, (height - status.height) / 2)
            left += status.width
            role.placeRelative(left, (height - role.height) / 2)
            toggleOptional.placeRelative(left + role.width, (height - toggleOptional.height) / 2)
        }
    }
}
