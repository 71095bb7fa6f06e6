/*
 * Draws each filter list row by index. Title rows show their title. Option rows are marked
 * selected when their value is in the shared selectedValues list, and a click passes that state
 * and the value to onToggle.
 */
package cn.valrorio.book.pages.book.common.filter_items

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FilterItemsRowContent(
    private val items: List<FilterItemsRow>,
    private val selectedValues: MutableState<List<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = items[index]
        when (row.isTitle) {
            true -> FilterItemsTitleRow(title = row.title)
            false -> {
                val optionLabel = row.optionLabel
                val optionValue = row.optionValue
                // Reading value during composition makes option rows recompose when the selection
                // list is replaced.
                val isSelected = optionValue in selectedValues.value
                FilterItemsOptionRow(
                    label = optionLabel,
                    selected = isSelected,
                    onClick = remember(row) { { onToggle(selectedValues, optionValue) } },
                )
            }
        }
    }
}
