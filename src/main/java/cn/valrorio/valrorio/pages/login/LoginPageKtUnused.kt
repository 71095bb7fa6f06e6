/*
 * Drives a phone-and-verification-code login form whose Compose state objects are all owned by the
 * caller and passed in. The handlers update those objects. Submitting checks the phone and code
 * first, then checks the protocol box. If the box is unchecked, it stores a pending action (0 for
 * code login, 1 for one-click) and shows the agreement dialog. Agreeing calls the same function
 * again with agreedFromDialog true, which ticks the box and hides the dialog. The code login runs
 * on the IO dispatcher, then a safety-verify step may stop it, and only after that is the session
 * committed.
 */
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

/**
 * Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits. For example,
 * "13812345678" matches, while "12812345678" fails on its second digit and "+8613812345678" fails
 * on its first character.
 */
private fun isValidMobile(mobile: String): Boolean {
    val regex = """^[1][3456789][0-9]{9}$""".toRegex()
    return regex.matches(mobile)
}

/**
 * Forced clearFocus drops focus even from a field that would keep it. runCatching swallows any
 * exception requestFocus throws, such as when the requester is not attached to a composed node, so
 * the keyboard is still hidden afterwards.
 */
private fun hideKeyboard(focusManager: FocusManager, phoneFocusRequester: FocusRequester) {
    focusManager.clearFocus(force = true)
    runCatching { phoneFocusRequester.requestFocus() }
    Uni.hideKeyboard()
}

/**
 * Turns the send flag off, sets the countdown to 60 and sets the button label to 已发送.
 */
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
    // The keyboard is closed before any check, so even a rejected tap dismisses it.
    hideKeyboard(focusManager, focusRequester)
    // Returns at once while a login is loading, or when Uni.guardClick rejects the tap for the key
    // "login:submit" with 500L.
    if (isLoading(isLoadingState) || !Uni.guardClick(500L, "login:submit")) {
        return
    }
    if (!isValidMobile(phoneValue(mobileState))) {
        Uni.showToast("请输入正确的手机号码")
        return
    }
    // Any code of six or more characters passes this check. For example, "12345" is rejected while
    // "123456" and "1234567" both go on.
    if (codeValue(codeState).length < 6) {
        Uni.showToast("请输入正确的验证码")
        return
    }
    // Coming from the dialog, the box is ticked first, so the gate below lets the login through.
    if (agreedFromDialog) {
        setProtocolChecked(protocolCheckedState, true)
        setDialogVisible(dialogVisibleState, false)
    }
    // Stores 0 so that onAgreeClick calls submitLogin again once the user agrees.
    if (!agreedFromDialog && !isProtocolChecked(protocolCheckedState)) {
        setPendingAction(pendingActionState, 0)
        setDialogVisible(dialogVisibleState, true)
        return
    }
    scope.launch {
        setLoading(isLoadingState, true)
        Uni.showLoading("正在登录中...")
        // Reads the phone and code values at this point, inside the coroutine, rather than at the
        // time of the tap.
        val result = withContext(Dispatchers.IO) {
            loginByCode(resetPwd, phoneValue(mobileState), codeValue(codeState))
        }
        setLoading(isLoadingState, false)
        val user = result.user
        // A failed result or a missing user ends the attempt with the result's own message.
        if (!result.success || user == null) {
            Uni.hideLoading()
            Uni.showFailToast(result.message)
            return@launch
        }
        // In password-reset mode, a successful code check finishes here, skipping the safety
        // verification and the session commit.
        if (resetPwd) {
            onLoginSuccess()
            return@launch
        }
        // Returns false to stop here. What it decides comes from the callback and the two skip
        // states it receives, plus the user's id and commandPwd.
        val shouldContinue = continueAfterLoginIfNeedVerify(
            onOpenLoginSafety,
            skipSafetyVerifyState,
            safetyVerifyUserIdToSkipState,
            mobileState,
            user.userId,
            user.commandPwd
        )
        if (!shouldContinue) {
            Uni.hideLoading()
            return@launch
        }
        // The session is committed only after the safety step passes; a false result shows 登录失败.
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

/**
 * Applies the same agreement gate as submitLogin, but for one-click login: it stores 1 as the
 * pending action, and oneClickLogin runs only once the box is ticked.
 */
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
        setPendingAction(pendingActionState, 1)
        setDialogVisible(dialogVisibleState, true)
        return
    }
    oneClickLogin()
}

/**
 * Closes the keyboard before the protocol at the given index is opened, so the keyboard does not
 * stay over it.
 */
private fun openProtocol(
    onOpenProtocol: (Int) -> Unit,
    focusManager: FocusManager,
    focusRequester: FocusRequester,
    index: Int
) {
    hideKeyboard(focusManager, focusRequester)
    onOpenProtocol(index)
}

/**
 * Focus moves on only when the length is exactly 11. A 10-character value stays put, and a pasted
 * 12-character value does not jump either.
 */
private fun onPhoneChanged(requester: FocusRequester, mobileState: MutableState<String>, value: String) {
    setPhone(mobileState, value)
    if (value.length == 11) {
        requester.requestFocus()
    }
}

private fun onPhoneFieldAction(scope: CoroutineScope) {
    scope.launch {
    }
}

/**
 * The send-code label is clickable only while canSendCode is true. It is drawn in 0xFFC40000 in
 * that case, and in disabledColor otherwise. The remembered click lambda is rebuilt only when one
 * of its listed keys changes.
 */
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

/**
 * Guards run in order: first the tap guard for key "login:get_code", then the send flag (checked
 * again even though clickable is already disabled when it is false), then the phone format. Only
 * after all three does sendVerifyCode run in a coroutine, receiving the state objects it updates.
 */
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
    if (!Uni.guardClick(500L, "login:get_code")) {
        return
    }
    if (!canSendCode(canSendCodeState)) {
        return
    }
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

/**
 * Passes agreedFromDialog false, so a tap with the box unchecked opens the dialog instead of
 * logging in.
 */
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

/**
 * Flips the protocol box to the opposite of its current value.
 */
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
    // A pending value of 1 resumes one-click login. Any other value, including the 0 set by
    // submitLogin, resumes the code login with agreedFromDialog true.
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

