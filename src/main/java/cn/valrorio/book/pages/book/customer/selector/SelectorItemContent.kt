/*
 * Renders the list entry at an index and hands it a callback that toggles that member by user id
 * in the shared state.
 */
package cn.valrorio.book.pages.book.customer.selector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.SelectorItemContent(
    items: List<SelectorMember>,
    index: Int,
    membersDelegate: MutableState<List<SelectorMember>>
) {
    val member = items[index]
    // Remembered per state and member, so recomposition reuses the same callback object.
    val onToggle = remember(membersDelegate, member) {
        { toggleMember(membersDelegate, member.userId) }
    }
    SelectorMemberRow(member, onToggle)
}
