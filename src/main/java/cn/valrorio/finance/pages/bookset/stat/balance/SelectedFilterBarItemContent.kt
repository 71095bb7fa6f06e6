/*
 * Renders the selected filter at a list index as a chip whose removal reports that index back
 * through onRemoveSelected.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SelectedFilterBarItemContent(
    private val items: List<SelectedItem>,
    private val onRemoveSelected: (Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val name = item.value.name
        // Keyed on the callback and the index, the same lambda survives recompositions until
        // either changes.
        val remove = remember(onRemoveSelected, index) { { onRemoveSelected(index) } }
        SelectedFilterChip(name, remove)
    }
}
