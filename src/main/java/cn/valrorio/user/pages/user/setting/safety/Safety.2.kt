package cn.valrorio.user.pages.user.setting.safety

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
import cn.valrorio.common.utils.Logger
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.UserSimpleScaffold

private val logger = Logger("Safety")

@Composable
fun SafetyPage(map: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val isBusy = remember(map) { mutableStateOf(false) }

    // Every holder is keyed on map, so new page params reset all of them to these defaults until
    // the effect reloads them.
    val userId = remember(map) { mutableStateOf(0L) }
    val password = remember(map) { mutableStateOf("") }
    val isCommandOn = remember(map) { mutableStateOf(false) }
    val isFingerOn = remember(map) { mutableStateOf(false) }
    val commandMode = remember(map) { mutableStateOf(CommandMode.VERIFY) }
    val commandPanelVisible = remember(map) { mutableStateOf(false) }
    val pwdList = remember(map) { mutableStateOf<List<String>>(emptyList()) }

    val biometricSwitchEnabled = remember(map) { mutableStateOf(false) }
    val biometricSettingTitle = remember(map) { mutableStateOf("指纹或面容登录") }
    val biometricPreferFace = remember(map) { mutableStateOf(false) }
    val isDialogShown = remember(map) { mutableStateOf(false) }
    val isSaving = remember(map) { mutableStateOf(false) }


    // Load the current safety settings whenever the page params change.
    LaunchedEffect(map) {
            try {
                refreshSafetyConfig(userId,password,isCommandOn,isFingerOn,biometricSettingTitle,biometricSwitchEnabled)
                // Reached only if the refresh did not throw. On failure the error is logged and
                // the page keeps its defaults.
                setBooleanState(biometricPreferFace,false)
            } catch (e: Exception) {
                logger.warn("[Safety] init error", e.message)
            }
    }

    val backgroundColor = colorResource(R.color.color_F0F0F0)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart
    ) {
        UserSimpleScaffold(title = "设置安全登录方式", onBack = onBack, backgroundColor = backgroundColor) {
            buildContent(backgroundColor,isBusy,scope,userId,password,isCommandOn,isFingerOn,biometricSettingTitle,biometricSwitchEnabled,commandMode,pwdList,commandPanelVisible,isDialogShown,biometricPreferFace,isSaving)

        }

        // Declared after the scaffold inside the Box, so the panel draws over the page. It leaves
        // composition when hidden, dropping any state it kept itself.
        if (readBoolean(commandPanelVisible)) {
            val mode = readCommandMode(commandMode)
            val s = readTitle(password)
            val list = readPasswordList(pwdList)
            CommandPanel(
                mode = mode,
                title = s,
                data = list,
                onSubmit = remember(scope, commandMode, password, userId, isCommandOn, isFingerOn, commandPanelVisible, pwdList) {
                    { pwd -> onCommandSubmit(scope,commandMode,password,userId,isCommandOn,isFingerOn,commandPanelVisible,pwdList,pwd) }
                },
                onDismiss = remember( commandPanelVisible, pwdList) { { onCommandDismissed(commandPanelVisible,pwdList)} },
                onListChanged = remember(pwdList) { { pwd -> onPasswordListChanged(pwdList,pwd) } }
            )
        }

    }
}
