/*
 * Applies a submitted password according to the dialog's mode, refreshes the password state and
 * closes the dialog.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CommandMode
import cn.valrorio.common.services.authService

internal suspend fun submitPasswordCommand(
    result: String,
    commandModeState: MutableState<CommandMode>,
    passwordState: MutableState<String>,
    inputPwdState: MutableState<List<String>>,
    showCommandPanelState: MutableState<Boolean>
) {
    // SET and MODIFY store the result, CLOSE removes the password, and VERIFY changes nothing.
    when (commandModeState.value) {
        CommandMode.SET, CommandMode.MODIFY -> authService.setPassword(result)
        CommandMode.CLOSE -> authService.removePassword()
        CommandMode.VERIFY -> Unit
    }
    // State is re-read after the change, so it shows the stored password and not the submitted
    // text.
    passwordState.value = authService.getPassword()
    closeCommandDialog(inputPwdState, showCommandPanelState)
}
