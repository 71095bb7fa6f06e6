/*
 * Draws the balance row at a given lazy-list index from a fixed item list, and passes taps on a
 * row back through the callback.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.balance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AssistcheckBalanceContentItemContent(
    private val items: List<AssistcheckBalanceItem>,
    private val onItemTap: (AssistcheckBalanceItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index out of range throws IndexOutOfBoundsException.
        val item = items[index]
        AssistcheckBalanceRow(item, onItemTap)
    }
}
