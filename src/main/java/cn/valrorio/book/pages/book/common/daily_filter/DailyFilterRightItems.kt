/*
 * Draws each right-column entry of a lazy list, branching on the entry's type. A Header entry gets
 * DailyFilterRightSectionHeader with a count from sectionItemCount and a check-all action. An
 * Option entry gets a DailyFilterRightOptionRow, whose option comes from optionForEntry, plus a
 * toggle action. Both actions are built from the entry and the five MutableState lists and are
 * rebuilt only when the entry changes; any other type throws.
 */
package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

internal class DailyFilterRightItems(
    private val items: List<DailyFilterEntry>,
    private val entries: List<DailyFilterEntry>,
    private val books: MutableState<List<DailyFilterBookOption>>,
    private val apprList: MutableState<List<DailyFilterOption>>,
    private val costList: MutableState<List<DailyFilterOption>>,
    private val saleList: MutableState<List<DailyFilterOption>>,
    private val payAccounts: MutableState<List<DailyFilterOption>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Mask 6 is the caller's change info for itemScope; if it is 0, the composer decides and
        // sets 4 (changed) or 2 (same).
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        // Mask 48 does the same for index, with 32 for changed and 16 for same.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs the masked bits to equal 146, that is bits 2, 16 and 128 set and bit 1
        // clear; otherwise the entry recomposes.
        if (composer.shouldExecute(
                (dirty and 147) != 146,
                dirty and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }

            // The entry is read from items, but the last-option check below looks ahead in
            // entries, so it treats index as the same position in both lists.
            val entry = items.get(index)
            // This outer group closes after the type branch, and each branch opens and closes its
            // own inner group inside it.
            composer.startReplaceGroup(-295048381)
            sourceInformation(composer, "CN(index,entry):DailyFilter.kt#nb78os")
            val type = entry.type
            if (type == DailyFilterEntryType.Header) {
                composer.startReplaceGroup(1930146810)
                sourceInformation(composer, "411@15603L39,408@15392L280")
                val section = entry.section
                // Counted afresh from the state lists on every run of the body; it is not
                // remembered.
                val count =
                    sectionItemCount(
                        books,
                        apprList,
                        costList,
                        saleList,
                        payAccounts,
                        entry.section.key,
                    )
                sourceInformationMarkerStart(composer, 1930153321, "CC(remember):DailyFilter.kt#9igjgp")
                // The remembered action is keyed only on entry; the state lists are not compared.
                val invalid = composer.changed(entry)
                var remembered = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    remembered = DailyFilterRightHeaderAction(
                        entry = entry,
                        books = books,
                        apprList = apprList,
                        costList = costList,
                        saleList = saleList,
                        payAccounts = payAccounts,
                    )
                    composer.updateRememberedValue(remembered)
                }
                // Holds while this slot stores a () -> Unit; anything else fails with
                // ClassCastException.
                @Suppress("UNCHECKED_CAST")
                val onCheckAll = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)

                // A changed value of 0 gives the header no precomputed change bits.
                DailyFilterRightSectionHeader(
                    section = section,
                    count = count,
                    onCheckAll = onCheckAll,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            } else if (type == DailyFilterEntryType.Option) {
                composer.startReplaceGroup(1930157954)
                sourceInformation(composer, "419@16192L23,414@15733L512")
                val option =
                    optionForEntry(
                        books = books,
                        apprList = apprList,
                        costList = costList,
                        saleList = saleList,
                        payAccounts = payAccounts,
                        entry = entry,
                    )

                // PayAccounts options are never last; other options are last when the next item in
                // entries is missing or not an Option. Example: options at 3 and 4 with a header
                // at 5 make 4 last and 3 not; the final index gets null from getOrNull, so it is
                // last too.
                val isLastOption =
                    entry.section.key != DailyFilterSectionKey.PayAccounts
                        && entries.getOrNull(index + 1)?.type != DailyFilterEntryType.Option
                // Sale rows indent 20 dp, every other section 15 dp.
                val indentStart = ((if (entry.section.key == DailyFilterSectionKey.Sale) 20f else 15f)).dp
                sourceInformationMarkerStart(composer, 1930172153, "CC(remember):DailyFilter.kt#9igjgp")
                // Keyed on entry alone, so a new entry brings a new toggle action.
                val invalid = composer.changed(entry)
                var remembered = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    remembered = DailyFilterRightOptionAction(
                        entry = entry,
                        books = books,
                        apprList = apprList,
                        costList = costList,
                        saleList = saleList,
                        payAccounts = payAccounts,
                    )
                    composer.updateRememberedValue(remembered)
                }
                @Suppress("UNCHECKED_CAST")
                val onToggle = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)

                DailyFilterRightOptionRow(
                    option = option,
                    isLastOption = isLastOption,
                    indentStart = indentStart,
                    onToggle = onToggle,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            } else {
                // Any other type opens and closes an empty group before throwing
                // NoWhenBranchMatchedException.
                composer.startReplaceGroup(1930144960)
                composer.endReplaceGroup()
                throw NoWhenBranchMatchedException()
            }
            // Closes the group opened before the type branch.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipped: the entry's earlier output stays as it was.
            composer.skipToGroupEnd()
        }
    }
}
