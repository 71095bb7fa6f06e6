package cn.valrorio.user.pages.user.setting.safety

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CommandMode
import cn.valrorio.common.services.BiometricVerifyMode
import cn.valrorio.common.services.SafetyVerifyConfig
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Safety settings logic: refreshes the safety configuration from the current login
// and drives the command dialog and the biometric switch state.
private val logger = Logger("Safety")

private suspend fun refreshSafetyConfig(
  userIdState: MutableState<Long>,
  localPwdState: MutableState<String>,
  commandEnabledState: MutableState<Boolean>,
  fingerState: MutableState<Boolean>,
  biometricTitleState: MutableState<String>,
  bothBiometricState: MutableState<Boolean>
): SafetyVerifyConfig? {
  // Prefers the auth user id when positive, else the runtime id; if neither is positive the
  // refresh stops and leaves every state untouched.
  val resolvedUserId = withContext(Dispatchers.IO) {
    authService.userId.takeIf { it > 0L } ?: userService.runtimeUserId
  }
  if (resolvedUserId <= 0L) {
    return null
  }
  setUserId(userIdState, resolvedUserId)
  val runtimeUserInfo = withContext(Dispatchers.IO) {
    userService.runtimeUserInfo
  }
  // Uses the runtime command password only when it belongs to the resolved user; otherwise an
  // empty fallback is passed.
  val fallbackCommandPwd = if (runtimeUserInfo?.userId == resolvedUserId) runtimeUserInfo.commandPwd else ""
  val fallbackLocalPwd = normalizeCommandPwd(fallbackCommandPwd)
  val config = withContext(Dispatchers.IO) {
    authService.getLocalLoginSafetyVerifyConfig(fallbackLocalPwd, resolvedUserId)
  }
  val refreshedLocalPwd = normalizeCommandPwd(config.password)
  // Command counts as enabled only when the config flag is set and the normalized password is
  // valid.
  val refreshedCommandEnabled = config.command && isValidCommandPwd(refreshedLocalPwd)
  // Logs only the password length, never its value.
  logger.info("[Safety] refresh userId=$resolvedUserId localPwdLen=${fallbackLocalPwd.length} resolvedCommand=${if (refreshedCommandEnabled) "1" else "0"} resolvedFinger=${if (config.finger) "1" else "0"}")
  // Clears the stored password whenever command is not enabled.
  setLocalPwd(localPwdState, if (refreshedCommandEnabled) refreshedLocalPwd else "")
  setCommandEnabled(commandEnabledState, refreshedCommandEnabled)
  setFingerEnabled(fingerState, config.finger)
  setBiometricTitle(biometricTitleState, authService.getBiometricCapabilities().settingTitle)
  setBothBiometricTypes(bothBiometricState, authService.hasBothBiometricAuthTypes())
  return config
}

private fun openCommandDialog(
  commandModeState: MutableState<CommandMode>,
  commandInputsState: MutableState<List<String>>,
  commandDialogOpenState: MutableState<Boolean>,
  mode: CommandMode
) {
  setCommandMode(commandModeState, mode)
  // Starts each dialog with no inputs left from an earlier entry.
  setCommandInputs(commandInputsState, emptyList())
  setCommandDialogOpen(commandDialogOpenState, true)
}

private fun closeCommandDialog(
  commandDialogOpenState: MutableState<Boolean>,
  commandInputsState: MutableState<List<String>>
) {
  setCommandDialogOpen(commandDialogOpenState, false)
  setCommandInputs(commandInputsState, emptyList())
}

private fun resolveBiometricVerifyMode(
  biometricEnabledState: MutableState<Boolean>,
  faceModeState: MutableState<Boolean>
): BiometricVerifyMode {
  if (!isBiometricSwitchOn(biometricEnabledState)) {
    return BiometricVerifyMode.AUTO
  }
  return if (isFaceMode(faceModeState)) BiometricVerifyMode.FACE else BiometricVerifyMode.FINGERPRINT
}

private fun currentBiometricSwitchText(
  faceModeState: MutableState<Boolean>
): String {
  // The label names the mode the user would switch to, not the current one.
  return if (isFaceMode(faceModeState)) "切换指纹认证" else "切换面容认证"
}

private suspend fun onCommandChange(
  userIdState: MutableState<Long>,
  localPwdState: MutableState<String>,
  commandEnabledState: MutableState<Boolean>,
  fingerState: MutableState<Boolean>,
  biometricTitleState: MutableState<String>,
  bothBiometricState: MutableState<Boolean>,
  commandModeState: MutableState<CommandMode>,
  commandInputsState: MutableState<List<String>>,
  commandDialogOpenState: MutableState<Boolean>,
  enabled: Boolean
) {
  // Refreshes first so the checks below see current state; the returned config is not used.
  refreshSafetyConfig(
    userIdState,
    localPwdState,
    commandEnabledState,
    fingerState,
    biometricTitleState,
    bothBiometricState
  )
  if (enabled) {
    if (isCommandEnabled(commandEnabledState)) {
      return
    }
    openCommandDialog(commandModeState, commandInputsState, commandDialogOpenState, CommandMode.SET)
    return
  }
  // With no enabled command or no valid password there is nothing to verify, so the switch is just
  // turned off.
  if (!isCommandEnabled(commandEnabledState) || !isValidCommandPwd(getLocalPwd(localPwdState))) {
    setCommandEnabled(commandEnabledState, false)
    return
  }
  openCommandDialog(commandModeState, commandInputsState, commandDialogOpenState, CommandMode.VERIFY)
}
