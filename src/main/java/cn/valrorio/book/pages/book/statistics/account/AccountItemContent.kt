/*
 * Renders the account row at one index of a lazy list, giving it a remembered click handler and a
 * flag for whether a divider is drawn.
 */
package cn.valrorio.book.pages.book.statistics.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class AccountItemContent(
    private val items: List<AccountRecord>,
    private val normalAccounts: List<AccountRecord>,
    private val onAccountClick: (AccountRecord) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // The divider depends on normalAccounts, not items: with three normal accounts, indices 0
        // and 1 get a line and index 2 does not, and an empty list gives none.
        val withLine = index < normalAccounts.lastIndex
        // Keyed on the callback and the record, so recompositions reuse the same handler until
        // either one changes.
        val onClick = remember(onAccountClick, record) {
            AccountItemClick(onAccountClick, record)
        }

        AccountRow(
            record = record,
            selectable = false,
            withLine = withLine,
            onClick = onClick
        )
    }
}
