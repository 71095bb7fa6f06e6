/*
 * Builds the phone-and-SMS-code login screen in Jetpack Compose and runs its login flow. LoginPage
 * owns all state: saveable input, countdown and consent values, plus unsaved mask and loading
 * flags. The private row, divider, button and protocol composables only draw that state and report
 * taps. Requesting a code disables the button, starts a one-second countdown effect and calls
 * authService.sendCode on the IO dispatcher. Tapping login checks for an 11-digit phone and a
 * 6-digit code and shows the consent mask if the box is unchecked; otherwise it calls loginByCode,
 * which runs login or resetPassword, then the safety-verify check and commitPendingLogin, then
 * onLoginSuccess.
 */
package cn.valrorio.valrorio.pages.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// 协议遮罩确认后要继续执行的操作
private const val PROTOCOL_ACTION_ONE_CLICK = 1
/**
 * The SMS value is the default of protocolAction and makes the mask's confirm continue with
 * loginByCode. The one-click value makes it call onOpenLoginQuickly instead.
 */
private const val PROTOCOL_ACTION_SMS = 0

/**
 * Login screen entry point. resetPwd switches the request to authService.resetPassword, skips the
 * pre-login check and adds a back icon. The two skip arguments seed state that is handed to
 * loginByCode. onResetBack falls back to onLoginSuccess when not given.
 */
