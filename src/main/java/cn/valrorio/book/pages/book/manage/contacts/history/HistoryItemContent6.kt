/*
 * Renders a single member row of a lazy indexed list: items[index] becomes a HistoryMemberState, a
 * click handler that opens that member with a fixed label is cached in the composer, and the row
 * is drawn by bookManageContactsHistoryPageHistoryMemberItem with the captured colors and
 * book.value.isRoot. Change flags from p4 are filled in with composer comparisons of the scope and
 * index, and an unchanged row can be skipped. The row count given with each index comes from
 * groupedMembers.coreStaffList.
 */
package cn.valrorio.book.pages.book.manage.contacts.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class HistoryItemContent6(
    private val items: List<*>,
    private val groupedMembers: HistoryGroupedMembers,
    private val textColor: Long,
    private val subTextColor: Long,
    private val cardBg: Long,
    private val borderColor: Long,
    private val onNavigate: (String, Map<String, Any?>?) -> Unit,
    private val book: MutableState<HistoryBookState>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        @Suppress("NAME_SHADOWING") var dirty = p4
        val item = p1
        val index = p2
        var composer = p3
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Only when the caller's two scope bits are both zero does the composer compare the scope,
        // marking 0b0100 if it differs or 0b0010 if it matches; the index gets the same treatment
        // in bits 0b00110000.
        if (p4 and 0b0110 == 0) dirty = dirty or if (composer.changed(item)) 0b0100 else 0b0010
        if (p4 and 0b00110000 == 0) dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        // Worked case: with an unchanged scope and index, and p4 = 0b10000000, dirty becomes
        // 0b10010010, which equals the masked pattern, so execution is not required; a set changed
        // bit breaks the match and forces it.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }

            // The list element shadows the scope value also named item, and a wrong element type
            // throws ClassCastException.
            val item = items[index] as HistoryMemberState
            composer.startReplaceGroup(-1811765143)
            sourceInformation(composer, "CN(index,item)*278@10265L37,269@9826L498:History.kt#wd2xlx")
            // The size comes from groupedMembers.coreStaffList, not from items.
            val total = groupedMembers.coreStaffList.size
            // The click handler is remembered and only rebuilt when the callback or the member changes
            sourceInformationMarkerStart(composer, -1166809107, "CC(remember):History.kt#9igjgp")
            // Using or rather than || keeps both changed calls running on every pass.
            val invalid = composer.changed(onNavigate) or composer.changedInstance(item)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = { bookManageContactsHistoryPageOpenMember(onNavigate, book, item, "\u6838\u5fc3\u5458\u5de5") }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            // The row receives only the bits in 0b01110000, which carry the index comparison.
            @Suppress("UNCHECKED_CAST")
            bookManageContactsHistoryPageHistoryMemberItem(
                    item = item,
                    index = index,
                    total = total,
                    isRoot = book.value.isRoot,
                    textColor = textColor,
                    subTextColor = subTextColor,
                    cardBg = cardBg,
                    borderColor = borderColor,
                    onClick = onClick as () -> Unit,
                    composer = composer,
                    changed = (dirty and 0b01110000),
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // A skipped row keeps what it emitted last time.
            composer.skipToGroupEnd()
        }
    }
}
