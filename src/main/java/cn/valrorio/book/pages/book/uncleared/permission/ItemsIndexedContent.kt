/*
 * Draws one indexed lazy-list row. It reads the contact at that index from items, renders it with
 * UnclearedPermissionMemberRow, and sends that contact to onToggleClick when the row is clicked.
 */
package cn.valrorio.book.pages.book.uncleared.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ItemsIndexedContent(
    private val items: List<UnclearedPermissionContact>,
    private val contactList: List<UnclearedPermissionContact>,
    private val onToggleClick: (UnclearedPermissionContact) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // The divider test reads contactList, not items. With three contacts, rows 0 and 1 get a
        // divider and row 2 gets none.
        val hasNextItem = index < contactList.lastIndex
        UnclearedPermissionMemberRow(contact = item, showDivider = hasNextItem) {
            onToggleClick(item)
        }
    }
}
