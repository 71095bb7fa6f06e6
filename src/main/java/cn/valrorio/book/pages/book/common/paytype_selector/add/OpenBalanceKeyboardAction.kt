/*
 * Turns openBalanceKeyboard into a zero-argument callback. The focus manager, keyboard controller
 * and both mutable states are captured at construction, so the caller only invokes it, and each
 * call passes those same four references on.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.add

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.components.KeyboardCustomController

internal class OpenBalanceKeyboardAction(
    private val focusManager: FocusManager,
    private val balanceKeyboardController: KeyboardCustomController,
    private val overviewAuth: MutableState<Boolean>,
    private val balance: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        openBalanceKeyboard(focusManager, balanceKeyboardController, overviewAuth, balance)
    }
}
