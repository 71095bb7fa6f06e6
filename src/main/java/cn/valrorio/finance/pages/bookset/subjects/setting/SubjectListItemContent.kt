/*
 * Draws one subject row of a lazily built list. It reads the item at the index, asks
 * linkedByDefault for its flag, and passes the item, that flag, jie and two actions to SubjectRow.
 * Each action is kept in the composer's slot table: the toggle action is rebuilt when onToggle or
 * the item changes, and the click action also when the index changes. The body is skipped when the
 * change flags allow.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class SubjectListItemContent(
    private val items: List<SettingSubItem>,
    private val linkedByDefault: (SettingSubItem) -> Boolean,
    private val jie: String,
    private val onToggle: (SettingSubItem) -> Unit,
    private val onItemClick: (SettingSubItem, Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Change flags for the scope and index arguments
        var dirty = changed
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val item = items[index]
            composer.startReplaceGroup(-1875812157)
            // This runs on every pass of the body; its result is not remembered.
            val includeAll = linkedByDefault(item)
            val jieValue = jie
            val toggleInvalid = composer.changed(onToggle) or composer.changed(item)
            // Slots are read in order, so the toggle slot must come before the click slot;
            // swapping these blocks would hand each action the other's stored value.
            var onToggleLocal = composer.rememberedValue()
            if (toggleInvalid || onToggleLocal === Composer.Empty) {
                onToggleLocal = SubjectToggleAction(onToggle, item)
                composer.updateRememberedValue(onToggleLocal)
            }
            // The index is checked too because the click reports it: an item moving from index 3
            // to 4 gets a new action carrying 4.
            val clickInvalid = composer.changed(onItemClick) or composer.changed(item) or
                ((((dirty and 0x70) xor 0x30) > 32 && composer.changed(index)) || (dirty and 0x30) == 32)
            var onItemClickLocal = composer.rememberedValue()
            if (clickInvalid || onItemClickLocal === Composer.Empty) {
                onItemClickLocal = SubjectItemClickAction(onItemClick, item, index)
                composer.updateRememberedValue(onItemClickLocal)
            }
            @Suppress("UNCHECKED_CAST")
            SubjectRow(item, includeAll, jieValue, onToggleLocal as () -> Unit, onItemClickLocal as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
