/*
 * Builds the security-login settings screen, where the user turns passphrase login and
 * fingerprint-or-face login on or off, changes the passphrase and switches between face and
 * fingerprint. SafetyPage creates every state holder once per map value and passes them down to
 * the rows and the CommandPanel. The passphrase and fingerprint rows launch a coroutine on the
 * page scope that first re-reads the stored configuration with refreshSafetyConfig, then opens the
 * CommandPanel or runs biometric authentication. When the panel reports a passphrase,
 * handleCommandPanelSuccess branches on the stored CommandMode, stores or removes it, tries the
 * server sync and saves the local preference through persistSafetyPreference. Three Boolean states
 * act as busy flags, so a repeated tap on the two switches or the face/fingerprint row is ignored
 * while a change runs.
 */
package cn.valrorio.user.pages.user.setting.safety

import cn.valrorio.common.utils.Logger
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.CommandMode
import cn.valrorio.common.components.CommandPanel
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.UserSimpleScaffold
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.BiometricVerifyMode
import cn.valrorio.common.services.SafetyVerifyConfig
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.valrorio.user.pages.user.UserPrimaryColor
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.DividerLine
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip

/**
 * Every message below also carries a "[Safety]" prefix inside the text.
 */
private val logger = Logger("Safety")


/**
 * Screen entry point. All state is keyed on map, so a new map value resets every holder to its
 * default and reruns the initial refresh. The CommandPanel is drawn over the scaffold only while
 * commandPanelVisible is true.
 */
@Composable
fun SafetyPage(map: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // Busy flag for the passphrase switch. It reaches applyCommandChange as commandChanging
    // through SafetyPageContent's showCommandPanel parameter.
    val isBusy = remember(map) { mutableStateOf(false) }

    // Stays 0 until refreshSafetyConfig resolves a positive user id, and keeps its last value if a
    // later refresh finds none.
    val userId = remember(map) { mutableStateOf(0L) }
    // Holds the normalized 6-character passphrase while passphrase login is on, and an empty
    // string otherwise.
    val password = remember(map) { mutableStateOf("") }
    val isCommandOn = remember(map) { mutableStateOf(false) }
    val isFingerOn = remember(map) { mutableStateOf(false) }
    // handleCommandPanelSuccess reads this when the panel succeeds, so it must be set before the
    // panel opens (openCommandDialog does that).
    val commandMode = remember(map) { mutableStateOf(CommandMode.VERIFY) }
    val commandPanelVisible = remember(map) { mutableStateOf(false) }
    // The digits currently entered in the panel. It is replaced on every input change and emptied
    // whenever the panel opens or closes.
    val pwdList = remember(map) { mutableStateOf<List<String>>(emptyList()) }

    // Filled from authService.hasBothBiometricAuthTypes(). It shows or hides the face/fingerprint
    // switch row, and when false, resolveBiometricVerifyMode returns AUTO.
    val biometricSwitchEnabled = remember(map) { mutableStateOf(false) }
    // Placeholder label until a refresh replaces it with the biometric capabilities' settingTitle.
    val biometricSettingTitle = remember(map) { mutableStateOf("指纹或面容登录") }
    // True selects FACE and false selects FINGERPRINT, but only when both biometric types are
    // available.
    val biometricPreferFace = remember(map) { mutableStateOf(false) }
    // Busy flag for the fingerprint/face switch row. It is passed as fingerChanging to
    // applyFingerChange and onBiometricSwitchClick.
    val isDialogShown = remember(map) { mutableStateOf(false) }
    // Busy flag for the face/fingerprint switch row. It is passed as biometricSwitching to
    // onBiometricSwitchClick.
    val isSaving = remember(map) { mutableStateOf(false) }


    // Load the current safety settings whenever the page params change.
    LaunchedEffect(map) {
            // A failed refresh is only logged, so the switches keep their off defaults and userId
            // stays 0.
            try {
                refreshSafetyConfig(userId,password,isCommandOn,isFingerOn,biometricSettingTitle,biometricSwitchEnabled)
                // Each page entry starts from the fingerprint preference. The first switch-row tap
                // flips it to face.
                setBooleanState(biometricPreferFace,false)
            } catch (e: Exception) {
                logger.warn("[Safety] init error", e.message)
            }
    }

    // One background colour is shared by the outer box, the scaffold and the content column, so no
    // seam shows between them.
    val backgroundColor = colorResource(R.color.color_F0F0F0)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart
    ) {
        UserSimpleScaffold(title = "设置安全登录方式", onBack = onBack, backgroundColor = backgroundColor) {
            // Arguments are positional and do not follow SafetyPageContent's parameter names. For
            // example, isBusy arrives as showCommandPanel, userId as commandPwd, password as
            // fingerRequestSync, and commandPanelVisible as fingerLoginEnabledCache.
            SafetyPageContent(backgroundColor,isBusy,scope,userId,password,isCommandOn,isFingerOn,biometricSettingTitle,biometricSwitchEnabled,commandMode,pwdList,commandPanelVisible,isDialogShown,biometricPreferFace,isSaving)

        }

        // Declared after the scaffold inside the Box, so the panel is drawn on top of the settings
        // list.
        if (readBoolean(commandPanelVisible)) {
            val mode = readCommandMode(commandMode)
            val s = readTitle(password)
            val list = readPasswordList(pwdList)
            // The callbacks are remembered with the state holders as keys. Those holders only
            // change with map, so the lambdas are rebuilt only then.
            CommandPanel(
                mode = mode,
                password = s,
                inputPwd = list,
                onSuccess = remember(scope, commandMode, password, userId, isCommandOn, isFingerOn, commandPanelVisible, pwdList) {
                    { pwd -> handleCommandPanelSuccess(scope,commandMode,password,userId,isCommandOn,isFingerOn,commandPanelVisible,pwdList,pwd) }
                },
                onCancel = remember( commandPanelVisible, pwdList) { { commandPanelDismissed(commandPanelVisible,pwdList)} },
                onInputChange = remember(pwdList) { { pwd -> commandPanelPwdSubmitted(pwdList,pwd) } }
            )
        }

    }
}