@Composable
fun LoginPage(
    onLoginSuccess: () -> Unit,  // 登录成功回调
    isActive: Boolean = true,    // 页面是否处于激活状态
    resetPwd: Boolean = false,
    skipSafetyVerifyOnce: Boolean = false,
    skipSafetyVerifyUserId: Long = 0L,
    onOpenProtocol: (Int) -> Unit = {},
    onOpenLoginQuickly: () -> Unit = {},
    onOpenLoginSafety: (userId: Long, token: String?) -> Unit = { _, _ -> },
    onResetBack: () -> Unit = onLoginSuccess,
    onNavigateToTest: (() -> Unit)? = null
) {
    // 持久化状态
    var phone by rememberSaveable { mutableStateOf("") }
    // Holds only digits, at most 6, because LoginInputRow filters and truncates every edit before
    // it reaches this state.
    var verifyCode by rememberSaveable { mutableStateOf("") }
    // Doubles as the status shown on the code button: idle text, "获取中..." while sending, or the
    // "已发送" tick labels.
    var verifyBtnText by rememberSaveable { mutableStateOf("获取验证码") }
    // Every code request sets this to 60 before the countdown effect reads it, so ticks start at
    // 60. Being saveable, the remaining seconds survive activity recreation.
    var countdown by rememberSaveable { mutableIntStateOf(120) }
    // False while a code request or its countdown is running. Its changes are the key of the
    // countdown effect, so flipping it starts or cancels that effect.
    var isVerifyEnabled by rememberSaveable { mutableStateOf(true) }
    // Consent checkbox state. Login goes through the mask instead of loginByCode while this is
    // false.
    var protocolChecked by rememberSaveable { mutableStateOf(false) }

    // Plain remember, so an open consent mask is not restored after recreation, unlike the inputs
    // above.
    var showProtocolMask by remember { mutableStateOf(false) }
    // Tells the mask's confirm handler which flow to continue after consent is given.
    var protocolAction by remember { mutableIntStateOf(PROTOCOL_ACTION_SMS) }
    // True while a login request runs. It is passed to LoginButton as isLoading, which disables
    // taps and shows the spinner, so repeated taps cannot start a second request.
    var isLoginEnabled by remember { mutableStateOf(false) }
    // Receives the Boolean returned by loginPagePreLoginOneClick in the first-entry effect.
    var isPreLoginChecked by remember { mutableStateOf(false) }
    // Keyed on the argument, so a new skipSafetyVerifyOnce value from the caller resets this state
    // to it.
    var skipSafetyVerify by remember(skipSafetyVerifyOnce) { mutableStateOf(skipSafetyVerifyOnce) }
    // Same keying: a new skipSafetyVerifyUserId replaces the stored id; otherwise the value
    // persists across recompositions.
    var skipSafetyVerifyForLogin by remember(skipSafetyVerifyUserId) { mutableStateOf(skipSafetyVerifyUserId) }
    // Coroutines launched here are cancelled when LoginPage leaves composition, including an
    // in-flight sendCode or loginByCode request.
    val scope = rememberCoroutineScope()
    // 输入框焦点管理
    val focusManager = LocalFocusManager.current
    // Needed to convert the status-bar inset, which WindowInsets reports in pixels, into dp.
    val density = LocalDensity.current
    // Attached only to the verification-code field, so the phone row can move focus there once 11
    // digits are typed.
    val inputFocusRequester = remember { FocusRequester() }
    // The root Box is made focusable so focus can be parked on it, which takes it away from both
    // text fields and closes the soft keyboard.
    val pageFocusRequester = remember { FocusRequester() } // 页面根容器焦点
    // Pixel inset converted to dp; for example, 72 px at density 3.0 gives 24.dp. It sizes the
    // spacer under the logo and offsets the reset back icon.
    val statusBarHeight = with(density) { WindowInsets.statusBars.getTop(density).toDp() }

    // 清除输入框焦点并收起软键盘
    fun hideKeyboard() {
        // Clearing alone could let focus move to another field; requesting focus on the focusable
        // root right after keeps it off both inputs.
        focusManager.clearFocus()
        pageFocusRequester.requestFocus()
    }

    // 打开协议页面前先收起软键盘
    fun openProtocol(action: Int) {
        hideKeyboard()
        onOpenProtocol(action)
    }

    // 首次进入且非重置密码时执行登录前检查
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when LoginPage enters composition, not on
        // recomposition. Reset-password mode never runs the pre-login check.
        if (!resetPwd) {
            // The check runs on the IO dispatcher, and its result is assigned back in the effect's
            // own coroutine context.
            isPreLoginChecked = withContext(Dispatchers.IO) {
                loginPagePreLoginOneClick()
            }
        }
    }

    // 监听 isActive 变化：页面不再激活时收起软键盘
    LaunchedEffect(isActive) {
        // Runs on every change of isActive, but only the switch to inactive does anything;
        // becoming active again leaves focus alone.
        if (!isActive) {
            hideKeyboard()
        }
    }

    // 验证码倒计时
    LaunchedEffect(isVerifyEnabled) {
        // Changing the key cancels the previous run, so re-enabling the button ends a running
        // countdown, and this early return keeps the new run from counting.
        if (isVerifyEnabled) return@LaunchedEffect // 可点击时不倒计时
        // Example: a tap sets countdown to 60, the first pass shows "已发送", then "已发送(59s)", and so
        // on. After 60 one-second passes countdown is 0 and the loop ends.
        while (countdown > 0) {
            // Stops the loop if the button was re-enabled between ticks.
            if (isVerifyEnabled) {
                break
            }
            // Only the first tick, at exactly 60, shows the bare "已发送". Later ticks append the
            // remaining seconds.
            verifyBtnText =
                if (countdown == 60) {
                    "已发送"
                } else {
                    "已发送(${countdown}s)"
                }
            // A suspension point: if the key changes during this wait, the effect is cancelled
            // here and the reset lines below are skipped.
            delay(1000L)
            countdown--
        }
        // Reached only when the countdown runs out. Setting isVerifyEnabled to true restarts the
        // effect, which then returns at once through the early return above.
        verifyBtnText = "获取验证码"
        countdown = 60
        isVerifyEnabled = true
    }

    // ======================== 页面根容器 ========================
    Box(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .focusRequester(pageFocusRequester)
            .focusable()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // ======================== 内容列 ========================
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // ======================== 顶部Logo区域 ========================
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFC40000))
            ) {
                // Pushes the logo below the status bar while the red background still fills the
                // area behind it.
                Spacer(modifier = Modifier.height(statusBarHeight))
                // Fixed 150dp band; the 120x60dp logo is centred inside it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Color.Unspecified keeps the drawable's own colours instead of tinting it.
                    Icon(
                        painter = painterResource(id = R.drawable.valrorio_logo),
                        contentDescription = null,
                        modifier = Modifier.size(120.dp, 60.dp),
                        tint = Color.Unspecified
                    )
                }
            }
            // Logo 区域下方的两条分割线
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp)
                    .height(1.dp)
                    .background(Color(0xFFC40000))
            )
            // Second red line. With the 2dp top padding on each, this draws two 1dp lines
            // separated by 2dp gaps under the logo band.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp)
                    .height(1.dp)
                    .background(Color(0xFFC40000))
            )
            // ======================== 功能区（手机号、验证码、登录按钮、协议复选框） ========================
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 60.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Base sizes 16, 14 and 12 pass through getDisplayService().getFontSize. The
                // helpers receive the number through .value and turn it back into sp themselves.
                val loginTextSize = getDisplayService().getFontSize(16f).sp   // 登录页输入框与登录按钮文字
                val loginBodySize = getDisplayService().getFontSize(14f).sp   // 获取验证码按钮文字
                val loginSmallSize = getDisplayService().getFontSize(12f).sp  // 登录页协议文字
                // 手机号输入行
                LoginInputRow(
                    iconRes = R.drawable.phone,
                    placeholder = "请输入手机号",
                    value = phone,
                    onValueChange = {
                        phone = it
                        if (it.length == 11) {
                            // Fires on any edit that leaves exactly 11 digits, the maximum
                            // allowed, so a full number moves the caret straight to the code
                            // field.
                            inputFocusRequester.requestFocus()
                        }
                    },
                    maxLength = 11,
                    fontSize = loginTextSize.value,
                    textColor = colorResource(R.color.color_000000),
                    placeholderColor = colorResource(R.color.color_A9A9A9),
                    imeAction = ImeAction.Next,
                    enabled = isActive,
                    onFocusInput = {
                        scope.launch {
                            delay(100)
                        }
                    }
                )
                // 手机号和验证码间的分割线
                LoginLine(dividerColor = colorResource(R.color.color_F0F0F0))

                // 验证码输入行
                LoginInputRow(
                    iconRes = R.drawable.code,
                    placeholder = "请输入验证码",
                    value = verifyCode,
                    onValueChange = { verifyCode = it },
                    maxLength = 6,
                    fontSize = loginTextSize.value,
                    textColor = colorResource(R.color.color_000000),
                    placeholderColor = colorResource(R.color.color_A9A9A9),
                    imeAction = ImeAction.Done,
                    enabled = isActive,
                    focusRequester = inputFocusRequester,
                    onFocusInput = {
                        scope.launch {
                            delay(100)
                        }
                    },
                    rightContent = {
                        Text(
                            text = verifyBtnText,
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = loginBodySize,
                            modifier = Modifier.clickable {
                                // Runs on every tap, even while the button is disabled. After a
                                // 100ms wait it clears focus and parks it on the root, closing the
                                // keyboard.
                                scope.launch {
                                    delay(100)
                                    focusManager.clearFocus()
                                    pageFocusRequester.requestFocus()
                                }
                                // Guards against duplicate requests: taps during sending or
                                // countdown do nothing beyond closing the keyboard.
                                if (isVerifyEnabled) {
                                    // Setting this to false starts the countdown effect right
                                    // away, so the countdown runs while the request is still in
                                    // flight.
                                    isVerifyEnabled = false
                                    // Shown only until the countdown effect's first pass replaces
                                    // it with "已发送".
                                    verifyBtnText = "获取中..."
                                    // Must be set before the effect reads countdown, so each new
                                    // request starts from 60 and not from a leftover value.
                                    countdown = 60

                                    // 发起API请求（网络请求在 IO 线程执行）
                                    scope.launch {
                                        // The request runs on the IO dispatcher with phone exactly
                                        // as typed; execution resumes in the page scope to update
                                        // state.
                                        val result = withContext(Dispatchers.IO) {
                                            authService.sendCode(phone)
                                        }
                                        // Success leaves the countdown running. A failure sets
                                        // isVerifyEnabled to true, which stops the countdown and
                                        // allows another tap.
                                        if (!result.success) {
                                            // Falls back to "获取失败" when the server message is
                                            // blank or whitespace only.
                                            Uni.showToast(result.message.ifBlank { "获取失败" })
                                            isVerifyEnabled = true
                                            // Needed because the cancelled countdown effect never
                                            // reaches its own label reset.
                                            verifyBtnText = "获取验证码"
                                        }
                                    }
                                }
                            }
                        )
                    }
                )
                // 验证码和登录按钮间的分割线
                LoginLine(dividerColor = colorResource(R.color.color_F0F0F0))

                // 登录按钮
                LoginButton(isLoginEnabled, loginTextSize.value) {
                    // ── 本地输入校验：在触发网络请求前先校验，失败则弹 Toast ──
                    val trimmedPhone = phone.trim()
                    // Any length other than 11 fails here. For example, "138" has length 3 and
                    // gets the toast, then the keyboard is closed.
                    if (trimmedPhone.isEmpty() || trimmedPhone.length != 11) {
                        Uni.showToast("请输入手机号")
                        scope.launch {
                            delay(100)
                            focusManager.clearFocus()
                            pageFocusRequester.requestFocus()
                        }
                    } else if (verifyCode.isEmpty() || verifyCode.trim().length != 6) {
                        // The code must be exactly 6 characters after trimming; for example,
                        // "12345" is rejected.
                        Uni.showToast("请输入正确的验证码")
                    } else if (!protocolChecked) {
                        // Records that consent should continue this SMS login, then opens the mask
                        // instead of logging in.
                        protocolAction = PROTOCOL_ACTION_SMS
                        showProtocolMask = true
                    } else {
                        // Reached only with an 11-character phone, a 6-character code and consent
                        // given, so loginByCode receives the trimmed values.
                        loginByCode(
                            phone = trimmedPhone,
                            code = verifyCode.trim(),
                            scope = scope,
                            focusManager = focusManager,
                            pageFocusRequester = pageFocusRequester,
                            onLoginEnabled = {
                                isLoginEnabled = it
                            },
                            onLoginSuccess = onLoginSuccess,
                            onOpenLoginSafety = onOpenLoginSafety,
                            resetPwd = resetPwd,
                            skipSafetyVerify = skipSafetyVerify,
                            skipSafetyVerifyForLogin = skipSafetyVerifyForLogin
                        )
                    }
                }

                // 协议勾选行
                ProtocolRow(
                    agreeProtocol = protocolChecked,
                    fontSize = loginSmallSize.value,
                    textSecondaryColor = colorResource(R.color.color_8B8B8B),
                    onToggle = { protocolChecked = !protocolChecked },
                    onOpenProtocol = ::openProtocol
                )
            }
        }
        // ==============================================

        if (resetPwd) {
            // Shown only in reset-password mode, 40dp below the status bar. Tapping it calls
            // onResetBack, which is onLoginSuccess unless the caller supplied another handler.
            Icon(
                painter = painterResource(id = R.drawable.delete_white),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 30.dp, top = statusBarHeight + 40.dp)
                    .size(20.dp)
                    .clickable { onResetBack() },
                tint = Color.Unspecified
            )
        }

        // ========== 测试按钮 ==========
        if (onNavigateToTest != null) {
            // Present only when a test callback is given. It is a later child of the root Box, so
            // it draws over the content at the bottom-right corner.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .size(48.dp)
                    .background(Color(0xFFC40000), RoundedCornerShape(24.dp))
                    .clickable { onNavigateToTest() },
                contentAlignment = Alignment.Center
            ) {
                // Fixed 12sp, not scaled through getDisplayService like the other page text.
                Text(
                    text = "测试",
                    color = Color.White,
                    fontSize = 12.sp
                )
            }
        }

        // ======================== 协议同意遮罩 ========================
        if (showProtocolMask) {
            // Declared last in the root Box, so it is drawn above the content and the test button.
            // It is shown only from the login button's branch, which runs after the phone and code
            // checks have passed.
            ProtocolMask(
                onCancel = {
                    showProtocolMask = false
                },
                onConfirm = {
                    protocolChecked = true
                    showProtocolMask = false
                    if (protocolAction == PROTOCOL_ACTION_ONE_CLICK) {
                        // The one-click action hands off to the quick-login page instead of
                        // sending the code.
                        onOpenLoginQuickly()
                    } else {
                        // Passes phone and verifyCode as stored; LoginInputRow keeps only digits,
                        // so they contain no spaces to trim.
                        loginByCode(
                            phone = phone,
                            code = verifyCode,
                            scope = scope,
                            focusManager = focusManager,
                            pageFocusRequester = pageFocusRequester,
                            onLoginEnabled = {
                                isLoginEnabled = it
                            },
                            onLoginSuccess = onLoginSuccess,
                            onOpenLoginSafety = onOpenLoginSafety,
                            resetPwd = resetPwd,
                            skipSafetyVerify = skipSafetyVerify,
                            skipSafetyVerifyForLogin = skipSafetyVerifyForLogin
                        )
                    }
                },
                onOpenProtocol = ::openProtocol,
                textTitleColor = colorResource(R.color.color_272727),
                dividerColor = colorResource(R.color.color_F0F0F0),
                dialogBackgroundColor = colorResource(R.color.color_FFFFFF)
            )
        }
    }
}

