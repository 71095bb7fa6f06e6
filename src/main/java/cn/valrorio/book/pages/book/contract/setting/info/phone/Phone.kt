/*
 * Drives a screen for changing the contact phone: the user types a new number, requests a
 * verification code, types the code and saves. Route params, which may be nested under `data` or
 * `params` or arrive as JSON strings, supply the title and current phone. All form state lives in
 * holders remembered against `params`, so a new params map starts a fresh form. `getCode` and
 * `save` validate on the main thread, then run their request on `Dispatchers.IO` and read the
 * response map through `responseCode` and `responseMessage`. The resend countdown is a
 * `LaunchedEffect` keyed on `countdownRunId`, which `startTimer` and `resetForm` bump to restart
 * or stop it.
 */
package cn.valrorio.book.pages.book.contract.setting.info.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The loop counts down from this value, so the button shows 60s, 59s, … 1s, one second each, then
 * returns to the default text after about 60 seconds.
 */
private const val COUNTDOWN_SECONDS = 60
private const val CODE_API = "code/get"
private const val MODIFY_PHONE_API = "contract/modify/phone?"

/**
 * Anchored pattern: a leading 1, one character from the class, then exactly nine digits, eleven
 * characters in all. The input row has already removed every non-digit before this check runs.
 */
private val phoneRegex = Regex("^[1][3,4,5,6,7,8,9][0-9]{9}$")
// 联系电话设置页。
@Composable
fun BookContractSettingInfoPhonePhonePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // Both entry points render the same page with unchanged arguments.
    CashbookContractSettingInfoPhonePhonePage(params = params, onBack = onBack)
}