/**
 * A passphrase counts only when it is exactly this many characters after trimming.
 */
private const val COMMAND_PWD_LENGTH = 6

/**
 * Only strips leading and trailing whitespace. The characters themselves are not checked.
 */
private fun normalizeCommandPwd(raw: String): String {
    return raw.trim()
}

/**
 * Example: " 123456 " trims to 6 characters and passes. "12345" and "1234567" fail.
 */
private fun isValidCommandPwd(raw: String): Boolean {
    return normalizeCommandPwd(raw).length == COMMAND_PWD_LENGTH
}

// Falls back to the signed-in user when no target user id is set.
private suspend fun syncCommandPwdToServer(targetUserId: Long, raw: String): Boolean {
    val uid = if (targetUserId > 0L) targetUserId else authService.getUserId()
    // With no resolvable user the server is never called. The false result makes callers show the
    // "not synced" toast variant.
    if (uid <= 0L) return false
    // The server receives the trimmed value. The VERIFY branch passes an empty string here to
    // clear it.
    val ok = withContext(Dispatchers.IO) {
        userService.setCommandPwd(uid, normalizeCommandPwd(raw))
    }
    if (!ok) {
        logger.warn("[Safety] sync command password failed")
        return false
    }
    return true
}

// The command password is synced to the current user only while command verification is on.
private suspend fun persistSafetyPreference(
    targetUserId: Long,
    isCommandPwd: Boolean,
    commandPwd: String,
    fingerPwd: Boolean
) {
    val uid = if (targetUserId > 0L) targetUserId else authService.getUserId()
    // Without a positive user id nothing is saved and no error is reported.
    if (uid <= 0L) return
    withContext(Dispatchers.IO) {
        // commandPwd is stored exactly as passed, without normalizeCommandPwd.
        authService.saveSafetyVerifyPreference(
            userId = uid,
            commandEnabled = isCommandPwd,
            password = commandPwd,
            fingerEnabled = fingerPwd
        )
        authService.syncCurrentUserCommandPassword(
            userId = uid,
            commandPassword = if (isCommandPwd) commandPwd else ""
        )
    }
}

