/*
 * Drives an account-deletion page: the user requests a six-digit code for the bound phone, enters
 * it, and confirms in a modal. The account is then deleted and logged out. The composable owns all
 * page state as remembered MutableStates and passes it to top-level functions that change it from
 * coroutines in the page scope. A countdown LaunchedEffect keyed on timerKey shares the canClick
 * flag with those functions. Bumping timerKey restarts the countdown, and canClick both keeps it
 * running and disables the get-code button. Loading and modal calls go through helpers that hide
 * the loading overlay, wait briefly, then act.
 */
package cn.valrorio.user.pages.user.uinfo.logout.delete

import cn.valrorio.core.services.httpManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.services.AuthService
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.UserPrimaryButton
import cn.valrorio.user.pages.user.UserScrollScaffold
import cn.valrorio.user.pages.user.asMapValue
import cn.valrorio.user.pages.user.asTextValue
import cn.valrorio.user.pages.user.userResponseCode
import cn.valrorio.user.pages.user.userResponseMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Posts the phone number as the only body field to the "code/get" endpoint and returns the decoded
 * map. The page itself requests codes through AuthService.getCheckCode instead.
 */
suspend fun getCodeResponse(phone: String) =
    mapOf(Pair("phone", phone)).let { httpManager.post<Map<String, Any?>>("code/get", it) }

/**
 * The countdown loop runs from this value down to 0 inclusive, so a full cycle shows 61 labels
 * about one second apart.
 */
private const val DELETE_CODE_SECONDS = 60
/**
 * Pause in milliseconds between hiding the loading overlay and the second hide or the modal that
 * follows.
 */
private const val DELETE_MODAL_DELAY_MS = 220L
internal val logger = Logger("LogoutDelete")

@Composable
fun UcenterUinfoLogoutDeletePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // All state below is keyed on params, so new params give a fresh reason, an empty code and an
    // idle countdown.
    val reason = remember(params) { parseDeleteReason(params) }
    val code = remember(params) { mutableStateOf("") }
    val codeText = remember(params) { mutableStateOf("获取验证码") }
    // True while a sent code's countdown runs; getCodeEnabled requires it to be false, so the
    // get-code button is disabled during the countdown.
    val canClick = remember(params) { mutableStateOf(false) }
    val gettingCode = remember(params) { mutableStateOf(false) }
    val deleting = remember(params) { mutableStateOf(false) }
    // Incremented only to restart the countdown effect; its value has no other meaning.
    val timerKey = remember(params) { mutableIntStateOf(0) }
    val colorPage = colorResource(id = R.color.color_F0F0F0)
    val colorWhite = colorResource(id = R.color.color_FFFFFF)
    val colorTitle = colorResource(id = R.color.color_272727)
    val colorInput = colorResource(id = R.color.color_333333)
    val colorValue = colorResource(id = R.color.color_A9A9A9)
    val colorPlaceholder = colorResource(id = R.color.color_8B8B8B)
    val colorDivider = colorResource(id = R.color.color_DCDCDC)

    // A blank reason means the page has no usable params, so it toasts and leaves immediately.
    LaunchedEffect(reason) {
        if (reason.isBlank()) {
            Uni.showFailToast("参数错误")
            onBack()
        }
    }
    // Restarts whenever timerKey changes, cancelling any running countdown. It returns at once
    // unless canClick is true, which is how resetCodeStatus ends the countdown: it clears canClick
    // and bumps the key.
    LaunchedEffect(timerKey.value) {
        if (!canClick.value) return@LaunchedEffect
        for (second in DELETE_CODE_SECONDS downTo 0) {
            // Checked on each tick, so a canClick cleared elsewhere stops the label updates within
            // a second.
            if (!canClick.value) break
            codeText.value = "已发送($second" + "s)"
            delay(1000)
        }
        // Runs after a full countdown and after an early break, restoring the label and making the
        // button clickable again.
        codeText.value = "获取验证码"
        canClick.value = false
    }
    // Registers this page's navigator with authService, which reopenLoginPage may rely on. Nothing is
    // undone on dispose.
    DisposableEffect(onNavigate) {
        authService.bindNavigator(onNavigate)
        onDispose { }
    }

    UserScrollScaffold(
        title = "注销账号-车商记",
        onBack = onBack,
        backgroundColor = colorPage
    ) {
        Column(
            modifier = Modifier
                .padding(top = 5.dp)
                .fillMaxWidth()
        ) {
            DeletePhoneRow(
                phone = userService.user.phone,
                contentBackground = colorWhite,
                titleColor = colorTitle,
                valueColor = colorValue
            )

            DividerLine(
                paddingLeft = 15.dp,
                paddingRight = 15.dp,
                dividerColor = colorDivider,
                bgColor = colorWhite
            )

            // Input is reduced to digits and capped at six characters; for example, pasted
            // "12a34567" becomes "123456". The get-code button is enabled only when no request,
            // countdown or deletion is in progress.
            DeleteCodeRow(
                code = code.value,
                codeText = codeText.value,
                contentBackground = colorWhite,
                titleColor = colorTitle,
                inputColor = colorInput,
                placeholderColor = colorPlaceholder,
                onCodeChange = { value ->
                    code.value = value.filter { it.isDigit() }.take(6)
                },
                onGetCodeClick = {
                    requestCode(scope, gettingCode, canClick, deleting, timerKey)
                },
                getCodeEnabled = !gettingCode.value && !canClick.value && !deleting.value
            )
        }

        // Disabled only while a deletion request runs; the code length and user checks happen in
        // deleteAccount.
        UserPrimaryButton(
            text = "确定注销",
            modifier = Modifier.padding(start = 15.dp, top = 56.dp, end = 15.dp),
            onClick = {
                deleteAccount(deleting, code, scope, reason, codeText, canClick, timerKey)
            },
            enabled = !deleting.value
        )
    }
}

