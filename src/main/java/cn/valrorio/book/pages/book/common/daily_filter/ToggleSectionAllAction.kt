/*
 * Makes a no-argument handler that passes the five list state holders and the key of the entry's
 * section to toggleSectionAll.
 */
package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.runtime.MutableState

internal class ToggleSectionAllAction(
    private val entry: DailyFilterEntry,
    private val booksState: MutableState<List<DailyFilterBookOption>>,
    private val apprListState: MutableState<List<DailyFilterOption>>,
    private val costListState: MutableState<List<DailyFilterOption>>,
    private val saleListState: MutableState<List<DailyFilterOption>>,
    private val payAccountsState: MutableState<List<DailyFilterOption>>
) : () -> Unit {
    override fun invoke() {
        // Only the section key leaves this class, so two entries whose sections share a key give
        // handlers that behave the same.
        toggleSectionAll(
            booksState,
            apprListState,
            costListState,
            saleListState,
            payAccountsState,
            entry.section.key
        )
    }
}