// Safety settings logic: refreshes the safety configuration from the current login
// and drives the command dialog and the biometric switch state.

private suspend fun refreshSafetyConfig(
  userIdState: MutableState<Long>,
  localPwdState: MutableState<String>,
  commandEnabledState: MutableState<Boolean>,
  fingerState: MutableState<Boolean>,
  biometricTitleState: MutableState<String>,
  bothBiometricState: MutableState<Boolean>
): SafetyVerifyConfig? {
  // Prefers the signed-in user and falls back to the runtime user id when the signed-in id is not
  // positive.
  val resolvedUserId = withContext(Dispatchers.IO) {
    authService.getUserId().takeIf { it > 0L } ?: userService.runtimeUserId
  }
  // The state holders are left untouched, and callers ignore the null result and go on with the
  // current values.
  if (resolvedUserId <= 0L) {
    return null
  }
  setUserId(userIdState, resolvedUserId)
  val runtimeUserInfo = withContext(Dispatchers.IO) {
    userService.getRuntimeUserInfo()
  }
  // The runtime passphrase is used as the fallback only when it belongs to the same user.
  // Otherwise the fallback is empty.
  val fallbackCommandPwd = if (runtimeUserInfo?.userId == resolvedUserId) runtimeUserInfo.commandPwd else ""
  val fallbackLocalPwd = normalizeCommandPwd(fallbackCommandPwd)
  // The stored configuration for the user is looked up with the fallback passphrase; its password
  // field is normalized again below.
  val config = withContext(Dispatchers.IO) {
    authService.getLocalLoginSafetyVerifyConfig(fallbackLocalPwd, resolvedUserId)
  }
  val refreshedLocalPwd = normalizeCommandPwd(config.password)
  // Command login shows as on only with a valid passphrase. For example, config.command = true
  // with password "12345" gives false, and the state below becomes an empty string.
  val refreshedCommandEnabled = config.command && isValidCommandPwd(refreshedLocalPwd)
  // Only the fallback length and 1/0 flags are logged, never the passphrase.
  logger.info("[Safety] refresh userId=$resolvedUserId localPwdLen=${fallbackLocalPwd.length} resolvedCommand=${if (refreshedCommandEnabled) "1" else "0"} resolvedFinger=${if (config.finger) "1" else "0"}")
  setLocalPwd(localPwdState, if (refreshedCommandEnabled) refreshedLocalPwd else "")
  setCommandEnabled(commandEnabledState, refreshedCommandEnabled)
  setFingerEnabled(fingerState, config.finger)
  // These two capability queries run on the caller's dispatcher, not on IO.
  setBiometricTitle(biometricTitleState, authService.getBiometricCapabilities().settingTitle)
  setBothBiometricTypes(bothBiometricState, authService.hasBothBiometricAuthTypes())
  return config
}

/**
 * Mode and cleared inputs are set before visibility, so the panel composes with the right mode and
 * no leftover digits.
 */
private fun openCommandDialog(
  commandModeState: MutableState<CommandMode>,
  commandInputsState: MutableState<List<String>>,
  commandDialogOpenState: MutableState<Boolean>,
  mode: CommandMode
) {
  setCommandMode(commandModeState, mode)
  setCommandInputs(commandInputsState, emptyList())
  setCommandDialogOpen(commandDialogOpenState, true)
}

/**
 * Hides the panel and discards the entered digits. The mode is left as it was.
 */
private fun closeCommandDialog(
  commandDialogOpenState: MutableState<Boolean>,
  commandInputsState: MutableState<List<String>>
) {
  setCommandDialogOpen(commandDialogOpenState, false)
  setCommandInputs(commandInputsState, emptyList())
}

/**
 * The first parameter receives the both-types flag. With only one biometric type, the device
 * chooses (AUTO). With both, the face preference picks FACE or FINGERPRINT.
 */
private fun resolveBiometricVerifyMode(
  biometricEnabledState: MutableState<Boolean>,
  faceModeState: MutableState<Boolean>
): BiometricVerifyMode {
  if (!isBiometricSwitchOn(biometricEnabledState)) {
    return BiometricVerifyMode.AUTO
  }
  return if (isFaceMode(faceModeState)) BiometricVerifyMode.FACE else BiometricVerifyMode.FINGERPRINT
}

