package cn.valrorio.user.pages.user.setting.safety

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CommandMode
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("Safety")

private fun applyCommandChange(
    scope: CoroutineScope,
    commandChanging: MutableState<Boolean>,
    userId: MutableState<Long>,
    password: MutableState<String>,
    isCommandOn: MutableState<Boolean>,
    isFingerOn: MutableState<Boolean>,
    biometricSettingTitle: MutableState<String>,
    biometricSwitchEnabled: MutableState<Boolean>,
    commandMode: MutableState<CommandMode>,
    inputPwd: MutableState<List<String>>,
    showCommandPanel: MutableState<Boolean>,
    isOn: Boolean
) {
    // Ignore the request while a previous command change is still running
    if (isCommandChanging(commandChanging)) return
    // Set before launching so a second tap arriving before the coroutine starts is already
    // rejected.
    setCommandChanging(commandChanging, true)
    scope.launch {
        try {
            onCommandChange(userId, password, isCommandOn, isFingerOn, biometricSettingTitle, biometricSwitchEnabled, commandMode, inputPwd, showCommandPanel, isOn)
        } finally {
            // Always cleared, even if onCommandChange throws or the coroutine is cancelled;
            // otherwise every later request would be ignored.
            setCommandChanging(commandChanging, false)
        }
    }
}

private suspend fun onFingerChange(
    userId: MutableState<Long>,
    password: MutableState<String>,
    isCommandOn: MutableState<Boolean>,
    isFingerOn: MutableState<Boolean>,
    biometricSettingTitle: MutableState<String>,
    biometricSwitchEnabled: MutableState<Boolean>,
    isFaceUnlock: MutableState<Boolean>,
    isOn: Boolean
) {
    refreshSafetyConfig(userId, password, isCommandOn, isFingerOn, biometricSettingTitle, biometricSwitchEnabled)
    // Turning off needs no biometric verification.
    if (!isOn) {
        setFingerOn(isFingerOn, false)
        persistSafetyPreference(userId, isCommandOn, password, isFingerOn)
        Uni.showSuccessToast("已关闭")
        return
    }

    try {
        // Only the support check is moved to the IO dispatcher; startUserAuth runs in the caller's
        // context.
        val supported = withContext(Dispatchers.IO) { authService.checkBiometricSupport() }
        if (!supported) {
            Uni.showFailToast("当前设备不支持指纹或面容认证")
            return
        }
        val mode = resolveBiometricVerifyMode(biometricSwitchEnabled, isFaceUnlock)
        val success = authService.startUserAuth(mode)
        if (success) {
            setFingerOn(isFingerOn, true)
            persistSafetyPreference(userId, isCommandOn, password, isFingerOn)
            Uni.showSuccessToast("已开启指纹或面容登录")
        } else {
            // isFingerOn is left as it was, so nothing is persisted.
            Uni.showFailToast("认证失败")
        }
    } catch (e: Exception) {
        // Failures from either the support check or the authentication land here; only the message
        // is logged and isFingerOn stays unchanged.
        logger.error("[Safety] startUserAuth error", e.message)
        Uni.showFailToast("认证异常")
    }
}