/**
 * 验证码登录（或重置密码）：失败时提示；需要安全验证时转到安全验证页；否则提交登录后回调成功。
 * onLoginEnabled(true) while the request runs (the button shows its loading state).
 */
private fun loginByCode(
    phone: String,
    code: String,
    scope: CoroutineScope,
    focusManager: FocusManager,
    pageFocusRequester: FocusRequester,
    onLoginEnabled: (Boolean) -> Unit,
    onLoginSuccess: () -> Unit,
    onOpenLoginSafety: (userId: Long, token: String?) -> Unit,
    resetPwd: Boolean,
    skipSafetyVerify: Boolean,
    skipSafetyVerifyForLogin: Long,
) {
    // Focus is cleared synchronously, before the coroutine starts, so the keyboard starts closing
    // at the moment of the tap.
    focusManager.clearFocus()
    pageFocusRequester.requestFocus()
    // Uses the page's scope, so leaving the screen cancels the request and any callbacks after it.
    scope.launch {
        // Puts the login button into its loading state, blocking repeat taps until the response
        // arrives.
        onLoginEnabled(true)
        Uni.showLoading("正在登录中...")
        val result = withContext(Dispatchers.IO) {
            // Reset mode sends the same phone and code to resetPassword; both calls yield a result
            // whose success, message and user are read below.
            if (resetPwd) authService.resetPassword(phone, code) else authService.login(phone, code)
        }
        // Cleared as soon as the response arrives, before the follow-up steps below run.
        onLoginEnabled(false)
        val user = result.user
        // A reported success without a user is handled like a failure: the loader is hidden and
        // the server message is shown.
        if (!result.success || user == null) {
            Uni.hideLoading()
            Uni.showFailToast(result.message)
            return@launch
        }
        // Reset mode finishes here, skipping the safety-verify check and commitPendingLogin.
        if (resetPwd) {
            onLoginSuccess()
            return@launch
        }
        // The skip flags and phone are wrapped in new MutableState objects on each call, so writes
        // made through them cannot reach LoginPage's own state.
        val shouldContinue = continueAfterLoginIfNeedVerify(
            onOpenLoginSafety,
            mutableStateOf(skipSafetyVerify),
            mutableStateOf(skipSafetyVerifyForLogin),
            mutableStateOf(phone),
            user.userId,
            user.commandPwd
        )
        // A false result ends the flow here with the loader hidden; onLoginSuccess is not called.
        if (!shouldContinue) {
            Uni.hideLoading()
            return@launch
        }
        // Runs commitPendingLogin on the IO dispatcher; a false result shows the generic "登录失败"
        // toast and stops.
        if (!withContext(Dispatchers.IO) { commitPendingLogin() }) {
            Uni.hideLoading()
            Uni.showFailToast("登录失败")
            return@launch
        }
        // Reached only after the server result, the verify check and the commit have all
        // succeeded.
        onLoginSuccess()
    }
}

