/*
 * A Compose login gate that makes the user pass a local safety check, either a biometric prompt or
 * a command panel, before login completes. Otherwise it hands control back through onGoLogin. On
 * entry a LaunchedEffect normalizes the scene, user id and password, loads the local verify config
 * off the main thread, and turns off finger verification when biometrics are unsupported. It then
 * chooses which view to show, or leaves the page. A shared handling flag ensures only one
 * biometric attempt, commit or auto-login runs at a time, and a prompt block is held while the
 * page is composed.
 */
package cn.valrorio.valrorio.pages.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.CommandMode
import cn.valrorio.common.components.CommandPanel
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.BiometricVerifyMode
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.promptBlockService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 安全登录验证页：先指纹，可「切换到口令验证」。 */
@Composable
fun LoginSafetyPage(
    scene: String = "auto_login",
    userId: Long = 0L,
    password: String = "",
    // 仅作为 LaunchedEffect 的重启键使用。
    resetPwd: String = "",
    onLoginSuccess: () -> Unit,
    onGoLogin: (cancel: Boolean, sms: Boolean, userId: Long) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // A fresh Any's identity hash gives each page instance its own owner name, and remember keeps
    // it stable across recompositions, so the DisposableEffect below acquires once on entry and
    // releases once on disposal.
    val blockOwner = remember { "LoginSafetyPage#${System.identityHashCode(Any())}" }
    DisposableEffect(blockOwner) {
        val token = promptBlockService.acquireBlock(blockOwner, "安全登录验证中")
        onDispose { promptBlockService.release(token) }
    }
    val bg = colorResource(R.color.color_FFFFFF)
    val titleColor = colorResource(R.color.color_333333)

    // Until the setup effect finishes, the page renders a blank Spacer, so neither the command
    // panel nor the finger view flashes with default state.
    val verifyContextReady = remember { mutableStateOf(false) }
    // These three are keyed on the parameters so they reset when a parameter changes, but the
    // setup effect rewrites them anyway. The keyed initial values only cover the first frames.
    val verifyScene = remember(scene) { mutableStateOf(LoginSafetyRoutes.normalizeScene(scene)) }
    val verifyUserId = remember(userId) { mutableStateOf(userId.coerceAtLeast(0L)) }
    val verifyPassword = remember(password) { mutableStateOf(LoginSafetyRoutes.normalizePassword(password)) }
    // Defaults are placeholders; the setup effect overwrites commandEnabled, fingerEnabled, the
    // action text and the switch flag from the loaded config.
    val commandEnabled = remember { mutableStateOf(true) }
    val fingerEnabled = remember { mutableStateOf(false) }
    val biometricLoginActionText = remember { mutableStateOf("点击进行指纹或面容登录") }
    val biometricSwitchEnabled = remember { mutableStateOf(false) }
    val biometricPreferFace = remember { mutableStateOf(false) }

    val showCmd = remember { mutableStateOf(false) }
    // True while a biometric prompt, commit or auto-login is running; every user action returns
    // early while it is set, and FingerVerifyView disables its clickables.
    val handling = remember { mutableStateOf(false) }
    // Keeps the automatic biometric prompt to once per page instance, even if the setup effect
    // restarts with new keys.
    val fingerTriedOnAppear = remember { mutableStateOf(false) }
    val commandBuf = remember { mutableStateListOf<String>() }

    // Only the SMS route carries the verified user id; the cancel and failure routes always pass
    // 0.
    fun goLogin(cancel: Boolean, sms: Boolean = false) {
        val targetUserId = when {
            sms -> verifyUserId.value
            else -> 0L
        }
        onGoLogin(cancel, sms, targetUserId)
    }

    // Only the "login" scene has a pending login commit, so other scenes leave it alone.
    fun abandonIfLoginScene() {
        if (verifyScene.value == "login") {
            authService.abandonPendingLoginCommit()
        }
    }

    // Clears the runtime user before leaving, so the cancelled session is not kept as the current
    // user.
    fun onVerifyCancel() {
        if (handling.value) return
        abandonIfLoginScene()
        authService.hydrateRuntimeUser(null)
        goLogin(true)
    }

    fun onSmsLogin() {
        if (handling.value) return
        abandonIfLoginScene()
        authService.hydrateRuntimeUser(null)
        goLogin(false, sms = true)
    }

    // The buffer is cleared so digits from an earlier attempt do not carry into the new panel.
    fun switchToCommandVerify() {
        if (!commandEnabled.value || handling.value) return
        commandBuf.clear()
        showCmd.value = true
    }

    // Marks the safety check as passed, then takes one of two paths. The "login" scene commits the
    // pending login. Any other scene runs autoLogin behind a loading indicator.
    fun finishVerify() {
        if (handling.value) return
        handling.value = true
        scope.launch {
            try {
                authService.markSafetyVerifySuccess(verifyUserId.value)
                if (verifyScene.value == "login") {
                    // Both the commit and autoLogin run on the IO dispatcher; the toasts and
                    // callbacks run back on the composition scope.
                    val committed = withContext(Dispatchers.IO) { authService.commitPendingLoginIfNeeded() }
                    if (committed) {
                        Uni.showSuccessToast("登录成功")
                        // Waits one second so the success toast is seen before onLoginSuccess
                        // navigates away.
                        delay(1000L)
                        onLoginSuccess()
                    } else {
                        Uni.showFailToast("登录失败")
                        goLogin(false)
                    }
                    // Skips the auto-login path below; the finally block still clears handling.
                    return@launch
                }
                Uni.showLoading("正在登录中...")
                val r = withContext(Dispatchers.IO) { authService.autoLogin() }
                Uni.hideLoading()
                // Success needs both the flag and a non-null user; anything else clears the
                // runtime user and returns to login.
                if (r.success && r.user != null) {
                    onLoginSuccess()
                } else {
                    authService.hydrateRuntimeUser(null)
                    goLogin(false)
                }
            } finally {
                handling.value = false
            }
        }
    }

    // Chooses the prompt mode. If switching is unavailable the service picks (AUTO). Otherwise the
    // user's preference decides, for example biometricPreferFace = true gives FACE.
    fun tryFingerVerify() {
        if (handling.value) return
        handling.value = true
        scope.launch {
            var handedOff = false
            try {
                val biometricMode = when {
                    !biometricSwitchEnabled.value -> BiometricVerifyMode.AUTO
                    biometricPreferFace.value -> BiometricVerifyMode.FACE
                    else -> BiometricVerifyMode.FINGERPRINT
                }
                val passed = authService.startUserAuth(biometricMode)
                if (passed) {
                    // Reset the flag before calling finishVerify, because finishVerify returns at
                    // once while handling is true. The finally block below leaves it alone once
                    // finishVerify has taken it over, so it stays set while the commit
                    // or auto-login is still running.
                    handling.value = false
                    finishVerify()
                    handedOff = true
                } else if (!commandEnabled.value) {
                    Uni.showFailToast("认证失败，请重试")
                }
            } finally {
                if (!handedOff) handling.value = false
            }
        }
    }

    // Flips the face/fingerprint preference and immediately prompts again in the new mode.
    fun switchBiometricVerifyMode() {
        if (!biometricSwitchEnabled.value || handling.value) return
        biometricPreferFace.value = !biometricPreferFace.value
        tryFingerVerify()
    }

    // resetPwd is a key only, so changing it reruns the whole setup even when the other parameters
    // are unchanged.
    LaunchedEffect(scene, userId, password, resetPwd) {
        // 显式参数优先，未传时再退回默认场景或当前会话值。
        verifyContextReady.value = false
        verifyScene.value = LoginSafetyRoutes.normalizeScene(scene)
        verifyUserId.value = userId.coerceAtLeast(0L)
        verifyPassword.value = LoginSafetyRoutes.normalizePassword(password)
        // A blank normalized scene falls back to "auto_login"; a user id of 0 or less falls back
        // to the session's user id.
        if (verifyScene.value.isBlank()) {
            verifyScene.value = "auto_login"
        }
        if (verifyUserId.value <= 0L) {
            verifyUserId.value = authService.getUserId()
        }

        // The state holders themselves are passed, not their values; the returned config then
        // supplies the password and the two enable flags.
        val verifyConfig = withContext(Dispatchers.IO) {
            loadLocalVerifyConfig(verifyPassword, verifyUserId)
        }
        verifyPassword.value = verifyConfig.password
        commandEnabled.value = verifyConfig.command
        fingerEnabled.value = verifyConfig.finger
        if (fingerEnabled.value) {
            val biometricOk = withContext(Dispatchers.IO) {
                checkSupportBiometric()
            }
            // Biometrics are switched on in the config but the device reports no support. Persist
            // finger as off so later launches skip the prompt. With no command fallback the
            // password is also cleared.
            if (!biometricOk) {
                fingerEnabled.value = false
                withContext(Dispatchers.IO) {
                    saveSafetyVerifyPreference(verifyUserId, commandEnabled, verifyPassword)
                    if (!commandEnabled.value) {
                        verifyPassword.value = ""
                    }
                }
            }
        }
        // The preference resets to fingerprint on every setup run. The switch appears only when
        // finger is on and both biometric types are available.
        biometricPreferFace.value = false
        biometricLoginActionText.value = authService.getBiometricCapabilities().loginActionText
        biometricSwitchEnabled.value = fingerEnabled.value && authService.hasBothBiometricAuthTypes()

        // With neither method available there is nothing to verify, so the page abandons any
        // pending commit and returns to login.
        if (!commandEnabled.value && !fingerEnabled.value) {
            abandonIfLoginScene()
            authService.hydrateRuntimeUser(null)
            goLogin(false)
            return@LaunchedEffect
        }
        // Command verification requires a six-character password. For example, with "1234" and
        // finger on, command is dropped and the finger view shows the SMS link instead. With
        // finger off as well, the page leaves.
        if (commandEnabled.value && verifyPassword.value.length != 6) {
            if (!fingerEnabled.value) {
                abandonIfLoginScene()
                authService.hydrateRuntimeUser(null)
                goLogin(false)
                return@LaunchedEffect
            }
            commandEnabled.value = false
        }
        // The command panel opens first only when it is the sole method; with both enabled the
        // finger view comes first.
        showCmd.value = commandEnabled.value && !fingerEnabled.value
        verifyContextReady.value = true
        // Starts the biometric prompt on its own once the context is ready, guarded so it happens
        // once per instance.
        if (fingerEnabled.value && !fingerTriedOnAppear.value) {
            fingerTriedOnAppear.value = true
            tryFingerVerify()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(bg)) {
        if (!verifyContextReady.value) {
            Spacer(modifier = Modifier.fillMaxSize())
        } else if (showCmd.value && commandEnabled.value) {
            CommandPanel(
                mode = CommandMode.VERIFY,
                password = verifyPassword.value,
                inputPwd = commandBuf,
                onSuccess = { finishVerify() },
                onCancel = { onVerifyCancel() },
                onInputChange = { v ->
                    commandBuf.clear()
                    commandBuf.addAll(v)
                },
                modifier = Modifier.navigationBarsPadding(),
            )
        } else {
            FingerVerifyView(
                handling = handling.value,
                commandEnabled = commandEnabled.value,
                biometricSwitchEnabled = biometricSwitchEnabled.value,
                biometricPreferFace = biometricPreferFace.value,
                biometricLoginActionText = biometricLoginActionText.value,
                textColor = titleColor,
                onFingerClick = { tryFingerVerify() },
                onSwitchBiometric = { switchBiometricVerifyMode() },
                onSwitchCommand = { switchToCommandVerify() },
                onSmsLogin = { onSmsLogin() },
            )
        }
    }
}

/**
 * Stateless biometric view: every tap target is disabled while handling is true. Labels come from
 * the switch flag and preference when switching is on, else from the service-provided action text.
 */
@Composable
private fun FingerVerifyView(
    handling: Boolean,
    commandEnabled: Boolean,
    biometricSwitchEnabled: Boolean,
    biometricPreferFace: Boolean,
    biometricLoginActionText: String,
    textColor: androidx.compose.ui.graphics.Color,
    onFingerClick: () -> Unit,
    onSwitchBiometric: () -> Unit,
    onSwitchCommand: () -> Unit,
    onSmsLogin: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.valrorio_logo),
            contentDescription = null,
            modifier = Modifier.padding(top = 110.dp).size(width = 150.dp, height = 50.dp),
        )
        // The two weighted spacers split the free height equally, centring the tap area between
        // the logo and the bottom links.
        Spacer(modifier = Modifier.weight(1f))
        Column(
            modifier = Modifier.size(width = 220.dp, height = 125.dp).clickable(enabled = !handling) { onFingerClick() },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                "\uec65",
                65f,
                Color(0xFFC40000),
            )
            androidx.compose.material3.Text(
                text = if (biometricSwitchEnabled) {
                    if (biometricPreferFace) "点击进行面容登录" else "点击进行指纹登录"
                } else {
                    biometricLoginActionText
                },
                modifier = Modifier.padding(top = 10.dp),
                color = textColor,
                fontSize = displayService.getFontSize(14f).sp,
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        Column(
            modifier = Modifier.padding(bottom = 100.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The biometric switch link is shown only when both types exist; its label names the
            // mode the user would switch to.
            if (biometricSwitchEnabled) {
                androidx.compose.material3.Text(
                    text = if (biometricPreferFace) "切换指纹验证 >>" else "切换面容验证 >>",
                    modifier = Modifier.clickable(enabled = !handling) { onSwitchBiometric() },
                    color = Color(0xFFC40000),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                )
            }
            // Exactly one of the command link or the SMS link is shown. It gets an 18 dp top gap
            // only when the biometric switch link sits above it.
            if (commandEnabled) {
                androidx.compose.material3.Text(
                    text = "切换口令验证 >>",
                    modifier = Modifier.padding(top = if (biometricSwitchEnabled) 18.dp else 0.dp).clickable(enabled = !handling) { onSwitchCommand() },
                    color = Color(0xFFC40000),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                )
            } else {
                androidx.compose.material3.Text(
                    text = "短信登录",
                    modifier = Modifier.padding(top = if (biometricSwitchEnabled) 18.dp else 0.dp).clickable(enabled = !handling) { onSmsLogin() },
                    color = Color(0xFFC40000),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                )
            }
        }
    }
}
