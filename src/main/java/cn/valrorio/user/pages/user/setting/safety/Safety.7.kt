package cn.valrorio.user.pages.user.setting.safety

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.CommandMode
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("Safety")

/**
 * 命令密码面板 - 成功回调
 *
 * 1) 统一从 commandMode 分发（set/verify/modify）
 * 2) set：先保存并立即刷新本地密码，再同步到服务器
 * 3) modify：保存后重新读取
 */
private fun handleCommandPanelSuccess(
    scope: CoroutineScope,
    commandMode: MutableState<CommandMode>,
    password: MutableState<String>,
    userId: MutableState<Long>,
    isCommandOn: MutableState<Boolean>,
    isFingerOn: MutableState<Boolean>,
    showCommandPanel: MutableState<Boolean>,
    inputPwd: MutableState<List<String>>,
    result: String
) {
    scope.launch {
        try {
            when (commandMode.value) {
                CommandMode.SET -> {
                    withContext(Dispatchers.IO) { saveCommandPwdToStorage(result) }
                    // Read the password back from storage so the server sync and saved preference
                    // use the stored value, not the raw input.
                    password.value = withContext(Dispatchers.IO) { getCommandPassword() }

                    val ok = syncCommandPwdToServer(userId, password.value)
                    // The switch is turned on even when the server sync failed; only the toast
                    // tells the user it was not synced.
                    isCommandOn.value = true
                    persistSafetyPreference(userId, isCommandOn, password, isFingerOn)

                    if (ok) Uni.showSuccessToast("已开启口令密码登录")
                    else Uni.showSuccessToast("已开启口令密码登录(未同步)")

                    closeCommandDialog(showCommandPanel, inputPwd)
                }

                // VERIFY turns the command password off: storage is cleared and an empty string is
                // sent to the server.
                CommandMode.VERIFY -> {
                    withContext(Dispatchers.IO) { clearCommandPwdFromStorage() }
                    password.value = ""

                    val ok = syncCommandPwdToServer(userId, "")
                    isCommandOn.value = false
                    persistSafetyPreference(userId, isCommandOn, password, isFingerOn)

                    if (ok) Uni.showSuccessToast("已关闭口令密码登录")
                    else Uni.showSuccessToast("已关闭口令密码登录(未同步)")

                    closeCommandDialog(showCommandPanel, inputPwd)
                }

                CommandMode.MODIFY -> {
                    withContext(Dispatchers.IO) { overwriteCommandPwdToStorage(result) }
                    password.value = withContext(Dispatchers.IO) { loadCommandPassword() }

                    val ok = syncCommandPwdToServer(userId, password.value)
                    // MODIFY leaves isCommandOn unchanged.
                    persistSafetyPreference(userId, isCommandOn, password, isFingerOn)

                    if (ok) Uni.showSuccessToast("口令已修改")
                    else Uni.showSuccessToast("口令已修改(未同步)")

                    closeCommandDialog(showCommandPanel, inputPwd)
                }

                CommandMode.CLOSE -> {
                    // no-op
                }
            }
        } catch (e: Exception) {
            logger.error("[Safety] dialog success error", e.message)
            // On failure the entered digits are cleared but the panel stays open, since
            // closeCommandDialog only runs after a successful branch.
            inputPwd.value = emptyList()
        }
    }
}
