package cn.valrorio.valrorio.pages.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp

private fun isValidMobile(mobile: String): Boolean {
    // Matches 11 digits: a leading 1, then 3 to 9, then nine more, e.g. 13812345678.
    val regex = """^[1][3,4,5,6,7,8,9][0-9]{9}$""".toRegex()
    return regex.matches(mobile)
}

private fun hideKeyboard(focusManager: FocusManager, phoneFocusRequester: FocusRequester) {
    focusManager.clearFocus(force = true)
    // runCatching absorbs the exception thrown when the requester is not attached.
    runCatching { phoneFocusRequester.requestFocus() }
    Uni.hideKeyboard()
}

/**
 * Returns true when login may continue; returns false after handing off to onNeedSafetyVerify.
 */
private suspend fun continueAfterLoginIfNeedVerify(
    onNeedSafetyVerify: (Long, String) -> Unit,
    safetyVerifyLevelGoActive: MutableState<Boolean>,
    lastLevel0SafetyVerifyUserId: MutableState<Long>,
    phone: MutableState<String>,
    userId: Long,
    token: String,
): Boolean {
    // 如果刚完成安全验证，直接继续
    if (safetyVerifyLevelGoActive.value) {
        // Both flags are reset before the check, so a finished verification is used at most once.
        safetyVerifyLevelGoActive.value = false
        // Only a positive stored id that equals this userId skips the verify check.
        val isLastLevel0Verify = lastLevel0SafetyVerifyUserId.value > 0 && lastLevel0SafetyVerifyUserId.value == userId
        lastLevel0SafetyVerifyUserId.value = 0L
        if (isLastLevel0Verify) {
            // 获取安全验证配置
            withContext(Dispatchers.IO) {
                authService.resolveLoginSafetyVerifyConfig(token, userId, mobile = phone.value)
            }
            authService.markSafetyVerifySuccess(userId)
            return true
        }
    }

    val needVerify = withContext(Dispatchers.IO) {
        authService.needLoginSafetyVerify(token, userId)
    }
    if (!needVerify) return true

    onNeedSafetyVerify(userId, token)
    return false
}

internal fun startClock(clockActive: MutableState<Boolean>, countdown: MutableIntState, sendBtnText: MutableState<String>) {
    clockActive.value = false
    countdown.value = 60
    sendBtnText.value = "已发送"
}

// Pending action stored while the protocol dialog is shown: 0 = code login, 1 = one-click login.
private fun submitLogin(
    scope: CoroutineScope,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    isLoadingState: MutableState<Boolean>,
    mobileState: MutableState<String>,
    codeState: MutableState<String>,
    protocolCheckedState: MutableState<Boolean>,
    dialogVisibleState: MutableState<Boolean>,
    pendingActionState: MutableIntState,
    resetPwd: Boolean,
    onLoginSuccess: () -> Unit,
    onOpenLoginSafety: (userId: Long, commandPwd: String) -> Unit,
    skipSafetyVerifyState: MutableState<Boolean>,
    safetyVerifyUserIdToSkipState: MutableState<Long>,
    agreedFromDialog: Boolean
) {
    hideKeyboard(focusManager, focusRequester)
    // The loading flag and the 500 ms guard keyed "login:submit" both stop repeated taps from
    // starting a second login while one is running.
    if (isLoading(isLoadingState) || !Uni.guardClick(500L, "login:submit")) {
        return
    }
    // Input is validated before the protocol check, so the agreement dialog only appears for a
    // well-formed phone and code. Resuming from the dialog repeats these checks.
    if (!isValidMobile(phoneValue(mobileState))) {
        Uni.showToast("请输入正确的手机号码")
        return
    }
    // Only a minimum length is checked here. Codes longer than 6 characters pass on to the server.
    if (codeValue(codeState).length < 6) {
        Uni.showToast("请输入正确的验证码")
        return
    }
    // Agreeing in the dialog counts as ticking the checkbox, so the check below passes and the
    // dialog closes before the login starts.
    if (agreedFromDialog) {
        setProtocolChecked(protocolCheckedState, true)
        setDialogVisible(dialogVisibleState, false)
    }
    if (!agreedFromDialog && !isProtocolChecked(protocolCheckedState)) {
        // Records 0 so that onAgreeClick resumes the code login rather than the one-click login.
        setPendingAction(pendingActionState, 0)
        setDialogVisible(dialogVisibleState, true)
        return
    }
    scope.launch {
        setLoading(isLoadingState, true)
        Uni.showLoading("正在登录中...")
        val result = withContext(Dispatchers.IO) {
            loginByCode(resetPwd, phoneValue(mobileState), codeValue(codeState))
        }
        // The loading flag is cleared as soon as the request returns, whatever the outcome. Each
        // failure path below hides the loading indicator itself.
        setLoading(isLoadingState, false)
        val user = result.user
        if (!result.success || user == null) {
            Uni.hideLoading()
            Uni.showFailToast(result.message)
            return@launch
        }
        // A password reset ends here, without the safety check and without committing a login
        // session.
        if (resetPwd) {
            onLoginSuccess()
            return@launch
        }
        val shouldContinue = continueAfterLoginIfNeedVerify(
            onOpenLoginSafety,
            skipSafetyVerifyState,
            safetyVerifyUserIdToSkipState,
            mobileState,
            user.userId,
            user.commandPwd
        )
        // When this returns false the session is not committed and onLoginSuccess is not called.
        if (!shouldContinue) {
            Uni.hideLoading()
            return@launch
        }
        // The login only counts as successful once the session commit succeeds. A failed commit is
        // reported even though the server accepted the code.
        val committed = withContext(Dispatchers.IO) {
            commitLoginSession()
        }
        if (!committed) {
            Uni.hideLoading()
            Uni.showFailToast("登录失败")
            return@launch
        }
        onLoginSuccess()
    }
}

