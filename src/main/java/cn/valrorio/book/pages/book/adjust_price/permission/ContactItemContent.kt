/*
 * Draws one lazy-list row as a member row, casting the item at index to a contact and wiring its
 * toggle.
 */
package cn.valrorio.book.pages.book.adjust_price.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ContactItemContent(
    private val items: List<Any?>,
    private val contactList: List<Any?>,
    private val onTogglePermission: (AdjustPricePermissionContact) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index] as AdjustPricePermissionContact
        // Keyed on both the callback and the contact, so the same action is reused until either
        // one changes.
        val onToggle = remember(onTogglePermission, contact) {
            ToggleContactAction(onTogglePermission, contact)
        }
        // With three contacts, rows 0 and 1 get a divider and row 2 does not.
        AdjustPricePermissionMemberRow(
            contact = contact,
            showDivider = index < contactList.lastIndex,
            onToggle = onToggle
        )
    }
}