/**
 * Accepts the reason either as a map holding a "reason" entry or as a plain value. For a nested
 * entry " x " the result is "x". If the nested entry is missing or blank, the outer value's own
 * trimmed text is used. A missing key yields "", which the page treats as a parameter error.
 */
private fun parseDeleteReason(params: Map<String, Any>): String {
    val reasonValue = params["reason"] ?: return ""
    val reasonMap = asMapValue(reasonValue)
    return asTextValue(reasonMap?.get("reason")).trim().ifBlank {
        asTextValue(reasonValue).trim()
    }
}

/**
 * Returns the trimmed exception message unless it is blank or starts with "HTTP Error:", in which
 * case defaultMessage is used. For example, "HTTP Error: 500" gives the default, while any other
 * non-blank message is returned as is.
 */
internal fun resolveDeleteErrorMessage(error: Throwable, defaultMessage: String): String {
    val message = (error.message ?: "").trim()
    // HTTP-level error texts are not shown to the user
    if (message.isNotBlank() && !message.startsWith("HTTP Error:")) {
        return message
    }
    return defaultMessage
}

private fun requestCode(
    scope: kotlinx.coroutines.CoroutineScope,
    gettingCode: MutableState<Boolean>,
    canClick: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    timerKey: MutableIntState
) {
    // Repeats the button's enable check, so a second call cannot start another request while one
    // is running, a countdown is active or a deletion is in progress.
    if (gettingCode.value || canClick.value || deleting.value) return
    val phone = userService.user.phone.trim()
    if (phone.isBlank()) {
        Uni.showFailToast("手机号异常")
        return
    }
    // gettingCode is set inside the coroutine and cleared in finally, so it covers only the
    // request. A non-200 code shows the server message, or a fallback, in a modal instead of
    // starting the countdown.
    scope.launch {
        gettingCode.value = true
        Uni.showLoading("正在获取验证码")
        try {
            // The code request runs on the IO dispatcher; the state updates after it happen back
            // in the scope's context.
            val rawRes = withContext(Dispatchers.IO) {
                AuthService.getCheckCode(phone)
            }
            val code = userResponseCode(rawRes)
            if (code == 200) {
                hideLoadingSafely(scope)
                Uni.showSuccessToast("发送成功")
                // Sets canClick and bumps timerKey, which restarts the page's countdown effect.
                startTimer(canClick, timerKey)
            } else {
                val msg = userResponseMessage(rawRes, "发送失败")
                showAlertAfterHideLoading(scope, msg.ifBlank { "发送失败" })
            }
        } catch (err: Exception) {
            logger.warn("[LogoutDelete] get code failed", err.message)
            showAlertAfterHideLoading(scope, resolveDeleteErrorMessage(err, "网络异常，请稍后再试"))
            // The alert helper hides loading only once its own coroutine starts; this call also
            // hides it right away.
            hideLoadingSafely(scope)
        } finally {
            gettingCode.value = false
        }
    }
}

