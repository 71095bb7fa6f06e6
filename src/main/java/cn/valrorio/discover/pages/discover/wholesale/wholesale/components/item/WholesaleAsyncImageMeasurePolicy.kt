/*
 * Gives a layout node the largest size its constraints allow while ignoring its children, so they
 * are never measured or placed.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

// Fills the maximum constraints and places nothing.
internal object WholesaleAsyncImageMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // The placement block is empty, so content size plays no part.
        return layout(constraints.maxWidth, constraints.maxHeight) {}
    }
}