private fun handleOneClickLogin(
    oneClickLogin: () -> Unit,
    protocolCheckedState: MutableState<Boolean>,
    dialogVisibleState: MutableState<Boolean>,
    pendingActionState: MutableIntState,
    agreedFromDialog: Boolean
) {
    if (agreedFromDialog) {
        setProtocolChecked(protocolCheckedState, true)
        setDialogVisible(dialogVisibleState, false)
    }
    if (!agreedFromDialog && !isProtocolChecked(protocolCheckedState)) {
        // Records 1 so that agreeing in the dialog resumes the one-click login.
        setPendingAction(pendingActionState, 1)
        setDialogVisible(dialogVisibleState, true)
        return
    }
    oneClickLogin()
}

private fun openProtocol(
    onOpenProtocol: (Int) -> Unit,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    index: Int
) {
    hideKeyboard(focusManager, focusRequester)
    onOpenProtocol(index)
}

private fun onPhoneChanged(requester: FocusRequester, mobileState: MutableState<String>, value: String) {
    setPhone(mobileState, value)
    // Focus moves on only when the value reaches exactly 11 characters. Editing a number that is
    // already complete does not move it again.
    if (value.length == 11) {
        requester.requestFocus()
    }
}

private fun onPhoneFieldAction(scope: CoroutineScope) {
    scope.launch {
    }
}

@Composable
private fun getCodeButton(
    disabledColor: Color,
    focusManager: FocusManager,
    canSendCodeState: MutableState<Boolean>,
    mobileState: MutableState<String>,
    scope: CoroutineScope,
    countdownState: MutableIntState,
    codeButtonTextState: MutableState<String>,
    fontSize: TextUnit,
    requester: FocusRequester
) {
    val canSendCode = canSendCode(canSendCodeState)
    Text(
        text = codeButtonText(codeButtonTextState),
        modifier = Modifier
            .padding(5.dp)
            .clickable(
                enabled = canSendCode,
                onClick = remember(focusManager, canSendCodeState, mobileState, scope, countdownState, codeButtonTextState) {
                    {
                        onGetCodeClick(
                            scope,
                            focusManager,
                            requester,
                            canSendCodeState,
                            mobileState,
                            countdownState,
                            codeButtonTextState
                        )
                    }
                }
            ),
        color = if (canSendCode(canSendCodeState)) Color(0xFFC40000) else disabledColor,
        fontSize = fontSize
    )
}

private fun onGetCodeClick(
    scope: CoroutineScope,
    focusManager: FocusManager,
    requester: FocusRequester,
    canSendCodeState: MutableState<Boolean>,
    mobileState: MutableState<String>,
    countdownState: MutableIntState,
    codeButtonTextState: MutableState<String>
) {
    hideKeyboard(focusManager, requester)
    // The debounce runs before the enabled check, so a quick second tap is dropped even while
    // sending is allowed.
    if (!Uni.guardClick(500L, "login:get_code")) {
        return
    }
    if (!canSendCode(canSendCodeState)) {
        return
    }
    // The phone number is checked on click, not when the button is enabled, so the button can be
    // active while the number is invalid.
    if (!isValidMobile(phoneValue(mobileState))) {
        Uni.showToast("请输入正确的手机号码")
        return
    }
    scope.launch {
        sendVerifyCode(mobileState, canSendCodeState, countdownState, codeButtonTextState)
    }
}

private fun onCodeChanged(codeState: MutableState<String>, value: String) {
    setCode(codeState, value)
}

private fun onCodeFieldAction(scope: CoroutineScope) {
    scope.launch {
    }
}

