/*
 * Binds a fixed row index and the shared UI state, so a picker callback passes only the chosen
 * string to selectItem.
 */
package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.runtime.MutableState

class ProfitDetailsSelectItemHandler(
    private val sourceIndex: Int,
    private val state: MutableState<ProfitDetailsUiState>
) : (String) -> Unit {
    override fun invoke(value: String) = selectItem(state, sourceIndex, value)
}