/**
 * The label names the type the user would switch to, so it reads "switch to fingerprint" while
 * face is preferred.
 */
private fun currentBiometricSwitchText(
  faceModeState: MutableState<Boolean>
): String {
  return if (isFaceMode(faceModeState)) "切换指纹认证" else "切换面容认证"
}

/**
 * Decides what a passphrase-switch tap does after a fresh refresh. Turning on opens SET unless the
 * passphrase is already active. Turning off needs a valid stored passphrase to open VERIFY;
 * without one it just switches off.
 */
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
  // Refreshed first so the decisions below use the stored state rather than a stale switch value.
  refreshSafetyConfig(
    userIdState,
    localPwdState,
    commandEnabledState,
    fingerState,
    biometricTitleState,
    bothBiometricState
  )
  // An "on" request for a passphrase that is already active does nothing, so a second SET cannot
  // overwrite it.
  if (enabled) {
    if (isCommandEnabled(commandEnabledState)) {
      return
    }
    openCommandDialog(commandModeState, commandInputsState, commandDialogOpenState, CommandMode.SET)
    return
  }
  // Without a valid passphrase there is nothing to verify, so the switch is forced off without
  // opening the panel.
  if (!isCommandEnabled(commandEnabledState) || !isValidCommandPwd(getLocalPwd(localPwdState))) {
    setCommandEnabled(commandEnabledState, false)
    return
  }
  // Turning off goes through VERIFY. Its success branch then removes the passphrase.
  openCommandDialog(commandModeState, commandInputsState, commandDialogOpenState, CommandMode.VERIFY)
}


/**
 * Entry point for the passphrase switch. isOn is the negation of the switch's current state,
 * computed at tap time.
 */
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
    // Set before launching, so a tap that arrives before the coroutine starts is already rejected.
    setCommandChanging(commandChanging, true)
    scope.launch {
        try {
            onCommandChange(userId, password, isCommandOn, isFingerOn, biometricSettingTitle, biometricSwitchEnabled, commandMode, inputPwd, showCommandPanel, isOn)
        } catch (e: Exception) {
            logger.error("[Safety] command change error", e.message)
        } finally {
            // Cleared once onCommandChange returns, which is when the panel has opened. The
            // panel's own success handling is not covered by this flag.
            setCommandChanging(commandChanging, false)
        }
    }
}

/**
 * Handles the fingerprint/face switch after a refresh. Turning off needs no authentication.
 * Turning on needs device support and a successful startUserAuth before the state is set and
 * saved.
 */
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
    // The off path sits outside the try below, so its failures reach applyFingerChange's catch
    // without a toast.
    if (!isOn) {
        setFingerOn(isFingerOn, false)
        // The values are read after the refresh, so the saved command flag and passphrase reflect
        // the stored configuration.
        persistSafetyPreference(userId.value, isCommandOn.value, password.value, isFingerOn.value)
        Uni.showSuccessToast("已关闭")
        return
    }

    try {
        // The support check runs on IO. startUserAuth below runs on the caller's dispatcher.
        val supported = withContext(Dispatchers.IO) { authService.checkBiometricSupport() }
        if (!supported) {
            Uni.showFailToast("当前设备不支持指纹或面容认证")
            return
        }
        // Example: when both types are available and face is preferred, this gives FACE; when only
        // one is available, it gives AUTO.
        val mode = resolveBiometricVerifyMode(biometricSwitchEnabled, isFaceUnlock)
        val success = authService.startUserAuth(mode)
        if (success) {
            setFingerOn(isFingerOn, true)
            persistSafetyPreference(userId.value, isCommandOn.value, password.value, isFingerOn.value)
            Uni.showSuccessToast("已开启指纹或面容登录")
        } else {
            // The switch stays off and nothing is saved on a failed authentication.
            Uni.showFailToast("认证失败")
        }
    } catch (e: Exception) {
        logger.error("[Safety] startUserAuth error", e.message)
        Uni.showFailToast("认证异常")
    }
}


