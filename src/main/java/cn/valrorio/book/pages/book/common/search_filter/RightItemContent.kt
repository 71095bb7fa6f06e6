/*
 * Supplies the per-row composable body for one section's right-hand option list: it takes the
 * row's item, decides whether a divider follows, and renders a row whose click updates the
 * selection states. The books section uses BookFilterRow with a SearchFilterPageSectionAction,
 * while every other section uses SearchFilterRow with a SearchFilterPageSectionToggle and a start
 * padding chosen by section key. Both branches recompute the section's list through
 * bookCommonSearchFilterSectionItems to find its last index, and keep the click handler in the
 * composer, recreating it only when the section or index changes.
 */
package cn.valrorio.book.pages.book.common.search_filter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

/** 右侧项目的 lambda，捕获所需状态。 */
internal class RightItemContent(
    private val items: List<SearchFilterItem>,
    private val section: SearchFilterSection,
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
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        if (dirty and 0x6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        if (dirty and 0x30 == 0) {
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
        val item = items[index]
        composer.startReplaceGroup(1583052223)
        // Each branch opens its own replace group with a distinct key, so the remembered handler
        // of one branch is not reused by the other when section.key switches.
        if (section.key == "books") {
            composer.startReplaceGroup(1583070791)
            // The divider limit comes from recomputing the section's list from the current states,
            // not from items; with 5 entries lastIndex is 4, so rows 0 to 3 get a divider and row
            // 4 does not.
            val lastIndex = bookCommonSearchFilterSectionItems(books, filters, profits, reports, getcarChannels, customerSources, saletypes, loans, carLabels, carports, churus, items1, items2, payAccounts, items3, items4, hechePersons, kaipiaos, section.key).lastIndex
            val showDivider = index < lastIndex
            // Only section and the index change flag decide a rebuild; the captured states are not
            // compared.
            val keysChanged = composer.changed(section) or ((dirty and 0x70 xor 0x30) > 0x20 && composer.changed(index) || dirty and 0x30 == 0x20)
            var rememberedInvoke: Any? = composer.rememberedValue()
            if (keysChanged || rememberedInvoke === Composer.Empty) {
                // The books click handler receives the section, this row's index and all selection
                // states.
                val action = SearchFilterPageSectionAction(section, index, books, filters, profits, reports, getcarChannels, customerSources, saletypes, loans, carLabels, carports, churus, items1, items2, payAccounts, items3, items4, hechePersons, kaipiaos)
                rememberedInvoke = action
                composer.updateRememberedValue(action)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = rememberedInvoke as () -> Unit
            BookFilterRow(item = item, showDivider = showDivider, onClick = onClick, composer, 0)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(1583414519)
            val lastIndex2 = bookCommonSearchFilterSectionItems(books, filters, profits, reports, getcarChannels, customerSources, saletypes, loans, carLabels, carports, churus, items1, items2, payAccounts, items3, items4, hechePersons, kaipiaos, section.key).lastIndex
            val showDivider2 = index < lastIndex2
            // Rows in the loans section start 29 dp in; all other sections use 15 dp.
            val itemStartPadding = if (section.key == "loans") 0x1D.dp else 0xF.dp
            val keysChanged2 = composer.changed(section) or ((dirty and 0x70 xor 0x30) > 0x20 && composer.changed(index) || dirty and 0x30 == 0x20)
            var rememberedInvoke2: Any? = composer.rememberedValue()
            if (keysChanged2 || rememberedInvoke2 === Composer.Empty) {
                // Non-books sections use the toggle handler, built from the same section, index
                // and states.
                val action2 = SearchFilterPageSectionToggle(section, index, books, filters, profits, reports, getcarChannels, customerSources, saletypes, loans, carLabels, carports, churus, items1, items2, payAccounts, items3, items4, hechePersons, kaipiaos)
                rememberedInvoke2 = action2
                composer.updateRememberedValue(action2)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick2 = rememberedInvoke2 as () -> Unit
            SearchFilterRow(item = item, showDivider = showDivider2, itemStartPadding = itemStartPadding, onClick = onClick2, composer, 0, 0)
            composer.endReplaceGroup()
        }
        // Closes the outer group opened after the item lookup, once the branch's own group has
        // ended.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
