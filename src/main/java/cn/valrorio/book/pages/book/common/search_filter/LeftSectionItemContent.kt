/*
 * Supplies the per-row composable body for the left section list. For a row index it looks up the
 * section, picks its label and highlight, and renders a SearchFilterLeftSectionItem. The click
 * handler is a SearchFilterPageRightScrollAction built from the row index, the scroll job holder,
 * the scope, the right list state, the request id, target and active index states and every
 * selection set, so tapping a section drives the right-hand list. The handler is kept in the
 * composer's remembered slot and rebuilt only when its keys change.
 */
package cn.valrorio.book.pages.book.common.search_filter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 左侧栏 [items] 的 lambda，捕获所需状态。 */
internal class LeftSectionItemContent(
    private val items: List<SearchFilterSection>,
    private val safeActiveIndex: Int,
    private val rightScrollJobRef: Array<Job?>,
    private val coroutineScope: CoroutineScope,
    private val rightListState: LazyListState,
    private val sections: List<SearchFilterSection>,
    private val rightScrollRequestId: MutableIntState,
    private val programmaticRightScrollTarget: MutableState<Int?>,
    private val activeIndex: MutableIntState,
    private val books: MutableState<Set<Int>>,
    private val filters: MutableState<Set<Int>>,
    private val profits: MutableState<Set<Int>>,
    private val reports: MutableState<Set<Int>>,
    private val getcarChannels: MutableState<Set<Int>>,
    private val customerSources: MutableState<Set<Int>>,
    private val saletypes: MutableState<Set<Int>>,
    private val loans: MutableState<Set<Int>>,
    private val carLabels: MutableState<Set<Int>>,
    private val carports: MutableState<Set<Int>>,
    private val churus: MutableState<Set<Int?>>,
    private val items1: MutableState<Set<Int?>>,
    private val items2: MutableState<Set<Int?>>,
    private val payAccounts: MutableState<Set<Int?>>,
    private val items3: MutableState<Set<Int?>>,
    private val items4: MutableState<Set<Int?>>,
    private val hechePersons: MutableState<Set<Int?>>,
    private val kaipiaos: MutableState<Set<Int?>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Called per row with the caller's change bits in changed; these are widened into dirty before
     * the skip decision.
     */
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // If neither itemScope bit is set, the composer is asked directly, recording 0x4 when it
        // reports a change and 0x2 otherwise.
        if (dirty and 0x6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        if (dirty and 0x30 == 0) {
            // Same check for the index: 0x20 when the composer sees a new index, 0x10 otherwise.
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // 参数未变化且可跳过时直接跳过本组
        if (!composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
        }
        val section = items[index]
        composer.startReplaceGroup(-863929849)
        // One exact title is swapped for a shorter label; every other title is shown unchanged.
        val label = if (section.title == "总览账本已同步的账本") {
            "同步账本"
        } else {
            section.title
        }
        // safeActiveIndex is fixed when this object is built, so a row's highlight only moves when
        // a new instance supplies another value.
        val selected = index == safeActiveIndex
        // The index counts as changed when dirty already marks it so, or when dirty is
        // inconclusive and the composer reports a new index; any change to the holder, scope, list
        // state or sections also forces a rebuild.
        val keysChanged = composer.changedInstance(rightScrollJobRef) or
            ((dirty and 0x70 xor 0x30) > 0x20 && composer.changed(index) || dirty and 0x30 == 0x20) or
            composer.changedInstance(coroutineScope) or composer.changed(rightListState) or
            composer.changedInstance(sections)
        var rememberedInvoke: Any? = composer.rememberedValue()
        // Composer.Empty means nothing has been remembered in this slot yet, as on first
        // composition.
        if (keysChanged || rememberedInvoke === Composer.Empty) {
            val action = SearchFilterPageRightScrollAction(rightScrollJobRef, index, coroutineScope, rightScrollRequestId, programmaticRightScrollTarget, activeIndex, rightListState, sections, books, filters, profits, reports, getcarChannels, customerSources, saletypes, loans, carLabels, carports, churus, items1, items2, payAccounts, items3, items4, hechePersons, kaipiaos)
            rememberedInvoke = action
            composer.updateRememberedValue(action)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = rememberedInvoke as () -> Unit
        SearchFilterLeftSectionItem(label = label, selected = selected, onClick = onClick, composer, 0)
        // Must pair with the replace group opened before the label lookup.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
