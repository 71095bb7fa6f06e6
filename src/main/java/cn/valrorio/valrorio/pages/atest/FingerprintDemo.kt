/*
 * Shows a demo screen that can start the system's device-credential confirmation and open an
 * in-app passcode panel in several modes. All screen state is kept in remembered MutableState
 * holders created by the page composable. The helper functions change those holders directly, and
 * the screen recomposes from the new values. A launcher for the system confirmation is registered
 * on the host activity's result registry inside a DisposableEffect. A button handler later
 * launches it, and the registered callback reports the outcome as a toast. While the panel is
 * open, back presses and the navbar back button are ignored, and a full-screen overlay consumes
 * every pointer change it receives.
 */
package cn.valrorio.valrorio.pages.atest

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.CommandMode
import cn.valrorio.common.components.CommandPanel
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

/**
 * 指纹相关入口页面
 * <p>
 * 功能：
 * - 提供生物认证与口令入口
 * - 集成应用内自绘口令界面
 *
 * @param onBack 返回上一页回调
 */
@Composable
fun FingerprintDemoPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // 使用 ComponentActivity 以使用 Activity Result API
    val activity = remember(context) { findActivity(context) as? ComponentActivity }
    // This scope belongs to the composition and survives recomposition. The button handlers launch
    // the suspend helpers in it, so those helpers are cancelled if the page leaves composition.
    val scope = rememberCoroutineScope()
    /** 口令弹窗模式 */
    val commandMode = remember { mutableStateOf(CommandMode.VERIFY) }
    /** 历史口令列表 */
    val commandList = remember { mutableStateOf(listOf<String>()) }
    /** 当前口令 */
    val password = remember { mutableStateOf("") }
    // This one flag controls whether the panel and overlay are drawn, whether the BackHandler is
    // enabled, and whether the navbar back click is ignored.
    val showDialog = remember { mutableStateOf(false) }
    // This is null until the DisposableEffect registers a launcher, and null again after disposal.
    // startFingerprint reads it at click time and shows an error toast when it is null.
    val launcherState = remember { mutableStateOf<ActivityResultLauncher<Intent>?>(null) }

    val backgroundColor = colorResource(R.color.color_F0F0F0)
    /**
     * 认证区域背景颜色
     */
    val cardBackgroundColor = colorResource(R.color.color_FFFFFF)
    /**
     * 认证区域边框颜色
     */
    val cardBorderColor = colorResource(R.color.color_DCDCDC)

    // Keyed on the activity, so a different activity instance disposes the old registration and
    // registers again. Disposal unregisters the launcher and clears launcherState, so a stale
    // launcher is never launched.
    DisposableEffect(activity) {
        if (activity == null) {
            // The context does not resolve to a ComponentActivity, so nothing is registered and
            // launcherState stays null. The fingerprint button then only shows the error toast.
            onDispose { }
        } else {
            // The key is stable so a recreated activity registers under the same key and
            // receives a result that is still pending from before recreation.
            val launcher =
                activity.activityResultRegistry.register(
                    key = "FingerprintDemo",
                    contract = ActivityResultContracts.StartActivityForResult()
                ) { result ->
                    if (result.resultCode == Activity.RESULT_OK) {
                        Uni.showToast("指纹认证成功")
                    } else {
                        // Every result code other than RESULT_OK ends here, including the user
                        // leaving the confirmation screen without completing it.
                        Uni.showToast("指纹认证失败")
                    }
                }
            launcherState.value = launcher
            onDispose {
                launcher.unregister()
                launcherState.value = null
            }
        }
    }

    /**
     * 初始化读取当前口令
     */
    LaunchedEffect(Unit) {
        // The Unit key makes this run once on first composition, not on recomposition. The stored
        // value is passed to CommandPanel as its password, and the helpers that receive this
        // holder can replace it later.
        password.value = authService.getPassword()
    }

    /** 拦截返回键（口令弹窗打开时禁止返回） */
    BackHandler(enabled = showDialog.value) { }

    Box(modifier = Modifier.fillMaxSize().background(backgroundColor)) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxSize().background(backgroundColor),
        ) {
            /**
             * 顶部导航栏
             * <p>
             * 返回事件：口令弹窗未打开时透传给业务层 onBack
             */
            NavBar(title = "生物认证与口令", onBackClick = {
                if (showDialog.value) return@NavBar
                onBack()
            })

            /**
             * 页面内容
             * <p>
             * 布局说明：
             * - 顶部为认证按钮区域
             * - 将来扩展场景占位空间
             */
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.fillMaxSize().background(backgroundColor).verticalScroll(rememberScrollState()),
            ) {
                FingerprintDemoCard(backgroundColor = cardBackgroundColor, borderColor = cardBorderColor) {
                    FingerprintDemoButton(title = "指纹/面容认证", backgroundColor = Color(0xFF007DFF)) {
                        // This runs synchronously, with no coroutine. The launcher is read from
                        // launcherState at the moment of the click.
                        startFingerprint(context, launcherState)
                    }

                    FingerprintDemoButton(title = "设置口令", backgroundColor = Color(0xFF007DFF)) {
                        // Setting a passcode opens the panel directly. The other three actions
                        // instead go through suspend helpers that also receive the password
                        // holder.
                        openCommandDialog(commandMode, commandList, showDialog, CommandMode.SET)
                    }

                    FingerprintDemoButton(title = "验证口令", backgroundColor = Color(0xFF00B578)) {
                        scope.launch {
                            verifyCommand(
                                password,
                                commandMode,
                                commandList,
                                showDialog,
                            )
                        }
                    }

                    FingerprintDemoButton(title = "修改口令", backgroundColor = Color(0xFFFA541C)) {
                        scope.launch {
                            modifyCommand(
                                password,
                                commandMode,
                                commandList,
                                showDialog,
                            )
                        }
                    }

                    // The last button sets its bottom margin to zero, so only the card's inner
                    // padding sits below it.
                    FingerprintDemoButton(
                        title = "关闭口令",
                        backgroundColor = Color(0xFFFF4D4F),
                        bottomMargin = 0.dp,
                    ) {
                        scope.launch {
                            closeCommand(
                                password,
                                commandMode,
                                commandList,
                                showDialog,
                            )
                        }
                    }
                }

                /** 扩展区域（预留） */
                Spacer(modifier = Modifier.height(200.dp))
            }
        }

        /**
         * 应用内口令弹窗
         * <p>
         * 触发条件：口令弹窗打开时显示
         */
        if (showDialog.value) {
            /**
             * 强制拦截弹层外部点击
             * <p>
             * 作用：
             * - 弹窗显示时不允许点击遮罩关闭
             * - 防止误触导致弹窗消失
             *
             * 不做事项：
             * - 不改变弹窗内部点击行为
             * - 不拦截弹窗内部事件
             */
            Box(
                modifier =
                    Modifier.fillMaxSize().pointerInput(Unit) {
                        // 总是消费事件，防止误触
                        awaitPointerEventScope {
                            // The loop has no exit of its own. It stops when the pointerInput
                            // coroutine is cancelled, which happens when the overlay leaves
                            // composition because showDialog became false.
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    }
            ) {
                // The panel reads the mode, the stored password and the entered history from the
                // holders. onInputChange writes the history back, so each new entry returns to the
                // panel on the next recomposition.
                CommandPanel(
                    mode = commandMode.value,
                    password = password.value,
                    inputPwd = commandList.value,
                    onSuccess = { value ->
                        logger.info("CommandDialog success")
                        scope.launch {
                            // On success, the entered value and all holders go to a suspend helper
                            // in the page scope. Cancel, by contrast, closes the panel
                            // synchronously.
                            submitPasswordCommand(
                                value,
                                commandMode,
                                password,
                                commandList,
                                showDialog,
                            )
                        }
                    },
                    onCancel = {
                        logger.info("CommandDialog canceled")
                        closeCommandDialog(commandList, showDialog)
                    },
                    onInputChange = { history -> commandList.value = history },
                )
            }
        }
    }
}

