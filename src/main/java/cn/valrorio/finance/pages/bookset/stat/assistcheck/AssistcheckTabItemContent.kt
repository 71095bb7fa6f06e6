/*
 * Renders one tab per lazy-list index: it reads items[index], works out highlight, padding and
 * border, and hands StandardTabItem a remembered click wrapper. The body is skipped when the
 * composer reports scope and index unchanged. The click wrapper is rebuilt only when onTabClick or
 * index changes.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp

import cn.valrorio.common.components.StandardTabItem

internal class AssistcheckTabItemContent(
    private val items: List<AssistcheckTabItem>,
    private val activeTabIndex: Int,
    private val pagerStatePage: Int,
    private val onTabClick: (Int) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // 记录 scope 与 index 是否变化
        var dirty: Int
        // When bits 6 of changed are clear, the caller gave no state for scope, so the composer is
        // asked: 4 means changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        // Index uses bits 48 the same way: 32 means changed, 16 unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the masked flags equal 146, which requires the unchanged codes 2
        // for scope and 16 for index; otherwise the group is skipped below.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val tab: AssistcheckTabItem = items[index]
            composer.startReplaceGroup(1968530478)
            sourceInformation(composer, "CN(index,tab)*505@17343L21,499@17021L361:Assistcheck.kt#sxfo3l")
            val text: String = tab.type
            // A match on either index highlights the tab, so two tabs show active while
            // activeTabIndex and the pager page differ.
            val isActive: Boolean = activeTabIndex == index || pagerStatePage == index
            val horizontalPadding: Dp = Dp(32.5f)
            // Only the first tab gets 15 vertical padding and the border flag; the others get 5.
            val verticalPadding: Dp = Dp(if (index == 0) 15.0f else 5.0f)
            val showBorder: Boolean = index == 0
            sourceInformationMarkerStart(composer, 2141720929, "CC(remember):Assistcheck.kt#9igjgp")
            // onTabClick 或 index 变化时重建点击回调
            val invalid: Boolean = composer.changed(onTabClick) or
                (((dirty and 112) xor 48) > 32 && composer.changed(index) || (dirty and 48) == 32)
            var remembered: Any? = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = AssistcheckTabClick(onTabClick, index)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            StandardTabItem(text, isActive, horizontalPadding, verticalPadding, onClick, null, null, showBorder, 0, null, 0.0f, composer, 384, 0, 1888)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // With nothing changed, the tab emitted earlier stays as it is.
            composer.skipToGroupEnd()
        }
    }
}
