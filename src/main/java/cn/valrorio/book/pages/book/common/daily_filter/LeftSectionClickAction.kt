/*
 * Makes a click handler for one left-hand section, forwarding the scroll job slot, entries, scope,
 * scroll states and that section to onLeftSectionClick.
 */
package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class LeftSectionClickAction(
    private val sections: List<DailyFilterSection>,
    private val index: Int,
    private val rightScrollJobRef: Array<Job?>,
    private val entries: List<DailyFilterEntry>,
    private val scope: CoroutineScope,
    private val rightScrollRequestIdState: MutableState<Int>,
    private val programmaticRightScrollTargetState: MutableState<DailyFilterSectionKey?>,
    private val activeSectionKeyState: MutableState<DailyFilterSectionKey?>,
    private val rightListState: LazyListState
) : () -> Unit {
    override fun invoke() {
        // sections[index] is read at click time, so index must still be in range then; the job
        // array is shared by reference, so any write to its slot reaches every holder of that
        // array.
        onLeftSectionClick(
            rightScrollJobRef,
            entries,
            scope,
            rightScrollRequestIdState,
            programmaticRightScrollTargetState,
            activeSectionKeyState,
            rightListState,
            sections[index]
        )
    }
}
