package cn.valrorio.user.pages.user.setting.safety

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.userPrimaryColor
import kotlinx.coroutines.CoroutineScope

/**
 * The state is hoisted to the caller and passed in, so the switches, panel and cached flags are
 * shared with the handlers below.
 */
@Composable
private fun ColumnScope.SafetyPageContent(
    bg: Color,
    showCommandPanel: MutableState<Boolean>,
    scope: CoroutineScope,
    commandPwd: MutableState<List<String>>,
    fingerRequestSync: MutableState<Boolean>,
    commandSwitchOn: MutableState<Boolean>,
    fingerSwitchOn: MutableState<Boolean>,
    fingerTxt: MutableState<String>,
    biometricRowVisible: MutableState<Boolean>,
    panelFingerOn: MutableState<Boolean>,
    commandLoginEnabledCache: MutableState<Boolean>,
    fingerLoginEnabledCache: MutableState<Boolean>,
    biometricLoginEnabledCache: MutableState<Boolean>,
    biometricAlertType: MutableState<Boolean>,
    showBiometricHint: MutableState<Boolean>
) {
    // weight(1f) needs the ColumnScope receiver. It makes the page background fill the height left
    // over in the parent column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .background(bg)
    ) {
        // The white block groups the rows apart from the page background.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
        ) {
            val commandRowOn = isCommandLoginOn(commandSwitchOn)
            // The toggle reads the state again at click time instead of using commandRowOn, so the
            // requested value is always the inverse of the current state, even if this lambda was
            // captured during an earlier composition.
            SafetySwitchRow(
                text = "口令密码登录",
                isChecked = commandRowOn,
                onCheckedChange = {
                    applyCommandChange(
                        scope,
                        showCommandPanel,
                        commandPwd,
                        fingerRequestSync,
                        commandSwitchOn,
                        fingerSwitchOn,
                        fingerTxt,
                        biometricRowVisible,
                        panelFingerOn,
                        commandLoginEnabledCache,
                        fingerLoginEnabledCache,
                        !isCommandLoginOn(commandSwitchOn)
                    )
                }
            )
            // The row to change the command password only appears while command login is on.
            if (isCommandLoginOn(commandSwitchOn)) {
                SafetyArrowRow(
                    label = "修改口令密码",
                    onClick = {
                        onModifyCommandClick(
                            scope,
                            commandPwd,
                            fingerRequestSync,
                            commandSwitchOn,
                            fingerSwitchOn,
                            fingerTxt,
                            biometricRowVisible,
                            panelFingerOn,
                            commandLoginEnabledCache,
                            fingerLoginEnabledCache
                        )
                    }
                )
            }
            val fingerLabel = fingerprintLabel(fingerTxt)
            val fingerRowOn = isFingerprintOn(fingerSwitchOn)
            // The requested value is read fresh at click time, as for the command row. Inset and
            // no top gap make this row sit as a sub-item under the command row.
            SafetySwitchRow(
                text = fingerLabel,
                isChecked = fingerRowOn,
                padStart = 55.dp,
                addTop = false,
                onCheckedChange = {
                    applyFingerChange(
                        scope,
                        biometricLoginEnabledCache,
                        commandPwd,
                        fingerRequestSync,
                        commandSwitchOn,
                        fingerSwitchOn,
                        fingerTxt,
                        biometricRowVisible,
                        biometricAlertType,
                        !isFingerprintOn(fingerSwitchOn)
                    )
                }
            )
            // The label comes from biometricAlertType, and the row is shown only while
            // biometricRowVisible is true.
            if (isBiometricRowVisible(biometricRowVisible)) {
                SafetyArrowRow(
                    label = currentBiometricSwitchText(biometricAlertType),
                    labelColor = userPrimaryColor,
                    arrowColor = userPrimaryColor,
                    padStart = 55.dp,
                    addTop = false,
                    onClick = {
                        onBiometricSwitchClick(
                            scope,
                            biometricRowVisible,
                            biometricLoginEnabledCache,
                            showBiometricHint,
                            biometricAlertType,
                            fingerSwitchOn,
                            commandPwd,
                            commandSwitchOn,
                            fingerRequestSync
                        )
                    }
                )
            }
        }
    }
}

private fun commandPanelPwdSubmitted(
    commandPwd: MutableState<List<String>>,
    pwd: List<String>
) {
    updateCommandPwd(commandPwd, pwd)
}

/**
 * Closing the panel goes through closeCommandDialog, which also receives the password state.
 */
private fun commandPanelDismissed(
    showCommandPanel: MutableState<Boolean>,
    commandPwd: MutableState<List<String>>
) {
    closeCommandDialog(showCommandPanel, commandPwd)
}

/**
 * Forwards the panel's result, with status passed unchanged, to the shared success handler.
 */
private fun commandPanelSucceeded(
    scope: CoroutineScope,
    commandPwd: MutableState<List<String>>,
    fingerRequestSync: MutableState<Boolean>,
    fingerCacheOn: MutableState<Boolean>,
    commandAndFingerSwitch: MutableState<Boolean>,
    fingerTxt: MutableState<String>,
    panelShowFinger: MutableState<Boolean>,
    panelFingerOn: MutableState<Boolean>,
    status: String
) {
    handleCommandPanelSuccess(
        scope = scope,
        commandPwd = commandPwd,
        fingerRequestSync = fingerRequestSync,
        fingerCacheOn = fingerCacheOn,
        commandAndFingerSwitch = commandAndFingerSwitch,
        fingerTxt = fingerTxt,
        panelShowFinger = panelShowFinger,
        panelFingerOn = panelFingerOn,
        status = status
    )
}
