/*
 * Starts the password-removal flow: with no stored password it only shows a toast; otherwise it
 * loads the stored password into state and opens the command dialog in CLOSE mode.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CommandMode
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.Uni

internal suspend fun closeCommand(
    passwordState: MutableState<String>,
    commandModeState: MutableState<CommandMode>,
    inputPwdState: MutableState<List<String>>,
    showCommandPanelState: MutableState<Boolean>
) {
    if (!authService.hasPassword()) {
        Uni.showToast("当前未设置口令")
    } else {
        // The stored value is copied into state before the dialog opens, so the dialog has it for
        // checking input.
        passwordState.value = authService.getPassword()
        openCommandDialog(commandModeState, inputPwdState, showCommandPanelState, CommandMode.CLOSE)
    }
}
