/*
 * Draws the lazy-list row for the contact at a given index through ContactRow. The row is marked
 * selected when the contact's userId is in the page state's selectedIds, and clicks go to a
 * ContactClickAction2 built from the contact and page state.
 */
package cn.valrorio.discover.pages.discover.books.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

class ContactsItemContent internal constructor(
    private val items: List<DiscoverBookContact>,
    private val dividerColor: Color,
    private val textColor: Color,
    private val secondaryTextColor: Color,
    private val pageState: MutableState<ContactsPageState>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so items must match the list's item count.
        val item = items[index]
        // Reading pageState.value here lets Compose recompose the row when the state changes.
        val selectedIds = pageState.value.selectedIds
        // remember(item) reuses the click handler across recompositions until the item changes.
        ContactRow(
            item = item,
            selected = selectedIds.contains(item.userId),
            dividerColor = dividerColor,
            textColor = textColor,
            secondaryTextColor = secondaryTextColor,
            onClick = remember(item) { ContactClickAction2(item, pageState) },
        )
    }
}