// A row holding an icon and a digits-only text field, with optional trailing
// content and a one-time focus effect.
@Composable
private fun LoginInputRow(
    @DrawableRes iconRes: Int,
    placeholder: String,
    value: String,
    maxLength: Int,
    fontSize: Float,
    textColor: Color,
    placeholderColor: Color,
    imeAction: ImeAction,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    rightContent: @Composable (() -> Unit)? = null,
    onValueChange: (String) -> Unit,
    onFocusInput: () -> Unit
) {
    // 86% of the width, matching LoginLine and LoginButton so the column lines up.
    Row(
        modifier = Modifier.fillMaxWidth(0.86f).height(50.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = Color.Unspecified
        )
        // The weight gives the field all the space between the icon and the trailing content. The
        // focus requester is attached only when one is passed.
        val fieldModifier = Modifier.weight(1f).padding(start = 15.dp).let {
            if (focusRequester != null) it.focusRequester(focusRequester) else it
        }
        // Every edit is reduced to digits and then cut to maxLength. For example, pasting "138
        // 0013 80001" into the phone row gives "13800138000".
        BasicTextField(
            value = value, 
            onValueChange = { onValueChange(it.filter { char -> char.isDigit() }.take(maxLength)) },
            modifier = fieldModifier,
            enabled = enabled,
            textStyle = TextStyle(color = textColor, fontSize = fontSize.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = imeAction),
            cursorBrush = SolidColor(Color(0xFFC40000)),
            singleLine = true
        ) { innerTextField ->
            Box {
                // The placeholder sits in the same Box under the inner field and disappears once
                // any digit is entered.
                if (value.isEmpty()) {
                    Text(placeholder, color = placeholderColor)
                }
                innerTextField()
            }
        }
        // Trailing slot placed after the weighted field, so it keeps its natural width at the
        // row's end.
        rightContent?.invoke()
    }
    // Keyed on Unit, so onFocusInput runs once when the row enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { onFocusInput() }
}

