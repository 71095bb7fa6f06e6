/*
 * Collects section indices from a flow and marks one as active only when it falls inside the
 * current sections list.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class SectionIndexCollector(
    private val sections: MutableState<List<String>>,
    private val activeIndex: MutableIntState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Out-of-range values leave activeIndex unchanged; for example, with 4 sections only 0 to
        // 3 are accepted and -1 is ignored.
        if (value >= 0 && value < readSections(sections).size) {
            setActiveIndex(activeIndex, value)
        }
    }
}