/**
 * canClick must be true when the restarted effect runs, or the effect returns without counting.
 */
private fun startTimer(
    canClick: MutableState<Boolean>,
    timerKey: MutableIntState
) {
    canClick.value = true
    timerKey.intValue += 1
}

private fun deleteAccount(
    deleting: MutableState<Boolean>,
    code: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    reason: String,
    codeText: MutableState<String>,
    canClick: MutableState<Boolean>,
    timerKey: MutableIntState
) {
    // The guards run in order: an active deletion, then a code shorter than six digits, then a
    // non-positive userId. Because input is capped at six, only exactly six digits pass the code
    // check. Only after all three is a confirmation modal shown.
    if (deleting.value) return
    if (code.value.length < 6) {
        Uni.showFailToast("验证码错误")
        return
    }
    val user = userService.user
    if (user.userId <= 0) {
        Uni.showFailToast("用户信息异常，请重新登录")
        return
    }
    showAlertAfterHideLoading(
        scope = scope,
        message = "确定注销此账号吗？（再次提醒：注销后，车商记将删除此账号下所有信息及资产且无法找回）",
        showCancel = true,
        confirmText = "确定注销",
        onConfirm = {
            scope.launch {
                // The request runs only after the user confirms, in a new coroutine in the page
                // scope.
                deleteAccountRequest(deleting, reason, code, codeText, canClick, timerKey, scope)
            }
        }
    )
}

private suspend fun deleteAccountRequest(
    deleting: MutableState<Boolean>,
    reason: String,
    code: MutableState<String>,
    codeText: MutableState<String>,
    canClick: MutableState<Boolean>,
    timerKey: MutableIntState,
    scope: kotlinx.coroutines.CoroutineScope
) {
    // Re-checked here because the confirm callback launches independently of the guard in
    // deleteAccount.
    if (deleting.value) return
    deleting.value = true
    Uni.showLoading("正在注销账号")
    try {
        val rawRes = withContext(Dispatchers.IO) {
            userService.deleteAccount(code.value, reason)
        }
        // On success, loading is hidden, the code and countdown are reset, and logout starts in
        // its own coroutine. Any other code shows the server message or a fallback.
        if (userResponseCode(rawRes) == 200) {
            hideLoadingSafely(scope)
            resetCodeStatus(code, codeText, canClick, timerKey)
            logoutAccount(scope)
        } else {
            val msg = userResponseMessage(rawRes, "注销失败")
            showAlertAfterHideLoading(scope, msg.ifBlank { "注销失败" })
        }
    } catch (err: CancellationException) {
        hideLoadingSafely(scope)
        throw err
    } catch (err: Exception) {
        logger.warn("[LogoutDelete] delete account failed", err.message)
        showAlertAfterHideLoading(scope, resolveDeleteErrorMessage(err, "网络异常，请稍后再试"))
    } finally {
        // Cleared on every exit path, so the confirm button is enabled again, including after
        // success while logout is still running.
        deleting.value = false
    }
}

/**
 * Clears the entered code, restores the button label and ends any countdown. With canClick false,
 * the timerKey bump restarts the effect, which then returns immediately.
 */
internal fun resetCodeStatus(
    code: MutableState<String>,
    codeText: MutableState<String>,
    canClick: MutableState<Boolean>,
    timerKey: MutableIntState
) {
    code.value = ""
    codeText.value = "获取验证码"
    canClick.value = false
    timerKey.intValue += 1
}

/**
 * Logs out, waits one second, then reopens the login page, running both service calls on the IO
 * dispatcher. Loading is hidden on success. Any exception is logged, hides loading and shows a
 * retry toast instead.
 */
