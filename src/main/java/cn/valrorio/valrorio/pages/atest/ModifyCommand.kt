/*
 * Starts the password-change flow, with the same checks as the close and verify flows but in
 * MODIFY mode; without a stored password it shows a toast and opens no dialog.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CommandMode
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.Uni

internal suspend fun modifyCommand(
    passwordState: MutableState<String>,
    commandModeState: MutableState<CommandMode>,
    inputPwdState: MutableState<List<String>>,
    showCommandPanelState: MutableState<Boolean>
) {
    if (!authService.hasPassword()) {
        Uni.showToast("请先设置口令")
    } else {
        // The current password goes into state first, so the dialog can check the old password
        // before a new one is accepted.
        passwordState.value = authService.getPassword()
        openCommandDialog(commandModeState, inputPwdState, showCommandPanelState, CommandMode.MODIFY)
    }
}
