package cn.valrorio.user.pages.user.setting.safety

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CommandMode
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val logger = Logger("Safety")

private fun applyFingerChange(
    scope: CoroutineScope,
    fingerChanging: MutableState<Boolean>,
    userId: MutableState<Long>,
    password: MutableState<String>,
    isCommandOn: MutableState<Boolean>,
    isFingerOn: MutableState<Boolean>,
    biometricSettingTitle: MutableState<String>,
    biometricSwitchEnabled: MutableState<Boolean>,
    biometricPreferFace: MutableState<Boolean>,
    isOn: Boolean
) {
    // Ignore the request while a previous change is still running.
    if (readFingerChanging(fingerChanging)) return
    // The flag is set before launching, so a second call arriving before the coroutine starts is
    // already rejected. The finally block clears it even if onFingerChange throws or the coroutine
    // is cancelled.
    writeFingerChanging(fingerChanging, true)
    scope.launch {
        try {
            onFingerChange(
                userId = userId,
                password = password,
                isCommandOn = isCommandOn,
                isFingerOn = isFingerOn,
                biometricSettingTitle = biometricSettingTitle,
                biometricSwitchEnabled = biometricSwitchEnabled,
                biometricPreferFace = biometricPreferFace,
                isOn = isOn
            )
        } finally {
            writeFingerChanging(fingerChanging, false)
        }
    }
}

private fun onModifyCommandClick(
    scope: CoroutineScope,
    userId: MutableState<Long>,
    password: MutableState<String>,
    isCommandOn: MutableState<Boolean>,
    isFingerOn: MutableState<Boolean>,
    biometricSettingTitle: MutableState<String>,
    biometricSwitchEnabled: MutableState<Boolean>,
    commandMode: MutableState<CommandMode>,
    inputPwd: MutableState<List<String>>,
    showCommandPanel: MutableState<Boolean>
) {
    scope.launch {
        // Refreshes first so the check below uses current config rather than stale local state.
        refreshSafetyConfig(
            userId = userId,
            password = password,
            isCommandOn = isCommandOn,
            isFingerOn = isFingerOn,
            biometricSettingTitle = biometricSettingTitle,
            biometricSwitchEnabled = biometricSwitchEnabled
        )
        // Requires both the command switch and a valid stored password.
        val hasCommand = readCommandOn(isCommandOn) && isValidCommandPwd(readPassword(password))
        if (hasCommand) {
            openCommandDialog(commandMode, inputPwd, showCommandPanel, CommandMode.MODIFY)
        } else {
            Uni.showFailToast("请先设置口令")
        }
    }
}

private fun onBiometricSwitchClick(
    scope: CoroutineScope,
    biometricSwitchEnabled: MutableState<Boolean>,
    fingerChanging: MutableState<Boolean>,
    biometricSwitching: MutableState<Boolean>,
    biometricPreferFace: MutableState<Boolean>,
    isFingerOn: MutableState<Boolean>,
    userId: MutableState<Long>,
    isCommandOn: MutableState<Boolean>,
    password: MutableState<String>
) {
    // Returns while the switch is disabled, a finger change is running or a switch is in progress.
    // This keeps the two operations from overlapping.
    if (!readBiometricSwitchEnabled(biometricSwitchEnabled) ||
        readFingerChanging(fingerChanging) ||
        readBiometricSwitching(biometricSwitching)
    ) {
        return
    }
    writeBiometricSwitching(biometricSwitching, true)
    scope.launch {
        try {
            // Each click flips the face/fingerprint preference before authenticating.
            writeBiometricPreferFace(biometricPreferFace, !readBiometricPreferFace(biometricPreferFace))
            val authenticated = authService.startUserAuth(
                resolveBiometricVerifyMode(biometricSwitchEnabled, biometricPreferFace)
            )
            if (!authenticated) {
                Uni.showFailToast("认证失败")
                return@launch
            }
            // When already on, success only shows a toast and nothing is persisted.
            if (readFingerOn(isFingerOn)) {
                Uni.showSuccessToast("认证成功")
                return@launch
            }
            // The state is written before persisting because persistSafetyPreference is handed
            // this same state.
            writeFingerOn(isFingerOn, true)
            persistSafetyPreference(
                userId = userId,
                isCommandOn = isCommandOn,
                password = password,
                isFingerOn = isFingerOn
            )
            Uni.showSuccessToast("已开启指纹或面容登录")
        } catch (e: Exception) {
            logger.error("[Safety] switch biometric auth error", e.message)
            Uni.showFailToast("认证异常")
        } finally {
            // Runs on failure, early return and exception alike, so the switch is never left
            // locked.
            writeBiometricSwitching(biometricSwitching, false)
        }
    }
}
