/*
 * Lets a user change either the login phone number or the contact phone number by verifying the
 * new number with an SMS code, all on one Compose screen. The mode comes from the navigation
 * params, and every later branch (which code request, which modify request, which user field is
 * compared and written) follows it. A code request that succeeds starts a countdown through
 * `canClickCode` and `countdownRunId`, which the LaunchedEffect watches. On submit, the page
 * validates the number, sends it with the code, stores the new user, fires `user.info.updated` and
 * resets the form. The bind flow then ends by logging out, while the contact flow simply returns.
 */
package cn.valrorio.user.pages.user.uinfo.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getAuthService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.asTextValue
import cn.valrorio.user.pages.user.userResponseCode
import cn.valrorio.user.pages.user.userResponseMessage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val MODE_BIND = "bind"
private const val MODE_CONTACT = "contact"
private const val COUNTDOWN_SECONDS = 60
private val logger = Logger("UinfoPhone")
private val phoneRegex = Regex("^[1][3,4,5,6,7,8,9][0-9]{9}$")

/**
 * Page for changing either the login phone number or, with `mode = contact`, the contact phone.
 */
@Composable
fun UcenterUinfoPhonePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Only the exact trimmed value `contact` picks contact mode; a missing, null or misspelled
    // `mode` falls back to bind mode.
    val mode = remember(params) {
        if (asTextValue(params["mode"]).trim() == MODE_CONTACT) MODE_CONTACT else MODE_BIND
    }
    val isContact = mode == MODE_CONTACT
    // Every piece of form state is keyed on `params`, so navigating here again with different
    // params starts from a clean form.
    var codeText by remember(params) { mutableStateOf("获取验证码") }
    // This flag is true while a countdown is running. The code button is disabled and greyed out
    // while it is set, and the countdown loop stops as soon as it is cleared.
    var canClickCode by remember(params) { mutableStateOf(false) }
    var number by remember(params) { mutableStateOf("") }
    var code by remember(params) { mutableStateOf("") }
    var processing by remember(params) { mutableStateOf(false) }
    // Bumping this counter is what restarts the countdown effect. Its starting value of 0 is
    // skipped, so nothing counts down on the first composition.
    var countdownRunId by remember(params) { mutableIntStateOf(0) }

    // Rebinds the auth service's navigator whenever `onNavigate` changes. Nothing is unbound on
    // dispose.
    DisposableEffect(onNavigate) {
        getAuthService().bindNavigator(onNavigate)
        onDispose { }
    }

    // Counts from 60 down to 0, which makes 61 labels ("60s" to "0s") and about 61 seconds.
    // Clearing `canClickCode` (for example in `resetForm`) ends the loop at its next step. A newer
    // `countdownRunId` cancels this run and starts a fresh one.
    LaunchedEffect(countdownRunId) {
        if (countdownRunId <= 0) return@LaunchedEffect
        for (index in COUNTDOWN_SECONDS downTo 0) {
            if (!canClickCode) break
            codeText = "已发送(${index}s)"
            delay(1000)
        }
        // Reached both when the countdown finishes and when it is interrupted, so the button
        // always returns to its idle label and becomes clickable again.
        codeText = "获取验证码"
        canClickCode = false
    }

    val pageBg = colorResource(R.color.color_F0F0F0)
    val white = colorResource(R.color.color_FFFFFF)
    val textPrimary = colorResource(R.color.color_333333)
    val textSecondary = colorResource(R.color.color_8B8B8B)
    val textTip = colorResource(R.color.color_606060)
    val textPlaceholder = colorResource(R.color.color_A9A9A9)
    val textMuted = colorResource(R.color.color_C4C4C4)
    val divider = colorResource(R.color.color_DCDCDC)
    val theme = Color(0xFFC40000)

    // This is the number a new entry must differ from: the contact phone in contact mode and the
    // login phone otherwise. It is trimmed, so stray spaces in the stored value don't defeat the
    // comparison.
    fun currentPhone(): String {
        return (if (isContact) getUserService().user.contactPhone else getUserService().user.phone).trim()
    }

    fun topTipText(): String {
        if (isContact) {
            val contactPhone = getUserService().user.contactPhone.trim()
            // If no contact phone is stored, the login phone is shown in its place.
            return "同行联系电话: ${contactPhone.ifBlank { getUserService().user.phone.trim() }}"
        }
        return "当前手机号为: ${getUserService().user.phone.trim()}"
    }

    fun isPhoneValid(phone: String): Boolean {
        // The regex itself requires a leading 1 and exactly eleven characters.
        return phone.length >= 11 && phoneRegex.matches(phone)
    }

    // The checks run in a fixed order: empty, then same as current (only when asked), then format.
    // So a number equal to the current one gets the dedicated modal rather than a format toast,
    // even if it is malformed.
    fun validatePhone(rejectSameWithCurrent: Boolean): Boolean {
        val phone = number.trim()
        if (phone.isEmpty()) {
            Uni.showFailToast("手机号不能为空")
            return false
        }
        if (rejectSameWithCurrent && phone == currentPhone()) {
            showSamePhoneAlert()
            return false
        }
        if (!isPhoneValid(phone)) {
            Uni.showFailToast("手机号格式错误")
            return false
        }
        return true
    }

    fun resetForm() {
        codeText = "获取验证码"
        canClickCode = false
        number = ""
        code = ""
        processing = false
    }

    // `canClickCode` must be set before the id is bumped. The countdown loop checks it on every
    // step, and it would end at once if the flag were still false.
    fun startCountdown() {
        canClickCode = true
        countdownRunId += 1
    }

    fun Map<String, Any?>.responseCode(): Int = userResponseCode(this)

    fun Map<String, Any?>.responseMessage(fallback: String): String {
        // A server message that is blank or only whitespace is replaced by the caller's fallback
        // text.
        return userResponseMessage(this, fallback).trim().ifBlank { fallback }
    }

    // Shows a loading indicator, then passes the user id, read before switching to IO, to the
    // `logoutAfterModify(userId)` call. The login page is reopened whether that call succeeds or
    // throws, so the user cannot stay signed in with the old number. Only the success path waits
    // the extra second before reopening.
    fun logoutAfterModify() {
        scope.launch {
            Uni.showLoading("正在退出账号")
            try {
                val userId = getUserService().user.userId
                withContext(Dispatchers.IO) {
                    logoutAfterModify(userId)
                }
                delay(1000)
                Uni.hideLoading()
                getAuthService().reopenLoginPage()
            } catch (error: Exception) {
                logger.warn("[UinfoPhone] logoutAfterModify failed", error.message)
                Uni.hideLoading()
                getAuthService().reopenLoginPage()
            }
        }
    }

    fun requestBindCode() {
        // Does nothing while a countdown runs or a submit is in flight. Unlike the contact flow,
        // bind mode refuses to send a code to the number that is already the login phone.
        if (canClickCode || processing || !validatePhone(rejectSameWithCurrent = true)) return
        scope.launch {
            Uni.showLoading("正在获取验证码")
            try {
                // Captures `number` at launch time, so edits typed during the request don't change
                // which number received the code.
                val response = withContext(Dispatchers.IO) { fetchBindCode(number) }
                Uni.hideLoading()
                if (response.responseCode() == 200) {
                    Uni.showSuccessToast("发送成功")
                    startCountdown()
                } else {
                    showAlert(response.responseMessage("发送失败"))
                }
            } catch (error: Exception) {
                logger.warn("[UinfoPhone] requestBindCode failed", error.message)
                Uni.hideLoading()
                showAlert(error.resolveErrorMessage("网络异常，请稍后再试"))
            }
        }
    }

    fun requestContactCode() {
        if (canClickCode || processing || !validatePhone(rejectSameWithCurrent = false)) return
        scope.launch {
            Uni.showLoading("正在获取验证码")
            try {
                val response = withContext(Dispatchers.IO) { contactCodeResponse(number) }
                Uni.hideLoading()
                // A code of 900 is shown in a blocking modal, while any other non-200 code only
                // gets a toast. Either way, the countdown starts only on a 200.
                when (response.responseCode()) {
                    200 -> {
                        Uni.showSuccessToast("发送成功")
                        startCountdown()
                    }
                    900 -> showAlert(response.responseMessage("发送失败"))
                    else -> Uni.showFailToast(response.responseMessage("发送失败"))
                }
            } catch (error: Exception) {
                logger.warn("[UinfoPhone] requestContactCode failed", error.message)
                Uni.hideLoading()
                showAlert(error.resolveErrorMessage("请检查您的手机网络连接是否正常，或关闭手机网络重新打开再试下"))
            }
        }
    }

    fun modifyBindPhone() {
        // Only the phone is checked locally; the verification code is sent as typed.
        if (processing || !validatePhone(rejectSameWithCurrent = true)) return
        // Clearing focus closes the keyboard before the loading overlay appears.
        focusManager.clearFocus()
        scope.launch {
            processing = true
            Uni.showLoading("请稍后")
            try {
                // This report call runs before the modify request, and if it throws, the whole
                // change is abandoned through the catch below.
                withContext(Dispatchers.IO) { reportPhoneModify() }
                val nextPhone = number.trim()
                val response = withContext(Dispatchers.IO) { fetchModifyBindPhone(nextPhone, code) }
                Uni.hideLoading()
                // `hideLoading` already ran, so an early return leaves no spinner behind. The
                // `finally` block still clears `processing`.
                if (response.responseCode() != 200) {
                    showAlert(response.responseMessage("修改失败"))
                    return@launch
                }
                // The new user is built from the trimmed number that was sent, persisted, and only
                // then made the runtime user. As a result, `fireUserInfoUpdated` reads the updated
                // phone.
                val nextUser = getUserService().user.copy(phone = nextPhone)
                withContext(Dispatchers.IO) { saveBindPhoneUser(nextUser) }
                getUserService().setRuntimeUser(nextUser)
                fireUserInfoUpdated("phone")
                // Also clears `canClickCode`, which stops any countdown still running and resets
                // the code button.
                resetForm()
                Uni.showModal(
                    title = "提示",
                    content = "手机号已修改成功，请用新手机号登录",
                    showCancel = false,
                    confirmText = "确定",
                ) { result ->
                    if (result.confirm) logoutAfterModify()
                }
            } catch (error: Exception) {
                logger.warn("[UinfoPhone] modifyBindPhone failed", error.message)
                Uni.hideLoading()
                showAlert(error.resolveErrorMessage("网络异常，请稍后再试"))
            } finally {
                processing = false
            }
        }
    }

    // Same steps as the bind flow, except there is no report call and no check against the current
    // contact phone, and success ends by returning to the previous page rather than logging out.
    fun modifyContactPhone() {
        if (processing || !validatePhone(rejectSameWithCurrent = false)) return
        focusManager.clearFocus()
        scope.launch {
            processing = true
            Uni.showLoading("请稍后")
            try {
                val nextPhone = number.trim()
                val response = withContext(Dispatchers.IO) { fetchModifyContactPhone(nextPhone, code) }
                Uni.hideLoading()
                if (response.responseCode() != 200) {
                    showAlert(response.responseMessage("修改失败"))
                    return@launch
                }
                val nextUser = getUserService().user.copy(contactPhone = nextPhone)
                withContext(Dispatchers.IO) { saveContactPhoneUser(nextUser) }
                getUserService().setRuntimeUser(nextUser)
                fireUserInfoUpdated("contactPhone")
                resetForm()
                Uni.showSuccessToast("修改成功")
                // Waits one second after the toast so it is visible before `onBack` leaves the
                // page.
                delay(1000)
                onBack()
            } catch (error: CancellationException) {
                Uni.hideLoading()
                throw error
            } catch (error: Exception) {
                logger.warn("[UinfoPhone] modifyContactPhone failed", error.message)
                Uni.hideLoading()
                showAlert(error.resolveErrorMessage("网络异常，请稍后再试"))
            } finally {
                processing = false
            }
        }
    }

    // `customKeyboardPan` and `imePadding` are applied around the whole page, so the inputs and
    // the submit button shift when the soft keyboard opens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(pageBg)
            .imePadding(),
    ) {
        NavBar(
            title = if (isContact) "修改同行联系电话" else "修改登录账号（手机号）",
            navBackgroundColor = white,
            titleColor = textPrimary,
            backIconColor = textPrimary,
            onBackClick = onBack,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(white),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .background(pageBg)
                    .padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = topTipText(),
                    color = textSecondary,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // The reminder to log in with the new number appears only in bind mode, matching the
            // forced logout after a bind change succeeds.
            if (!isContact) {
                Text(
                    text = "修改手机号后，请使用新手机号登录",
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .padding(top = 15.dp),
                    color = textTip,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    textAlign = TextAlign.Start,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .padding(top = if (isContact) 30.dp else 24.dp),
            ) {
                PhoneInputLine(
                    value = number,
                    placeholder = "请输入新的手机号",
                    maxLength = 11,
                    inputTextColor = textPrimary,
                    placeholderColor = textPlaceholder,
                    cursorColor = theme,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next,
                    ),
                    trailing = {
                        Text(
                            text = codeText,
                            modifier = Modifier
                                .width(96.dp)
                                .clickable(enabled = !canClickCode && !processing) {
                                    // The label is enabled only when no countdown is running and
                                    // nothing is being submitted. The request functions also
                                    // recheck both flags, in case a tap arrives before
                                    // recomposition.
                                    if (isContact) requestContactCode() else requestBindCode()
                                },
                            color = if (canClickCode) textMuted else theme,
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    onValueChange = { value ->
                        number = value.filter { it.isDigit() }.take(11)
                    },
                )
                DividerLine(dividerColor = divider, bgColor = white)

                PhoneInputLine(
                    value = code,
                    placeholder = "请输入验证码",
                    maxLength = 6,
                    inputTextColor = textPrimary,
                    placeholderColor = textPlaceholder,
                    cursorColor = theme,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    modifier = Modifier.padding(top = 8.dp),
                    onValueChange = { value ->
                        code = value.filter { it.isDigit() }.take(6)
                    },
                )
                DividerLine(dividerColor = divider, bgColor = white)
            }

            SubmitButton(
                text = "确定修改",
                enabled = !processing,
                primaryColor = theme,
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .padding(top = if (isContact) 118.dp else 110.dp),
                onClick = {
                    if (isContact) modifyContactPhone() else modifyBindPhone()
                },
            )
        }
    }
}

/**
 * Draws a 50dp single-line text field with a placeholder and an optional trailing slot. Raw input
 * is cut to `maxLength` before it reaches the caller's `onValueChange`, which may filter it
 * further.
 */
@Composable
private fun PhoneInputLine(
    value: String,
    placeholder: String,
    maxLength: Int,
    inputTextColor: Color,
    placeholderColor: Color,
    cursorColor: Color,
    keyboardOptions: KeyboardOptions,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null,
    onValueChange: (String) -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicTextField(
            value = value,
            onValueChange = { newValue -> onValueChange(newValue.take(maxLength)) },
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(
                color = inputTextColor,
                fontSize = getDisplayService().getFontSize(16f).sp,
            ),
            keyboardOptions = keyboardOptions,
            singleLine = true,
            cursorBrush = SolidColor(cursorColor),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn in the same Box as the inner field and only while
                    // the value is empty, so it disappears on the first character typed.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = placeholderColor,
                            fontSize = getDisplayService().getFontSize(16f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    innerTextField()
                }
            },
        )
        trailing?.invoke()
    }
}

