/*
 * Draws one ApprFilterOption row of a lazy list and rebuilds the shared option list when that row
 * is clicked. The click ignores the captured items. It reads the current list from itemsState,
 * passes it with this option's name to toggleOption, and stores the result through writeItems. The
 * option is therefore matched by its name, not by its position.
 */
package cn.valrorio.book.pages.book.common.appr_filter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OptionItemContent(
    private val items: List<ApprFilterOption>,
    private val itemsState: MutableState<List<ApprFilterOption>>
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index is outside the captured items list.
        val option = items[index]
        ApprFilterOptionRow(
            option = option,
            onClick = {
                writeItems(
                    itemsState,
                    toggleOption(
                        items = readItems(itemsState),
                        label = option.name
                    )
                )
            }
        )
    }
}
