/*
 * Draws one lazy-list row for an index: it takes that contact from items and renders it with
 * ContactRow. A click hands that contact to onContactClick.
 */
package cn.valrorio.book.pages.book.manage.transfer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.book.services.BookServiceBookContact

class TransferContentItem(
    private val items: List<BookServiceBookContact>,
    private val contactList: List<BookServiceBookContact>,
    private val onContactClick: (BookServiceBookContact) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val contact = items.get(index)
        // The last row in the list has no divider
        val hasDivider = index < contactList.lastIndex
        ContactRow(
            contact = contact,
            showDivider = hasDivider,
            onClick = { onContactClick(contact) },
        )
    }
}