internal fun logoutAccount(scope: kotlinx.coroutines.CoroutineScope) {
    scope.launch {
        Uni.showLoading("正在退出账号")
        try {
            withContext(Dispatchers.IO) {
                authService.logout()
            }
            delay(1000)
            withContext(Dispatchers.IO) {
                authService.reopenLoginPage()
            }
            Uni.hideLoading()
        } catch (err: Exception) {
            logger.error("[LogoutDelete] logout failed", err.message)
            Uni.hideLoading()
            Uni.showFailToast("退出失败，请重试")
        }
    }
}

/**
 * Hides loading now and once more after DELETE_MODAL_DELAY_MS, so an overlay that is still showing
 * at that point is also dismissed.
 */
private fun hideLoadingSafely(scope: kotlinx.coroutines.CoroutineScope) {
    Uni.hideLoading()
    scope.launch {
        delay(DELETE_MODAL_DELAY_MS)
        Uni.hideLoading()
    }
}

private fun showAlertAfterHideLoading(
    scope: kotlinx.coroutines.CoroutineScope,
    message: String,
    title: String = "提示",
    showCancel: Boolean = false,
    confirmText: String = "确定",
    onConfirm: (() -> Unit)? = null
) {
    // Waits DELETE_MODAL_DELAY_MS after hiding loading before showing the modal. onConfirm runs
    // only when the user confirms, never on cancel.
    scope.launch {
        hideLoadingSafely(scope)
        delay(DELETE_MODAL_DELAY_MS)
        Uni.showModal(
            title = title,
            content = message,
            showCancel = showCancel,
            cancelText = "取消",
            confirmText = confirmText,
            success = { result ->
                if (result.confirm) {
                    onConfirm?.invoke()
                }
            }
        )
    }
}

/**
 * A read-only row: the label takes 28% of the width and the phone text fills the rest. Both are
 * single-line with ellipsis.
 */
@Composable
private fun DeletePhoneRow(
    phone: String,
    contentBackground: Color,
    titleColor: Color,
    valueColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(contentBackground),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "已绑定手机号",
            color = titleColor,
            fontSize = displayService.getFontSize(16f).sp,
            modifier = Modifier
                .padding(start = 15.dp)
                .fillMaxWidth(0.28f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = phone,
            color = valueColor,
            fontSize = displayService.getFontSize(15f).sp,
            modifier = Modifier
                .padding(start =10.dp)
                .weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * The code input row holds a label, a number-keyboard field with a placeholder while empty, and a
 * fixed 112 dp get-code label. That label is clickable only when getCodeEnabled is true.
 */
@Composable
private fun DeleteCodeRow(
    code: String,
    codeText: String,
    contentBackground: Color,
    titleColor: Color,
    inputColor: Color,
    placeholderColor: Color,
    onCodeChange: (String) -> Unit,
    onGetCodeClick: () -> Unit,
    getCodeEnabled: Boolean
) {
    // Shared by the field's cursor and the get-code label.
    val getCodeColor = Color(0xFFC40000)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(contentBackground),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "验证码",
            color = titleColor,
            fontSize = displayService.getFontSize(16f).sp,
            modifier = Modifier
                .padding(start = 15.dp)
                .fillMaxWidth(0.28f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Row(
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                textStyle = TextStyle(
                    color = inputColor,
                    fontSize = displayService.getFontSize(15f).sp
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(getCodeColor),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The placeholder is drawn in the same Box as the field text, and only
                        // while the code is blank.
                        if (code.isBlank()) {
                            Text(
                                text = "请输入",
                                color = placeholderColor,
                                fontSize = displayService.getFontSize(15f).sp,
                                maxLines = 1
                            )
                        }
                        innerTextField()
                    }
                }
            )
        }

        Box(
            modifier = Modifier
                .width(112.dp)
                .padding(end = 20.dp)
                .clickable(enabled = getCodeEnabled) { onGetCodeClick() },
            contentAlignment = Alignment.CenterEnd
        ) {
            Text(
                text = codeText,
                color = getCodeColor,
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