/**
 * Entry point for the fingerprint/face switch. fingerChanging is the page's isDialogShown flag,
 * which also blocks onBiometricSwitchClick.
 */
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
    // Set synchronously before launch so quick repeated taps are dropped.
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
                isFaceUnlock = biometricPreferFace,
                isOn = isOn
            )
        } catch (e: Exception) {
            logger.error("[Safety] finger change error", e.message)
        } finally {
            // Cleared whether onFingerChange returned, failed or showed a toast.
            writeFingerChanging(fingerChanging, false)
        }
    }
}

/**
 * Opens the panel in MODIFY mode after a refresh, but only if a valid passphrase is active. No
 * busy flag guards this path.
 */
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
        try {
            refreshSafetyConfig(
                userIdState = userId,
                localPwdState = password,
                commandEnabledState = isCommandOn,
                fingerState = isFingerOn,
                biometricTitleState = biometricSettingTitle,
                bothBiometricState = biometricSwitchEnabled
            )
            // Both checks are needed because a refresh that finds no user leaves the previous
            // state in place.
            val hasCommand = readCommandOn(isCommandOn) && isValidCommandPwd(readPassword(password))
            if (hasCommand) {
                openCommandDialog(commandMode, inputPwd, showCommandPanel, CommandMode.MODIFY)
            } else {
                // The toast asks the user to set a passphrase first.
                Uni.showFailToast("请先设置口令")
            }
        } catch (e: Exception) {
            logger.error("[Safety] modify command error", e.message)
        }
    }
}

/**
 * Switches the preferred biometric type and authenticates with it. The tap is ignored when only
 * one type exists or while another biometric change runs.
 */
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
    // The finger-change flag is checked too, so this cannot overlap with an ongoing switch toggle.
    if (!readBiometricSwitchEnabled(biometricSwitchEnabled) ||
        readFingerChanging(fingerChanging) ||
        readBiometricSwitching(biometricSwitching)
    ) {
        return
    }
    // Held until the coroutine ends, in the finally block below.
    writeBiometricSwitching(biometricSwitching, true)
    scope.launch {
        try {
            // Each click flips the face/fingerprint preference before authenticating.
            writeBiometricPreferFace(biometricPreferFace, !readBiometricPreferFace(biometricPreferFace))
            // Because of the entry check, the mode here is always FACE or FINGERPRINT, never AUTO.
            // Example: preferFace false flips to true, giving FACE.
            val authenticated = authService.startUserAuth(
                resolveBiometricVerifyMode(biometricSwitchEnabled, biometricPreferFace)
            )
            if (!authenticated) {
                Uni.showFailToast("认证失败")
                return@launch
            }
            // If biometric login was already on, success only confirms it and nothing is saved.
            if (readFingerOn(isFingerOn)) {
                Uni.showSuccessToast("认证成功")
                return@launch
            }
            // If it was off, a successful switch also turns it on and saves the preference with
            // the current command values.
            writeFingerOn(isFingerOn, true)
            persistSafetyPreference(
                targetUserId = userId.value,
                isCommandPwd = isCommandOn.value,
                commandPwd = password.value,
                fingerPwd = isFingerOn.value
            )
            Uni.showSuccessToast("已开启指纹或面容登录")
        } catch (e: Exception) {
            logger.error("[Safety] switch biometric auth error", e.message)
            Uni.showFailToast("认证异常")
        } finally {
            writeBiometricSwitching(biometricSwitching, false)
        }
    }
}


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
    // Runs after the panel reports a passphrase. The branch is chosen by the mode set when the
    // panel opened, not by the switch value.
    scope.launch {
        try {
            when (commandMode.value) {
                CommandMode.SET -> {
                    // result is stored with savePassword, and the state takes whatever
                    // loadPassword returns rather than result itself.
                    withContext(Dispatchers.IO) { savePassword(result) }
                    password.value = withContext(Dispatchers.IO) { loadPassword() }

                    // A failed sync does not block enabling. The flag is set to true and saved
                    // locally anyway, and the toast adds "(未同步)" (not synced).
                    val ok = syncCommandPwdToServer(userId.value, password.value)
                    isCommandOn.value = true
                    persistSafetyPreference(userId.value, isCommandOn.value, password.value, isFingerOn.value)

                    if (ok) Uni.showSuccessToast("已开启口令密码登录")
                    else Uni.showSuccessToast("已开启口令密码登录(未同步)")

                    closeCommandDialog(showCommandPanel, inputPwd)
                }

                CommandMode.VERIFY -> {
                    // VERIFY is the turn-off path. The local passphrase is removed and the server
                    // copy is sent an empty string.
                    withContext(Dispatchers.IO) { removePassword() }
                    password.value = ""

                    // persistSafetyPreference then saves command off, and because the flag is
                    // false it syncs an empty current-user passphrase.
                    val ok = syncCommandPwdToServer(userId.value, "")
                    isCommandOn.value = false
                    persistSafetyPreference(userId.value, isCommandOn.value, password.value, isFingerOn.value)

                    if (ok) Uni.showSuccessToast("已关闭口令密码登录")
                    else Uni.showSuccessToast("已关闭口令密码登录(未同步)")

                    closeCommandDialog(showCommandPanel, inputPwd)
                }

                CommandMode.MODIFY -> {
                    // MODIFY uses the second save/load pair and leaves isCommandOn as it was.
                    withContext(Dispatchers.IO) { savePassword2(result) }
                    password.value = withContext(Dispatchers.IO) { loadPassword2() }

                    val ok = syncCommandPwdToServer(userId.value, password.value)
                    persistSafetyPreference(userId.value, isCommandOn.value, password.value, isFingerOn.value)

                    if (ok) Uni.showSuccessToast("口令已修改")
                    else Uni.showSuccessToast("口令已修改(未同步)")

                    closeCommandDialog(showCommandPanel, inputPwd)
                }

                // In CLOSE mode the panel stays open because closeCommandDialog is not called.
                CommandMode.CLOSE -> {
                    // no-op
                }
            }
        } catch (e: Exception) {
            logger.error("[Safety] dialog success error", e.message)
            // On failure only the entered digits are cleared. The panel stays open for another
            // attempt.
            inputPwd.value = emptyList()
        }
    }
}