// 页面结构：
// 0. 接收 `title / phone` 参数，维护当前手机号、待输入手机号、验证码与倒计时状态；
// 1. NavBar：展示标题与返回按钮，有未保存修改时拦截返回；
// 2. 当前联系电话信息带：展示 `当前联系电话：*` 文本；
// 3. 手机号输入框：右侧为「获取验证码」按钮；
// 4. 验证码输入框；
// 5. 保存按钮：点击后校验并提交；
// 6. 加载态：获取验证码与保存过程中显示加载提示。
@Composable
fun CashbookContractSettingInfoPhonePhonePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // Coroutines launched by `getCode` and `save` belong to this composition and are cancelled
    // when the page leaves it, including the delayed back navigation.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The delayed back call after a save runs a second later, and by then the caller may have
    // passed a different lambda; reading through this state calls the newest `onBack`.
    val latestOnBack by rememberUpdatedState(onBack)
    // Keyed on `params`, so every remembered holder below is recreated, and typed input is
    // discarded, when the caller passes a different params map.
    val routeParams = remember(params) { params.unwrapContractPhoneRouteParams() }
    val pageTitle = remember(params) {
        mutableStateOf(routeParams["title"].asContractPhoneText().trim().ifBlank { "个人联系电话" })
    }
    val currentPhone = remember(params) {
        mutableStateOf(routeParams["phone"].asContractPhoneText().trim())
    }
    val phone = remember(params) { mutableStateOf("") }
    val code = remember(params) { mutableStateOf("") }
    val codeText = remember(params) { mutableStateOf("获取验证码") }
    val codeDisabled = remember(params) { mutableStateOf(false) }
    // Only its changes matter: each increment relaunches the countdown effect and cancels any loop
    // still running.
    val countdownRunId = remember(params) { mutableIntStateOf(0) }
    val pageBackground = colorResource(R.color.color_FFFFFF)
    val rowBackground = colorResource(R.color.color_F0F0F0)
    val labelColor = colorResource(R.color.color_606060)
    val primaryColor = Color(0xFFC40000)

    // Runs on first composition and again whenever `params` changes. It writes the same trimmed
    // title, with the same fallback, and the same phone into the existing holders.
    LaunchedEffect(params) {
        val nextRouteParams = params.unwrapContractPhoneRouteParams()
        pageTitle.value = nextRouteParams["title"].asContractPhoneText().trim().ifBlank { "个人联系电话" }
        currentPhone.value = nextRouteParams["phone"].asContractPhoneText().trim()
    }

    // When the key changes, Compose cancels the previous run before starting this one. If
    // `codeDisabled` is false at launch, as after `resetForm`, the effect returns at once and the
    // button keeps its static text.
    LaunchedEffect(countdownRunId.intValue) {
        if (!codeDisabled.value) return@LaunchedEffect
        // 验证码发送成功后倒计时 60 秒，每秒刷新按钮文案，结束后恢复为「获取验证码」并重新允许发码；
        // `countdownRunId` 变化时重新触发本副作用。
        repeat(COUNTDOWN_SECONDS) { index ->
            val second = COUNTDOWN_SECONDS - index
            codeText.value = "已发送($second"  + "s)"
            delay(1000)
        }
        codeText.value = "获取验证码"
        codeDisabled.value = false
    }

    // Both writes land before the next composition, so the relaunched effect reads `codeDisabled`
    // as true and starts counting.
    fun startTimer() {
        // 禁用发码按钮并触发倒计时。
        codeDisabled.value = true
        countdownRunId.intValue += 1
    }

    // The countdown is only started after a successful response. Validation failures and the
    // same-number case return before any request is sent.
    fun getCode() {
        // 先清空焦点与键盘；倒计时中不重复发码；
        // 校验手机号格式以及是否与当前手机号相同，通过后显示 loading 并请求验证码。
        focusManager.clearFocus()
        Uni.hideKeyboard()
        if (codeDisabled.value) return
        val normalizedPhone = phone.value.trim()
        if (!isPhoneValid(normalizedPhone)) {
            Uni.showFailToast("手机号格式错误")
            return
        }
        // 新手机号与当前手机号相同时只提示，不再发送验证码。
        if (currentPhone.value.isNotBlank() && currentPhone.value == normalizedPhone) {
            Uni.showToast("已经是当前手机号")
            return
        }

        scope.launch {
            Uni.showLoading("正在获取验证码")
            // 接口响应按 Map 结构解析。
            val result = runCatching { withContext(Dispatchers.IO) { requestPhoneCode(normalizedPhone) } }.getOrNull()
            Uni.hideLoading()
            if (result == null) {
                Uni.showFailToast("网络异常，请稍后再试")
                return@launch
            }

            // Only a parsed code of exactly 200 counts as sent. A response with neither `code` nor
            // `status` parses as 0 and takes the failure branch.
            if (result.responseCode() == 200) {
                Uni.showSuccessToast("发送成功")
                startTimer()
            } else {
                Uni.showFailToast(result.responseMessage("发送失败"))
            }
        }
    }

    // Clearing `codeDisabled` before bumping the run id makes the relaunched effect exit
    // immediately. The running countdown is cancelled and does not overwrite the restored text.
    fun resetForm() {
        // 保存成功后清空输入并恢复发码按钮。
        phone.value = ""
        code.value = ""
        codeText.value = "获取验证码"
        codeDisabled.value = false
        // 让仍在运行的倒计时停止，恢复为静态默认文案。
        countdownRunId.intValue += 1
    }

    fun save() {
        // 先清空焦点与键盘，再校验手机号与验证码，通过后提交。
        focusManager.clearFocus()
        Uni.hideKeyboard()

        // The code is only checked for being non-blank here; the input row already limits it to 6
        // digits.
        val normalizedPhone = phone.value.trim()
        val normalizedCode = code.value.trim()
        if (!isPhoneValid(normalizedPhone)) {
            Uni.showFailToast("手机号格式错误")
            return
        }
        if (normalizedCode.isBlank()) {
            Uni.showToast("请输入验证码")
            return
        }

        // Checked before launching, so no loading indicator appears for a missing or non-positive
        // user id.
        val userId = getUserService().getUser().userId
        if (userId <= 0L) {
            Uni.showFailToast("用户信息异常")
            return
        }

        scope.launch {
            Uni.showLoading("请稍后")
            val result = runCatching {
                withContext(Dispatchers.IO) { requestModifyPhone(userId, normalizedPhone, normalizedCode) }
            }.getOrNull()
            Uni.hideLoading()
            if (result == null) {
                Uni.showFailToast("网络异常，请稍后再试")
                return@launch
            }

            // Any code other than 200, including 0 from a missing field, shows the server message,
            // or the default text if that message is blank.
            if (result.responseCode() != 200) {
                Uni.showFailToast(result.responseMessage("保存失败"))
                return@launch
            }

            // 保存成功后立即把本地当前手机号更新为最新值，并刷新缓存。
            currentPhone.value = normalizedPhone
            resetForm()
            Uni.showSuccessToast("保存成功")
            // Refresh failures are swallowed. The success toast and the local phone update have
            // already happened, and navigation still follows.
            runCatching {
                withContext(Dispatchers.IO) {
                    getUserService().refreshUserInfo()
                    getBookService().refreshBooks()
                }
            }
            // 延迟 1 秒后返回。
            delay(1000)
            latestOnBack()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(pageBackground)
    ) {
        // The snapshot of both inputs and the `params` reset key go to
        // `rememberHasUnsavedChanges`. `save` is the handler the bar can call, with its own
        // validation and toasts.
        NavBar(
            title = pageTitle.value,
            confirmUnsavedChanges = rememberHasUnsavedChanges(
                snapshot = listOf(phone.value, code.value),
                resetKey = params
            ),
            onBackClick = latestOnBack,
            onSaveUnsavedChanges = ::save
        )
        // `weight(1f)` gives this column all height left below the bar. Its centred alignment also
        // centres the narrower input rows and the save button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 0. 当前联系电话信息带：展示“当前联系电话：*”。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(rowBackground)
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    modifier = Modifier.padding(start = 15.dp),
                    text = "当前联系电话：${currentPhone.value}",
                    color = labelColor,
                    fontSize = getDisplayService().getFontSize(15f).sp
                )
            }

            // 1. 手机号输入行：输入新的手机号，右侧为获取验证码按钮。
            ContractPhoneInputRow(
                modifier = Modifier.padding(top = 20.dp),
                value = phone.value,
                placeholder = "请输入新的手机号",
                maxLength = 11,
                imeAction = ImeAction.Next,
                textColor = R.color.color_454545,
                placeholderColor = R.color.color_8B8B8B,
                dividerColor = R.color.color_DCDCDC,
                onValueChange = { phone.value = it },
                trailing = {
                    Text(
                        modifier = Modifier.clickable { getCode() },
                        text = codeText.value,
                        color = primaryColor,
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
            )

            // 2. 验证码输入行：保存时校验不能为空。
            ContractPhoneInputRow(
                modifier = Modifier.padding(top = 12.dp),
                value = code.value,
                placeholder = "请输入验证码",
                maxLength = 6,
                imeAction = ImeAction.Done,
                textColor = R.color.color_454545,
                placeholderColor = R.color.color_8B8B8B,
                dividerColor = R.color.color_DCDCDC,
                onValueChange = { code.value = it }
            )

            // 3. 保存按钮：点击后执行保存。
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .padding(top = 90.dp)
                    .height(44.dp)
                    .background(primaryColor, RoundedCornerShape(24.dp))
                    .clickable { save() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = "保存",
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Takes colours as resource ids and resolves them with `colorResource` here. The divider is
 * emitted after the Row, so it becomes a sibling in the caller's Column and sits under the row,
 * sharing the 0.86 width.
 */
@Composable
private fun ContractPhoneInputRow(
    value: String,
    placeholder: String,
    maxLength: Int,
    imeAction: ImeAction,
    textColor: Int,
    placeholderColor: Int,
    dividerColor: Int,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null,
    onValueChange: (String) -> Unit,
) {
    val resolvedTextColor = colorResource(textColor)
    val resolvedPlaceholderColor = colorResource(placeholderColor)
    val resolvedDividerColor = colorResource(dividerColor)
    Row(
        modifier = modifier
            .fillMaxWidth(0.86f)
            .padding(horizontal = 0.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 只接受数字输入，并截断到最大长度。
        BasicTextField(
            value = value,
            onValueChange = { nextValue ->
                onValueChange(nextValue.filter { it.isDigit() }.take(maxLength))
            },
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(
                color = resolvedTextColor,
                fontSize = getDisplayService().getFontSize(16f).sp
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = imeAction
            ),
            singleLine = true,
            cursorBrush = SolidColor(resolvedTextColor),
            decorationBox = { content ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder is drawn in the same Box beneath `content()`. The field
                    // stays rendered while empty, so the cursor remains visible over the hint.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = resolvedPlaceholderColor,
                            fontSize = getDisplayService().getFontSize(16f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    content()
                }
            }
        )
        // 右侧尾部内容（如获取验证码按钮），与输入框同处一行。
        trailing?.invoke()
    }
    HorizontalDivider(
        modifier = Modifier.fillMaxWidth(0.86f),
        color = resolvedDividerColor,
        thickness = 0.5.dp
    )
}

/**
 * A non-empty `data` map wins over `params`, and an empty or unparseable one falls through. For
 * example, {"data":"{}","title":"X"} parses `data` as empty, finds no `params`, and returns the
 * flat map with title X.
 */
private fun Map<String, Any?>.unwrapContractPhoneRouteParams(): Map<String, Any?> {
    // 依次兼容 `data`、`params` 嵌套参数与原始扁平结构。
    return this["data"].asContractPhoneMap()?.takeIf { it.isNotEmpty() }
        ?: this["params"].asContractPhoneMap()?.takeIf { it.isNotEmpty() }
        ?: this
}

/**
 * The length check and the anchored regex both require eleven characters.
 */
private fun isPhoneValid(phone: String): Boolean {
    // 11 位且符合手机号正则。
    return phone.length == 11 && phoneRegex.matches(phone)
}

/**
 * The `code` key wins whenever it is present and not a Kotlin null. A JSON null or a non-numeric
 * `code` parses as 0 and `status` is not consulted.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"]?.asContractPhoneInt() ?: this["status"].asContractPhoneInt()
}

/**
 * Tries `msg`, then `message`, then the default. A blank or non-scalar value counts as missing at
 * each step.
 */
private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    return this["msg"].asContractPhoneText().ifBlank { this["message"].asContractPhoneText() }.ifBlank { defaultValue }
}

// 通用解析：把 Map、JSONObject 或 JSON 字符串统一转换为 `Map<String, Any?>`。
private fun Any?.asContractPhoneMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toContractPhoneMap()
        is String -> runCatching { JSONObject(trim()).toContractPhoneMap() }.getOrNull()
        else -> null
    }
}

/**
 * Copies only the top level in the object's key order. Nested values remain `JSONObject` or
 * `JSONArray`, and JSON nulls stay as `JSONObject.NULL`, which the helpers here treat as absent.
 */
private fun JSONObject.toContractPhoneMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key)
    }
    return result
}

/**
 * Numbers use their own `toString`. So a Long 13800138000 gives "13800138000", but the same value
 * as a Double gives "1.3800138E10". Maps, lists and other types give the default.
 */
private fun Any?.asContractPhoneText(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Strings are parsed as doubles and then truncated, so "200.0" gives 200 and "abc" gives the
 * default. Booleans map to 1 or 0, and JSON nulls fall to the default.
 */
private fun Any?.asContractPhoneLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Narrows the Long with `toInt`, which keeps only the low 32 bits for values outside the Int
 * range.
 */
private fun Any?.asContractPhoneInt(defaultValue: Int = 0): Int {
    return asContractPhoneLong(defaultValue.toLong()).toInt()
}
