/*
 * Draws the contact at index as a row whose click toggles that contact inside contactList.
 */
package cn.valrorio.book.pages.book.common.muti_member

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.MutiMemberIndexedItem(
    index: Int,
    items: List<MutiMemberContact>,
    contactList: androidx.compose.runtime.MutableState<List<MutiMemberContact>>,
) {
    val contact = items[index]
    // Keyed on contact, so a changed contact value, such as a flipped selected flag, gets a new
    // lambda.
    val onToggle = remember(contact) {
        { bookCommonMutiMemberMutiMemberPageToggleItem(contactList, contact) }
    }
    MutiMemberContactRow(contact, onToggle)
}
