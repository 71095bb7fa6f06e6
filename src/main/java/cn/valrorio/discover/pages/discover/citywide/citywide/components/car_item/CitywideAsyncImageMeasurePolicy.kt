/*
 * Measure policy that reports a size equal to the incoming maximum constraints and never measures
 * or places the measurables it is given.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

// Fills the maximum available space without placing any children.
internal object CitywideAsyncImageMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Width and height come only from constraints.maxWidth and maxHeight, so the result
        // depends on the parent's bounds alone and never on any child.
        return layout(constraints.maxWidth, constraints.maxHeight) {}
    }
}
