/*
 * Adapts the profit-type selection into a no-argument callback, where each call passes the held
 * select controller, UI state and keyboard controller to
 * bookCarProfitProfitPageOnSelectProfitType.
 */
package cn.valrorio.book.pages.book.car.profit

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.SelectSingleController

internal class SelectProfitTypeAction(
    private val selectController: SelectSingleController,
    private val state: MutableState<ProfitUiState>,
    private val keyboardController: KeyboardController,
) : Function0<Unit> {
    override fun invoke() {
        bookCarProfitProfitPageOnSelectProfitType(selectController, state, keyboardController)
    }
}
