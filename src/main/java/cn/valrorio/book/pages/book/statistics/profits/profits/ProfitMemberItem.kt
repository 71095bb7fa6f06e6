/*
 * Draws the row for the member at index i in the profit list; tapping it opens that member's bills
 * with the book, date range and VIP state.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun ProfitMemberItem(
    scope: LazyItemScope,
    i: Int,
    items: List<ProfitMemberData>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    bookId: MutableState<Long>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    list: MutableState<List<ProfitMemberData>>,
    currentUserId: MutableState<Long>,
    isVip: MutableState<Boolean>
) {
    val data = items[i]
    // The divider check uses list.value, not items: with 3 members, rows 0 and 1 get a divider and
    // row 2 does not. The state holders themselves, not their current values, are passed to
    // openMemberBills.
    ProfitMemberRow(
        data = data,
        showDivider = i < list.value.lastIndex,
        currentUserId = currentUserId.value
    ) { member ->
        openMemberBills(isVip, latestOnNavigate, bookId, dateType, startDate, endDate, member)
    }
}
