/*
 * Binds one filter entry and the five option-list state holders into a no-argument click handler
 * that forwards them to onEntryClick.
 */
package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.runtime.MutableState

internal class EntryClickAction(
    private val entry: DailyFilterEntry,
    private val booksState: MutableState<List<DailyFilterBookOption>>,
    private val apprListState: MutableState<List<DailyFilterOption>>,
    private val costListState: MutableState<List<DailyFilterOption>>,
    private val saleListState: MutableState<List<DailyFilterOption>>,
    private val payAccountsState: MutableState<List<DailyFilterOption>>
) : () -> Unit {
    /**
     * The entry is fixed when the handler is built, while the list contents are read from the
     * holders at click time.
     */
    override fun invoke() {
        onEntryClick(
            booksState,
            apprListState,
            costListState,
            saleListState,
            payAccountsState,
            entry
        )
    }
}