private fun onSubmitClick(
    scope: CoroutineScope,
    focusManager: FocusManager,
    requester: FocusRequester,
    isLoadingState: MutableState<Boolean>,
    mobileState: MutableState<String>,
    codeState: MutableState<String>,
    protocolCheckedState: MutableState<Boolean>,
    dialogVisibleState: MutableState<Boolean>,
    pendingActionState: MutableIntState,
    resetPwd: Boolean,
    onLoginSuccess: () -> Unit,
    onOpenLoginSafety: (userId: Long, commandPwd: String) -> Unit,
    skipSafetyVerifyState: MutableState<Boolean>,
    safetyVerifyUserIdToSkipState: MutableState<Long>
) {
    // Passes false, so an unticked protocol box opens the dialog instead of logging in.
    submitLogin(
        scope,
        focusManager,
        requester,
        isLoadingState,
        mobileState,
        codeState,
        protocolCheckedState,
        dialogVisibleState,
        pendingActionState,
        resetPwd,
        onLoginSuccess,
        onOpenLoginSafety,
        skipSafetyVerifyState,
        safetyVerifyUserIdToSkipState,
        false
    )
}

private fun toggleProtocol(protocolCheckedState: MutableState<Boolean>) {
    setProtocolChecked(protocolCheckedState, !isProtocolChecked(protocolCheckedState))
}

private fun invokeAction(action: () -> Unit) {
    action()
}

private fun invokeSecondAction(action: () -> Unit) {
    action()
}

private fun dismissDialog(dialogVisibleState: MutableState<Boolean>) {
    setDialogVisible(dialogVisibleState, false)
}

// Agreeing in the protocol dialog resumes whichever login was pending.
private fun onAgreeClick(
    pendingActionState: MutableIntState,
    oneClickLogin: () -> Unit,
    protocolCheckedState: MutableState<Boolean>,
    dialogVisibleState: MutableState<Boolean>,
    scope: CoroutineScope,
    focusManager: FocusManager,
    requester: FocusRequester,
    isLoadingState: MutableState<Boolean>,
    mobileState: MutableState<String>,
    codeState: MutableState<String>,
    resetPwd: Boolean,
    onLoginSuccess: () -> Unit,
    onOpenLoginSafety: (userId: Long, commandPwd: String) -> Unit,
    skipSafetyVerifyState: MutableState<Boolean>,
    safetyVerifyUserIdToSkipState: MutableState<Long>
) {
    // Any pending value other than 1 resumes the code login, including the initial value.
    if (pendingAction(pendingActionState) == 1) {
        handleOneClickLogin(oneClickLogin, protocolCheckedState, dialogVisibleState, pendingActionState, true)
    } else {
        submitLogin(
            scope,
            focusManager,
            requester,
            isLoadingState,
            mobileState,
            codeState,
            protocolCheckedState,
            dialogVisibleState,
            pendingActionState,
            resetPwd,
            onLoginSuccess,
            onOpenLoginSafety,
            skipSafetyVerifyState,
            safetyVerifyUserIdToSkipState,
            true
        )
    }
}

// The ProtocolMask dialog: a dimmed full-screen layer with a card that has the
// protocol links, a divider, and the cancel and agree buttons.
private val ProtocolDialogScrimColor = Color(0x4D000000)

/**
 * Only the cancel and agree buttons call back. Tapping the dimmed area does nothing, so the dialog
 * stays until the user picks one.
 */
@Suppress("LongMethod")
@Composable
private fun ProtocolMask(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onOpenProtocol: (Int) -> Unit,
    textTitleColor: Color,
    dividerColor: Color,
    dialogBackgroundColor: Color,
) {
    // The scrim colour is ARGB with alpha 0x4D (77/255), which is about 30% black over the page.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ProtocolDialogScrimColor)
            // Swallows taps so they don't reach the page behind the dialog.
            .clickable { },
        contentAlignment = Alignment.Center,
    ) {
        // The card has a fixed 152dp height. SpaceBetween pins the links to the top and the
        // buttons to the bottom. The buttons take 0.5 + 55 = 55.5dp, which leaves 96.5dp for the
        // links, including their 30dp top padding.
        Column(
            modifier = Modifier
                .width(330.dp)
                .height(152.dp)
                .background(
                    color = dialogBackgroundColor,
                    shape = RoundedCornerShape(4.dp),
                ),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // At 275dp wide, centred in the 330dp card, this leaves 27.5dp on each side. Links
            // that don't fit wrap onto centred lines.
            FlowRow(
                modifier = Modifier
                    .width(275.dp)
                    .padding(top = 30.dp),
                horizontalArrangement = Arrangement.Center,
                verticalArrangement = Arrangement.Center,
            ) {
                ProtocolLinks(textTitleColor, onOpenProtocol)
            }
            Column(
                modifier = Modifier.width(330.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = dividerColor,
                )
                Row(
                    modifier = Modifier.height(55.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons have weight 1, so they split 330 - 0.5 = 329.5dp into 164.75dp
                    // each.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clickable { onCancel() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "取消",
                            color = textTitleColor,
                            fontSize = 16.sp,
                        )
                    }
                    // The width is set before fillMaxSize, so it stays 0.5dp while the height
                    // fills the 55dp row.
                    Box(
                        modifier = Modifier
                            .width(0.5.dp)
                            .fillMaxSize()
                            .background(dividerColor),
                    )
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .clickable { onConfirm() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "同意并继续",
                            color = Color(0xFFC40000),
                            fontSize = 16.sp,
                        )
                    }
                }
            }
        }
    }
}
