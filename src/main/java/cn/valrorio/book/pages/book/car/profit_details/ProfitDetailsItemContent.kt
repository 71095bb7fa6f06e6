/*
 * Lays out a lazily composed column with one ProfitDetailsMemberBlock per entry of items, each
 * reading the bill from the shared route state.
 */
package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun ProfitDetailsItemContent(
    items: List<Pair<Int, MemberRow>>,
    state: MutableState<ProfitDetailsRouteState>
) = LazyColumn {
    // Each pair is split into member id and row, and the index is unused.
    itemsIndexed(items) { _, (memberId, member) ->
        ProfitDetailsMemberBlock(
            memberId = memberId,
            member = member,
            billInfo = state.value.bill,
            onAddSale = remember(state, memberId) { ProfitDetailsPageAction1(memberId, state) },
            onSaleItemClick = remember(state, memberId) { ProfitDetailsPageAction2(memberId, state) },
            onSaleSubItemClick = remember(state, memberId) {
                // Like the two handlers above, this one is remembered per state and memberId, so
                // recomposition reuses it until either key changes.
                ProfitDetailsPageAction3(
                    memberId,
                    state
                )
            }
        )
    }
}
