/*
 * Starts the password-check flow. If no password is stored, it shows a toast and stops. Otherwise
 * it loads the password into state and opens the dialog in VERIFY mode.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CommandMode
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.Uni

internal suspend fun verifyCommand(
    passwordState: MutableState<String>,
    commandModeState: MutableState<CommandMode>,
    inputPwdState: MutableState<List<String>>,
    showCommandPanelState: MutableState<Boolean>
) {
    if (!authService.hasPassword()) {
        Uni.showToast("请先设置口令")
    } else {
        // The dialog compares input against this value. On submit, VERIFY leaves the stored
        // password unchanged.
        passwordState.value = authService.getPassword()
        openCommandDialog(commandModeState, inputPwdState, showCommandPanelState, CommandMode.VERIFY)
    }
}
