/*
 * Renders one lazy-list row per index by looking up the contact in items and passing it to the
 * member row with the balance flag and its role label. Each toggle callback is wrapped in
 * remember, keyed on the callback and the contact, so recomposition reuses the same lambda until
 * either one changes.
 */
package cn.valrorio.book.pages.book.statistics.permission

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class StatisticsPermissionItemContent(
    private val items: List<StatisticsPermissionContact>,
    private val onlyBalance: Boolean,
    private val contactList: List<StatisticsPermissionContact>,
    private val onToggleStatistics: (StatisticsPermissionContact) -> Unit,
    private val onToggleBookDetails: (StatisticsPermissionContact) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The divider test uses contactList, not items, so the row at contactList's last index
        // gets none. With 3 contacts, rows 0 and 1 get a divider and row 2 does not.
        StatisticsPermissionMemberRow(
            item = item,
            onlyBalance = onlyBalance,
            showDivider = index < contactList.lastIndex,
            roleText = roleDisplayName(item),
            onToggleStatistics = remember(onToggleStatistics, item) { { onToggleStatistics(item) } },
            onToggleBookDetails = remember(onToggleBookDetails, item) { { onToggleBookDetails(item) } }
        )
    }
}
