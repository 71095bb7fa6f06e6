/*
 * Draws one tab of a lazily built tab row. For a given index it takes the tab from items, marks it
 * selected when either currentTabIndex or pagerStatePage equals that index, and shows it as a 43
 * dp high PressableBox wrapping SettingTabBody. The click action that calls onTabClick with the
 * index is kept in the composer's slot table and rebuilt only when the callback or the index
 * changes. When the change flags allow, the whole body is skipped.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SettingTabItemContent(
    private val items: List<SettingTabItem>,
    private val currentTabIndex: Int,
    private val pagerStatePage: Int,
    private val onTabClick: (Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Change flags for the scope and index arguments
        var dirty = changed
        // The composer is asked only when the caller left these bits at zero; a changed scope adds
        // 4, an unchanged one adds 2.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // The same check for index: with changed 0, an unchanged scope and a new index, dirty
        // becomes 2 or 32, which is 34.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            composer.startReplaceGroup(1180728699)
            val tab = items[index]
            // Both tests are kept, so with currentTabIndex 1 and pager page 2, tabs 1 and 2 both
            // show as selected.
            val isTabSelected = currentTabIndex == index || pagerStatePage == index
            val modifier = Modifier.height(43.dp)
            // The click action is recreated only when the callback or the index changed
            val clickInvalid = composer.changed(onTabClick) or
                ((((dirty and 0x70) xor 0x30) > 32 && composer.changed(index)) || (dirty and 0x30) == 32)
            // This returns Composer.Empty on first composition, which forces the click action to
            // be created and stored.
            var onTabClickLocal = composer.rememberedValue()
            if (clickInvalid || onTabClickLocal === Composer.Empty) {
                onTabClickLocal = { onTabClick(index) }
                composer.updateRememberedValue(onTabClickLocal)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = onTabClickLocal as () -> Unit
            PressableBox(
                modifier,
                0L,
                null,
                onClick,
                composableLambda(composer, 1009268171, true, SettingTabBody(isTabSelected, tab)),
                composer,
                24582,
                6,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