/**
 * Draws a rounded 46dp button with no ripple. When disabled, it switches to a paler fill and
 * ignores taps.
 */
@Composable
private fun SubmitButton(
    text: String,
    enabled: Boolean,
    primaryColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .height(46.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (enabled) primaryColor else Color(0xFFE0A0A0))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Reads the fields from `getUserService().user` at call time, so callers must set the runtime user
 * first. The `token` is the current time in milliseconds, which makes each event payload differ
 * from the last one.
 */
private fun fireUserInfoUpdated(source: String) {
    EventUtil.fireSticky(
        "user.info.updated",
        mapOf(
            "source" to source,
            "phone" to getUserService().user.phone,
            "contactPhone" to getUserService().user.contactPhone,
            "nickname" to getUserService().user.nickname,
            "portraitUrl" to getUserService().user.portraitUrl,
            "token" to System.currentTimeMillis(),
        ),
    )
}

/**
 * A message that is blank after trimming is replaced by a generic failure text.
 */
private fun showAlert(message: String) {
    Uni.showModal(
        title = "提示",
        content = message.trim().ifBlank { "操作失败" },
        showCancel = false,
        confirmText = "确定",
    )
}

private fun showSamePhoneAlert() {
    Uni.showModal(
        title = "提示",
        content = "不可绑定当前手机号",
        showCancel = false,
        confirmText = "确定",
    )
}

/**
 * Uses the exception's own message unless it is empty or starts with "HTTP Error:". For example,
 * "HTTP Error: 500" yields the fallback, while "token expired" is shown as it is.
 */
private fun Throwable.resolveErrorMessage(fallback: String): String {
    val serverMessage = message.orEmpty().trim()
    return if (serverMessage.isNotEmpty() && !serverMessage.startsWith("HTTP Error:")) {
        serverMessage
    } else {
        fallback
    }
}
