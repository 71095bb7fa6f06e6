/*
 * A measure policy that never measures or places its children, so its content stays invisible and
 * the node's size comes from its constraints alone.
 */
package cn.valrorio.book.pages.book.customer.customer.components.customer_item

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

private object CustomerPortraitImageMeasurePolicy : MeasurePolicy {
    /**
     * With constraints of minWidth 0 and maxWidth 300, the width is 0, so the node takes space
     * only when its minimum size is set.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // takes the minimum size allowed and places nothing
        return layout(constraints.minWidth, constraints.minHeight) {
        }
    }
}