// Decoration of the login input field: shows the hint while the value is empty.
@Composable
private fun LoginInputRowInnerTextField(
    value: String,
    hint: String,
    hintColor: Color,
    innerTextField: @Composable () -> Unit
) {
    // Hint and field are aligned to the start and centred vertically; the hint uses a fixed 14sp.
    Box(contentAlignment = Alignment.CenterStart) {
        if (value.isEmpty()) {
            Text(text = hint, color = hintColor, fontSize = 14.sp)
        }
        innerTextField()
    }
}

/**
 * 0.5dp divider with 5dp above and 10dp below, at the same 86% width as the input rows.
 */
@Composable
private fun LoginLine(dividerColor: Color) {
    HorizontalDivider(
        modifier = Modifier
            .fillMaxWidth(fraction = 0.86f)
            .padding(start = 0.dp, top = 5.dp, end = 0.dp, bottom = 10.dp),
        thickness = 0.5.dp,
        color = dividerColor
    )
}

/**
 * While isLoading is true the red background drops to half opacity, clicks are disabled and a
 * spinner appears before the label.
 */
@Composable
private fun LoginButton(
    isLoading: Boolean,
    fontSize: Float,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth(fraction = 0.86f)
            .padding(start = 0.dp, top = 20.dp, end = 0.dp, bottom = 0.dp)
            .background(
                color = Color(0xFFC40000).copy(alpha = if (isLoading) 0.5f else 1f),
                shape = RoundedCornerShape(25.dp)
            )
            .clickable(enabled = !isLoading, onClick = { onClick() }),
        contentAlignment = Alignment.Center
    ) {
        // The 13dp vertical padding sets the button's height, since the Box has no fixed height.
        Row(
            modifier = Modifier.padding(start = 0.dp, top = 13.dp, end = 0.dp, bottom = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner and an 8dp gap are added before the text, so the label shifts right
            // while loading.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = "登录",
                color = Color.White,
                fontSize = fontSize.sp
            )
        }
    }
}