/**
 * Unwraps ContextWrapper layers until an Activity is found. For a ContextThemeWrapper around an
 * Activity, the first step is not an Activity, so it moves to baseContext, which is returned. An
 * application context is a ContextWrapper but not an Activity; its base context ends the loop and
 * null is returned.
 */
private fun findActivity(context: Context): Activity? {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * 打开口令弹窗
 * <p>
 * 功能：
 * - 切换弹窗模式（设置/验证/修改/关闭）
 * - 清空历史口令列表
 * - 显示弹窗
 */
internal fun openCommandDialog(
    modeState: MutableState<CommandMode>,
    commandListState: MutableState<List<String>>,
    showDialogState: MutableState<Boolean>,
    mode: CommandMode,
) {
    // The mode is set before the panel is shown, so the panel's first composition already uses the
    // requested mode.
    modeState.value = mode
    /** 清空输入记录 */
    commandListState.value = emptyList()
    showDialogState.value = true
}

/**
 * 关闭口令弹窗
 * <p>
 * 功能：
 * - 隐藏弹窗
 * - 清空历史口令列表
 */
internal fun closeCommandDialog(
    commandListState: MutableState<List<String>>,
    showDialogState: MutableState<Boolean>,
) {
    // History is cleared on close as well as on open, so entries never carry over between two
    // sessions of the panel.
    commandListState.value = emptyList()
    showDialogState.value = false
}

/**
 * 启动系统指纹认证
 * <p>
 * 功能：
 * - 检查设备安全状态
 * - 启动系统生物认证界面
 * - 处理认证结果
 */
internal fun startFingerprint(
    context: Context,
    launcherState: MutableState<ActivityResultLauncher<Intent>?>,
) {
    // Any exception from the service lookup, intent creation or launch is logged with its message
    // and reported with the same generic error toast.
    try {
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // This is false when no secure lock screen such as a PIN, pattern or password is set, so
        // there is no credential to confirm.
        if (!keyguardManager.isDeviceSecure) {
            Uni.showToast("当前设备不支持指纹认证")
            return
        }
        val intent = keyguardManager.createConfirmDeviceCredentialIntent(
            "指纹/面容认证",
            "请完成系统认证"
        )
        // A null intent means the system cannot offer the confirmation, so the same unsupported
        // toast is shown.
        if (intent == null) {
            Uni.showToast("当前设备不支持指纹认证")
            return
        }
        val launcher = launcherState.value
        if (launcher == null) {
            Uni.showToast("指纹认证异常")
            return
        }
        // The result arrives asynchronously in the callback registered in the page's
        // DisposableEffect, not here.
        launcher.launch(intent)
    } catch (e: Exception) {
        logger.error("startFingerprint error", e.message)
        Uni.showToast("指纹认证异常")
    }
}

/**
 * 认证按钮区域容器
 * <p>
 * 功能说明：
 * - 按钮区域卡片容器
 * - 统一背景/边框样式
 *
 * @param backgroundColor 卡片背景颜色
 * @param borderColor 卡片边框颜色
 * @param content 按钮内容区域
 */
@Composable
private fun FingerprintDemoCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit,
) {
    // Modifier order matters. The outer 15 dp padding (start, top, end) separates the card from
    // the screen edges, then the shadow, background and border are drawn on the remaining area.
    // The final 15 dp padding keeps the buttons inside the border.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier =
            Modifier.fillMaxWidth()
                .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 0.dp)
                .shadow(
                    elevation = 10.dp,
                    shape = RoundedCornerShape(12.dp),
                )
                .background(backgroundColor, shape = RoundedCornerShape(12.dp))
                .border(width = 1.dp, color = borderColor, shape = RoundedCornerShape(12.dp))
                .padding(15.dp),
    ) {
        content()
    }
}

/**
 * 认证按钮
 *
 * @param title 按钮标题
 * @param backgroundColor 按钮背景颜色
 * @param bottomMargin 按钮底部外边距
 * @param onClick 按钮点击事件
 */
@Composable
private fun FingerprintDemoButton(
    title: String,
    backgroundColor: Color,
    bottomMargin: Dp = 10.dp,
    onClick: () -> Unit,
) {
    // Only the container colour is overridden. The text colour is set to white explicitly below.
    val colors = ButtonDefaults.buttonColors(containerColor = backgroundColor)
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(bottom = bottomMargin),
        shape = RoundedCornerShape(8.dp),
        colors = colors,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = title,
                color = Color.White,
                fontSize = displayService.getFontSize(16f).sp,
            )
        }
    }
}
