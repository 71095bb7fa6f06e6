/*
 * Renders one alarm selector row for a lazy list index. The item is cast to AlarmSelectorMember,
 * and the row gets a click handler that toggles that member's userId in the shared members state.
 */
package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

private class AlarmSelectorItemContent(
    private val items: List<Any?>,
    private val membersDelegate: MutableState<List<AlarmSelectorMember>>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // The cast throws if the list holds anything other than an AlarmSelectorMember.
        val member = items[index] as AlarmSelectorMember
        // Reuse the click handler while the member list and the member stay the same.
        val invalid = composer.changed(membersDelegate) or composer.changed(member)
        var cached = composer.rememberedValue()
        // Composer.Empty marks a slot with nothing remembered yet, so the first composition always
        // builds the handler.
        if (invalid || cached === Composer.Empty) {
            cached = { toggleMember(membersDelegate, member.userId) }
            composer.updateRememberedValue(cached)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = cached as () -> Unit
        AlarmSelectorMemberRow(
            member = member,
            onClick = onClick,
            composer = composer,
            changed = 0
        )
    }
}
