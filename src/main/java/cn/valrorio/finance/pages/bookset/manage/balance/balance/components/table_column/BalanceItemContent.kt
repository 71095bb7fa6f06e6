/*
 * Composes one lazy-list row per call. Each invoke gets the item scope and index and records in a
 * dirty mask whether each changed. It then either composes BalanceTableColumnItem for items[index]
 * inside a replace group, or skips to the group end. The items list and onItemTap are fixed at
 * construction and shared by every call.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance.components.table_column

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Item content of the balance list: renders one row per item and
 * skips recomposition when neither the scope nor the index changed.
 */
internal class BalanceItemContent(
    internal val items: List<*>,
    internal val onItemTap: (TableColumnBalanceItem) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty: Int
        // Bits 6 carry the scope's status; when the caller left them clear, ask the composer (4 =
        // changed, 2 = unchanged).
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        // Same for the index in bits 0x30: 32 when changed, 16 when not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row is skipped only when dirty's 0x93 bits equal exactly 146. For example, scope 2
        // plus index 16 gives 18, so this alone still executes.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // Precondition: every element of items must be a TableColumnBalanceItem and index in
            // range, or this throws.
            val item = items[index] as TableColumnBalanceItem
            // The start and end of this group must stay paired, or the composer's group structure
            // breaks.
            composer.startReplaceGroup(-203373617)
            sourceInformation(composer, "CN(item)*259@9287L116:TableColumn.kt#5suvjg")
            BalanceTableColumnItem(item, onItemTap, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // When not executing, the previously composed row is kept as is.
        composer.skipToGroupEnd()
    }
}
