/*
 * Draws one lazy-list row chosen by index. A header row becomes a letter header and a contact row
 * becomes a clickable contact line. Every element of items must be a ContactRowState, or the cast
 * below throws.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class ItemsIndexedItemContent(
    private val items: List<Any?>,
    private val headerBg: Color,
    private val subTextColor: Color,
    private val title: String,
    private val textColor: Color,
    private val dividerColor: Color,
    private val redColor: Color,
    private val onContactClick: (AddressbookContactItemState) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items; an index past the end throws.
        val row = items[index] as ContactRowState
        when (row) {
            is ContactRowState.Header -> ContactHeader(
                letter = displayLetter(row.group.letter),
                bg = headerBg,
                sub = subTextColor
            )

            is ContactRowState.Contact -> {
                val item = row.item
                // Keying remember on the callback and the row keeps the same handler object across
                // recompositions until either one changes, so the contact line gets a stable
                // onClick.
                val onClick = remember(onContactClick, row) {
                    ContactRowClickHandler(onContactClick, row)
                }
                ContactItemRow(
                    item = item,
                    title = title,
                    textColor = textColor,
                    dividerColor = dividerColor,
                    black = redColor,
                    onClick = onClick
                )
            }
        }
    }
}
