/*
 * Draws one left-column section row per lazy-list index. It takes the section from items and marks
 * it active when its key equals activeSectionKey's value. It then hands DailyFilterLeftSectionItem
 * a click action, a DailyFilterSectionTapAction kept in the composer's remembered slot. That
 * action is rebuilt only when the job array, entries, scope, right list state, sections or index
 * change; the three MutableState fields are passed to it but are not part of that check.
 */
package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class DailyFilterLeftItems(
    private val items: List<DailyFilterSection>,
    private val rightScrollJobRef: Array<Job?>,
    private val entries: List<DailyFilterEntry>,
    private val scope: CoroutineScope,
    private val rightListState: LazyListState,
    private val sections: List<DailyFilterSection>,
    private val activeSectionKey: MutableState<DailyFilterSectionKey?>,
    private val rightScrollRequestId: MutableState<Long>,
    private val programmaticRightScrollTarget: MutableState<DailyFilterSectionKey?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Mask 6 carries the caller's change info for itemScope; when it is 0 the composer is
        // asked, and 4 (changed) or 2 (same) is set.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        // Same for index under mask 48: 32 means changed, 16 means same.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked bits equal 146, that is bits 2, 16 and 128 set
        // and bit 1 clear. Example: changed = 0 with both arguments unchanged gives dirty = 18,
        // and 18 and 147 = 18, so the body still runs.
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

            // The row's section comes from items; sections is only passed on to the tap action.
            val section = items.get(index)
            composer.startReplaceGroup(319440191)
            sourceInformation(composer, "CN(index,section)*385@14384L39,382@14201L248:DailyFilter.kt#nb78os")
            val active = section.key == activeSectionKey.value
            sourceInformationMarkerStart(composer, 1949972819, "CC(remember):DailyFilter.kt#9igjgp")
            // The index counts as changed when its dirty bits say so or the composer reports a change.
            val invalid = composer.changedInstance(rightScrollJobRef) or
                composer.changedInstance(entries) or
                composer.changedInstance(scope) or
                composer.changed(rightListState) or
                composer.changedInstance(sections) or
                ((((dirty and 112) xor 0x30) > 32 && composer.changed(index)) || (dirty and 48) == 32)
            // Example for the index term: bits 16 give 16 xor 48 = 32, which is not above 32, and
            // 16 is not 32, so there is no rebuild; bits 32 satisfy the second test.
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = DailyFilterSectionTapAction(
                    sections = sections,
                    index = index,
                    rightScrollJobRef = rightScrollJobRef,
                    entries = entries,
                    scope = scope,
                    rightScrollRequestId = rightScrollRequestId,
                    programmaticRightScrollTarget = programmaticRightScrollTarget,
                    activeSectionKey = activeSectionKey,
                    rightListState = rightListState,
                )
                composer.updateRememberedValue(remembered)
            }
            // The cast holds only while this slot stores a () -> Unit; anything else throws
            // ClassCastException.
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)

            DailyFilterLeftSectionItem(
                section = section,
                active = active,
                onClick = onClick,
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so this item's previous output is kept.
            composer.skipToGroupEnd()
        }
    }
}
