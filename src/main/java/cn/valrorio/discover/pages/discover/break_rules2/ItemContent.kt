/*
 * Draws the record at a list index as a BreakRulesHistoryCard, whose click passes that record and
 * onNavigate to openRecord.
 */
package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.valrorio.discover.services.BreakRulesHistoryRecord

private class ItemContent(
    private val items: List<BreakRulesHistoryRecord>,
    private val onNavigate: (String, Map<String, Any?>?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list, so callers must pass one below
        // items.size.
        val item = items[index]
        BreakRulesHistoryCard(
            item = item,
            onClick = { openRecord(onNavigate, item) },
        )
    }
}