/**
 * Lays out the white block of setting rows on the page background. The parameter names do not
 * match the states they receive; see the call in SafetyPage for the mapping.
 */
@Composable
private fun ColumnScope.SafetyPageContent(
    bg: Color,
    showCommandPanel: MutableState<Boolean>,
    scope: CoroutineScope,
    commandPwd: MutableState<Long>,
    fingerRequestSync: MutableState<String>,
    commandSwitchOn: MutableState<Boolean>,
    fingerSwitchOn: MutableState<Boolean>,
    fingerTxt: MutableState<String>,
    biometricRowVisible: MutableState<Boolean>,
    panelFingerOn: MutableState<CommandMode>,
    commandLoginEnabledCache: MutableState<List<String>>,
    fingerLoginEnabledCache: MutableState<Boolean>,
    biometricLoginEnabledCache: MutableState<Boolean>,
    biometricAlertType: MutableState<Boolean>,
    showBiometricHint: MutableState<Boolean>
) {
    // weight(1f) lets the background column take the height left under the scaffold's title bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .background(bg)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
        ) {
            val commandRowOn = isCommandLoginOn(commandSwitchOn)
            // The tap asks for the opposite of the current value. Here showCommandPanel carries
            // isBusy and fingerLoginEnabledCache carries commandPanelVisible.
            SafetySwitchRow(
                title = "口令密码登录",
                checked = commandRowOn,
                onClick = {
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
            // The change-passphrase row appears only while passphrase login is on.
            if (isCommandLoginOn(commandSwitchOn)) {
                SafetyArrowRow(
                    title = "修改口令密码",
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
            // biometricLoginEnabledCache carries isDialogShown as the busy flag, and
            // biometricAlertType carries the face preference.
            SafetySwitchRow(
                title = fingerLabel,
                checked = fingerRowOn,
                onClick = {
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
            // Visible only when the device offers both face and fingerprint.
            if (isBiometricRowVisible(biometricRowVisible)) {
                SafetyArrowRow(
                    title = currentBiometricSwitchText(biometricAlertType),
                    titleColor = UserPrimaryColor,
                    arrowColor = UserPrimaryColor,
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

/**
 * Mirrors the panel's current input list into the page state.
 */
private fun commandPanelPwdSubmitted(
    commandPwd: MutableState<List<String>>,
    pwd: List<String>
) {
    updateCommandPwd(commandPwd, pwd)
}

/**
 * Cancelling closes the panel and clears the digits. No stored setting changes.
 */
private fun commandPanelDismissed(
    showCommandPanel: MutableState<Boolean>,
    commandPwd: MutableState<List<String>>
) {
    closeCommandDialog(showCommandPanel, commandPwd)
}

/**
 * Passes its arguments positionally to handleCommandPanelSuccess. Despite their names, they are,
 * in order, the mode, the passphrase, the user id, the command flag, the finger flag, the panel
 * visibility and the input list.
 */
private fun commandPanelSucceeded(
    scope: CoroutineScope,
    commandPwd: MutableState<CommandMode>,
    fingerRequestSync: MutableState<String>,
    fingerCacheOn: MutableState<Long>,
    commandAndFingerSwitch: MutableState<Boolean>,
    fingerTxt: MutableState<Boolean>,
    panelShowFinger: MutableState<Boolean>,
    panelFingerOn: MutableState<List<String>>,
    status: String
) {
    handleCommandPanelSuccess(
        scope,
        commandPwd,
        fingerRequestSync,
        fingerCacheOn,
        commandAndFingerSwitch,
        fingerTxt,
        panelShowFinger,
        panelFingerOn,
        status
    )
}

// 设置行：左侧标题、右侧开关，可选底部分割线，整行可点击
@Composable
private fun SafetySwitchRow(
    title: String,                  // 左侧标题
    checked: Boolean,               // 右侧 switch 的选中状态
    height: Dp = 54.dp,             // 每一行的高度
    showDivider: Boolean = true,    // 是否在底部绘制一条分割线
    onClick: () -> Unit,            // 整行点击回调
) {
    // The switch drawn at the right is display-only. The tap is handled by the whole row, and the
    // caller decides the new value.
    Column(
        // 用 Column 把 Row 与底部的分割线竖向排列
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                // 整行可点击区域
                .clickable { onClick() }
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SafetyRowTitle(title, modifier = Modifier.weight(1f))  // 占满剩余空间，把开关推到右端
            SafetySwitch(checked = checked)                        // 右侧开关
        }
        // The divider is inset 15.dp on both sides, matching the row's horizontal padding.
        if (showDivider) DividerLine(15.dp, 15.dp)
    }
}

// A full-width clickable row with a title and a trailing arrow, optionally
// followed by a divider. Unspecified colours fall back to the theme resources.
@Composable
private fun SafetyArrowRow(title: String,
                           height: Dp = 54.dp,
                           showDivider: Boolean = true,
                           titleColor: Color = Color.Unspecified,
                           arrowColor: Color = Color.Unspecified,
                           onClick: () -> Unit) {
    val backgroundColor = colorResource(R.color.color_FFFFFF)
    val resolvedTitleColor = titleColor.takeOrElse { colorResource(R.color.color_333333) }
    val resolvedArrowColor = arrowColor.takeOrElse { colorResource(R.color.color_000000) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = backgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .height(height)
                .clickable { onClick() }
                .padding(horizontal = 15.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SafetyRowTitle(title = title, modifier = Modifier.weight(1f), color = resolvedTitleColor)
            // A 14-size trailing glyph tinted with the resolved arrow colour.
            Icon(symbol = "\ueac3", iconSize = 14f, iconColor = resolvedArrowColor)
        }
        if (showDivider) {
            DividerLine(paddingLeft = 15.dp, paddingRight = 15.dp)
        }
    }
}

/**
 * Single-line bold title truncated with an ellipsis. The font size comes from the display
 * service's scaling of 15.
 */
@Composable
private fun SafetyRowTitle(title: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    val resolvedColor = color.takeOrElse { colorResource(R.color.color_333333) }
    Text(text = title,
        modifier = modifier,
        color = resolvedColor,
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

// Compact on/off switch drawn as a rounded track with a sliding thumb.
@Composable
private fun SafetySwitch(checked: Boolean) {
    // Travel distance: the 40.dp inner width (44 minus 2 × 2 padding) minus the 22.dp thumb gives
    // 18.dp, so the thumb ends flush right.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 18.dp else 0.dp,
        animationSpec = tween(durationMillis = 160),
        label = "safetySwitchThumb",
    )
    // The track uses the primary colour when on and grey when off. It switches at once while the
    // thumb animates over 160 ms.
    val trackColor = if (checked) UserPrimaryColor else colorResource(R.color.color_C4C4C4)
    val thumbColor = colorResource(R.color.color_FFFFFF)
    // A corner radius of 13.dp is half of the 26.dp height, so the track is a pill.
    Box(
        modifier = Modifier
            .width(44.dp)
            .height(26.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(trackColor)
            .padding(2.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            modifier = Modifier
                .offset(x = thumbOffset)
                .size(22.dp)
                .clip(CircleShape)
                .background(thumbColor),
        )
    }
}

/**
 * Receiver-style setters that assign the new value directly.
 */
private fun MutableState<String>.updateString(value: String) {
    this.value = value
}

private fun MutableState<List<String>>.updateStringList(value: List<String>) {
    this.value = value
}

private fun MutableState<String>.updateSecondString(value: String) {
    this.value = value
}

private fun MutableState<CommandMode>.updateCommandMode(value: CommandMode) {
    this.value = value
}

// Readers and writers of the page's state holders, as the handlers above call them.
private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value
/**
 * Sets a Boolean state directly. The initial load uses it to reset the face preference.
 */
private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCommandMode(state: MutableState<CommandMode>): CommandMode = state.value
private fun readTitle(state: MutableState<String>): String = state.value
private fun readPasswordList(state: MutableState<List<String>>): List<String> = state.value
private fun setUserId(state: MutableState<Long>, value: Long) { state.value = value }
private fun setLocalPwd(state: MutableState<String>, value: String) { state.value = value }
private fun getLocalPwd(state: MutableState<String>): String = state.value
private fun readPassword(state: MutableState<String>): String = state.value
private fun isCommandEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setCommandEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCommandOn(state: MutableState<Boolean>): Boolean = state.value
private fun isCommandLoginOn(state: MutableState<Boolean>): Boolean = state.value
private fun setFingerEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setFingerOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFingerOn(state: MutableState<Boolean>): Boolean = state.value
private fun writeFingerOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isFingerprintOn(state: MutableState<Boolean>): Boolean = state.value
private fun setBiometricTitle(state: MutableState<String>, value: String) { state.value = value }
private fun fingerprintLabel(state: MutableState<String>): String = state.value
private fun setBothBiometricTypes(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isBiometricSwitchOn(state: MutableState<Boolean>): Boolean = state.value
private fun readBiometricSwitchEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun isBiometricRowVisible(state: MutableState<Boolean>): Boolean = state.value
private fun isFaceMode(state: MutableState<Boolean>): Boolean = state.value
private fun readBiometricPreferFace(state: MutableState<Boolean>): Boolean = state.value
private fun writeBiometricPreferFace(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * biometricSwitching is the page's isSaving flag, used only by onBiometricSwitchClick.
 */
private fun readBiometricSwitching(state: MutableState<Boolean>): Boolean = state.value
private fun writeBiometricSwitching(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * fingerChanging is the page's isDialogShown flag, shared by the switch toggle and the
 * face/fingerprint switch.
 */
private fun readFingerChanging(state: MutableState<Boolean>): Boolean = state.value
private fun writeFingerChanging(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * commandChanging is the page's isBusy flag, used only by applyCommandChange.
 */
private fun isCommandChanging(state: MutableState<Boolean>): Boolean = state.value
private fun setCommandChanging(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setCommandMode(state: MutableState<CommandMode>, value: CommandMode) { state.value = value }
private fun setCommandInputs(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setCommandDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Called on every panel input change, replacing the whole list.
 */
private fun updateCommandPwd(state: MutableState<List<String>>, value: List<String>) { state.value = value }
