/*
 * Binds a fixed row index and the shared UI state, so item callbacks pass only an item index to
 * onCostItemToggle.
 */
package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.runtime.MutableState

class ProfitDetailsCostToggleHandler(
    private val sourceIndex: Int,
    private val state: MutableState<ProfitDetailsUiState>
) : (Int) -> Unit {
    override fun invoke(itemIndex: Int) = onCostItemToggle(state, sourceIndex, itemIndex)
}
