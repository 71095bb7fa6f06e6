/*
 * Wraps a member and the shared members state into a no-argument callback that toggles that
 * member's user id.
 */
package cn.valrorio.book.pages.book.customer.selector

import androidx.compose.runtime.MutableState

private class ToggleMemberAction(
    private val member: SelectorMember,
    private val membersDelegate: MutableState<List<SelectorMember>>
) : () -> Unit {
    override operator fun invoke() {
        toggleMember(
            membersDelegate,
            member.userId
        )
    }
}