// Protocol agreement row: a checkable toggle and two tappable protocol links.
// onOpenProtocol receives 1 for the user agreement and 2 for the privacy policy.
@Composable
private fun ProtocolRow(
    agreeProtocol: Boolean,
    fontSize: Float,
    textSecondaryColor: Color,
    onToggle: () -> Unit,
    onOpenProtocol: (Int) -> Unit,
) {
    // FlowRow wraps the consent pieces onto extra lines on narrow screens and centres each line.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalArrangement = Arrangement.Center,
    ) {
        // Only the check icon and its lead text toggle consent; the two link texts open documents
        // instead.
        Row(
            modifier = Modifier.clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The drawable switches between checked and unchecked art; the Unspecified tint keeps
            // its own colours.
            Icon(
                painter = painterResource(if (agreeProtocol) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(13.dp),
                tint = Color.Unspecified,
            )
            Text("我已阅读并同意", color = textSecondaryColor, fontSize = fontSize.sp)
        }
        // Passes 1 to onOpenProtocol, which LoginPage routes through openProtocol so the keyboard
        // closes first.
        Text(
            text = "《用户使用协议》",
            color = Color(0xFFC40000),
            fontSize = fontSize.sp,
            modifier = Modifier.clickable { onOpenProtocol(1) },
        )
        Text("及", color = textSecondaryColor, fontSize = fontSize.sp)
        // Passes 2 to onOpenProtocol for the privacy policy.
        Text(
            text = "《隐私政策》",
            color = Color(0xFFC40000),
            fontSize = fontSize.sp,
            modifier = Modifier.clickable { onOpenProtocol(2) },
        )
    }
}

