/*
 * Turns a tap on one member input into a no-argument callback that passes its row index, with the
 * fixed group 1, to bookCarProfitProfitPageOnMemberInputTap.
 */
package cn.valrorio.book.pages.book.car.profit

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.KeyboardController

internal class MemberInputTap1Action(
    private val index: Int,
    private val state: MutableState<ProfitUiState>,
    private val keyboardController: KeyboardController,
) : Function0<Unit> {
    override fun invoke() {
        bookCarProfitProfitPageOnMemberInputTap(state, keyboardController, 1, index)
    }
}