// Agreement text of the protocol mask: 1 opens the user agreement, 2 the privacy policy.
@Composable
internal fun FlowRowScope.ProtocolMaskText(textColor: Color, onOpen: (Int) -> Unit) {
    // Declared on FlowRowScope, so it can only be called inside a FlowRow. It gives the same
    // pieces as ProtocolRow at a fixed 14sp, without the toggle.
    Text(
        text = "我已阅读并同意",
        color = textColor,
        fontSize = 14.sp
    )
    Text(
        text = "《用户使用协议》",
        color = Color(0xFFC40000),
        fontSize = 14.sp,
        modifier = Modifier.clickable { onOpen(1) }
    )
    Text(
        text = "及",
        color = textColor,
        fontSize = 14.sp
    )
    Text(
        text = "《隐私政策》",
        color = Color(0xFFC40000),
        fontSize = 14.sp,
        modifier = Modifier.clickable { onOpen(2) }
    )
}

/**
 * Writes straight into the state with no filtering, so readers of the state recompose.
 */
private fun MutableState<String>.updatePhone(value: String) {
    this.value = value
}

/**
 * Plain setter: stores the given text as-is.
 */
private fun MutableState<String>.updatePassword(value: String) {
    this.value = value
}

/**
 * Plain setter: no digit filter or length cap is applied here.
 */
private fun MutableState<String>.updateVerificationCode(value: String) {
    this.value = value
}

/**
 * Stores the mode number in intValue with no range check.
 */
private fun MutableIntState.updateLoginMode(value: Int) {
    this.intValue = value
}

/**
 * Stores any int, including negative values.
 */
private fun MutableIntState.updateCountdown(value: Int) {
    this.intValue = value
}
