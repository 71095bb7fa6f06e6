/*
 * Runs a Compose screen where the current shop's externally shown phone number is changed in two
 * steps: request a verification code for the new number, then submit the number with the code. The
 * page composable holds all state in remembered variables and passes getter and setter lambdas to
 * the private helpers, so the countdown and the shop loader change that same state. On a
 * successful save the page updates its own state, patches the shop service's local cache, waits a
 * second and calls onBack. The bottom helpers read loosely typed response maps, accepting
 * alternative keys and string, number or boolean values.
 */
package cn.valrorio.shop.pages.shop.manage.uinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getShopService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Length of the resend countdown: the ticker subtracts one per second, so the code button stays
 * disabled for about 60 seconds after a successful send.
 */
private const val CODE_SECONDS = 60
private val PhonePageRed = Color(0xFFC40000)
private val PhonePageWhite = Color(0xFFFFFFFF)

@Composable
fun ShopManageUinfoPhonePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("ShopManageUinfoPhonePage") }
    val scrollState = rememberScrollState()
    // Stays null until loadShop finishes; the save handler rejects a null shop, so a tap before
    // loading only shows a toast.
    var shop by remember { mutableStateOf<Shop?>(null) }
    var currentPhone by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // A value above zero means a countdown is running; it switches the code button's label and
    // enabled state.
    var remaining by remember { mutableIntStateOf(0) }
    var isSendingCode by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    // Keeps the ticker coroutine so it can be cancelled on restart, after a successful save and
    // when the page is disposed.
    var timerJob by remember { mutableStateOf<Job?>(null) }

    // Keyed on Unit, so the shop is read once when the page first enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loadShop(
            setShop = { shop = it },
            setCurrentPhone = { currentPhone = it }
        )
    }
    // Stops a running countdown coroutine when the page leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            timerJob?.cancel()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        NavBar(
            title = "对外显示的手机号",
            onBackClick = onBack
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_FFFFFF))
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0))
                    .padding(top = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "当前对外展示的手机号是: $currentPhone",
                    modifier = Modifier.padding(start = 15.dp, end = 15.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
            Text(
                text = "修改手机号之后客户将看到新的手机号",
                modifier = Modifier
                    .fillMaxWidth(0.96f)
                    .padding(top = 10.dp),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.Start
            )
            // The field's own handler already cuts input to 11 characters; this lambda then drops
            // non-digits and caps again, e.g. "138 0013 8000" becomes "13800138000".
            PhoneInputRow(
                value = number,
                placeholder = "对外展示的新手机号",
                maxLength = 11,
                imeAction = ImeAction.Next,
                modifier = Modifier.padding(top = 25.dp),
                onValueChange = { number = it.filter { ch -> ch.isDigit() }.take(11) },
                trailing = {
                    Text(
                        text = if (remaining > 0) "已发送(${remaining}s)" else "获取验证码",
                        modifier = Modifier
                            .padding(start = 12.dp)
                            .clickable(enabled = !isSendingCode && remaining <= 0) {
                                // Repeats the enabled condition inside the handler, reading the
                                // state at tap time.
                                if (isSendingCode || remaining > 0) return@clickable
                                val phone = number.trim()
                                // The checks run in order: empty, then equal to the number already
                                // shown, then format, so an unchanged number gets its own message
                                // before any format check.
                                when {
                                    phone.isEmpty() -> Uni.showToast("手机号不能为空")
                                    phone == currentPhone -> Uni.showToast("请输入新手机号")
                                    !isPhoneValid(phone) -> Uni.showFailToast("手机号格式错误")
                                    else -> {
                                        // Set before launching so the button disables at once; the
                                        // finally block clears it whatever the outcome.
                                        isSendingCode = true
                                        Uni.showLoading("正在获取验证码")
                                        scope.launch {
                                            try {
                                                val result = getHttpManager().post<Map<String, Any?>>("code/get", mapOf("phone" to phone))
                                                // Only a status of exactly 200, read from "code" or
                                                // else "status", counts as sent; any other value
                                                // shows the server's message or the default text.
                                                if (responseCode(result) == 200) {
                                                    Uni.showSuccessToast("发送成功")
                                                    // The countdown starts only after a confirmed send,
                                                    // so a failed request leaves the button usable at
                                                    // once.
                                                    startCodeTimer(
                                                        scope = scope,
                                                        currentJob = timerJob,
                                                        getRemaining = { remaining },
                                                        setRemaining = { remaining = it },
                                                        setJob = { timerJob = it }
                                                    )
                                                } else {
                                                    Uni.showFailToast(responseMsg(result, "发送失败"))
                                                }
                                            } catch (e: CancellationException) {
                                                // Cancellation is rethrown so that leaving the page
                                                // while the request runs is not reported as a
                                                // network error.
                                                throw e
                                            } catch (e: Exception) {
                                                logger.error("[MinishopPhone] get code error", e.message ?: "")
                                                Uni.showFailToast("网络异常，请稍后再试")
                                            } finally {
                                                Uni.hideLoading()
                                                isSendingCode = false
                                            }
                                        }
                                    }
                                }
                            },
                        color = PhonePageRed,
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        textAlign = TextAlign.End
                    )
                }
            )
            // Same digit filtering as the phone field, capped at 6 characters.
            PhoneInputRow(
                value = code,
                placeholder = "请输入验证码",
                maxLength = 6,
                imeAction = ImeAction.Done,
                modifier = Modifier.padding(top = 15.dp),
                onValueChange = { code = it.filter { ch -> ch.isDigit() }.take(6) }
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.86f)
                    .padding(top = 30.dp)
                    .height(44.dp)
                    .clip(RoundedCornerShape(25.dp))
                    .background(PhonePageRed)
                    .clickable(enabled = !isSaving) {
                        // Re-checks isSaving at tap time so a second tap cannot start a second
                        // save.
                        if (isSaving) return@clickable
                        val currentShop = shop
                        val cleanPhone = number.trim()
                        val cleanCode = code.trim()
                        // A non-positive user id fails the data check below and blocks the
                        // request.
                        val userId = getUserService().getRuntimeUserId()
                        // The code field is not checked here; whatever was typed, even an empty
                        // string, is posted with the phone.
                        when {
                            cleanPhone.isEmpty() -> Uni.showToast("手机号不能为空")
                            !isPhoneValid(cleanPhone) -> Uni.showFailToast("手机号格式错误")
                            currentShop == null || currentShop.storeId <= 0 || userId <= 0L -> Uni.showFailToast("数据异常，请稍后再试")
                            else -> {
                                isSaving = true
                                Uni.showLoading("正在保存")
                                scope.launch {
                                    try {
                                        val result = getHttpManager().post<Map<String, Any?>>(
                                            "stores/modify/uinfo/phone?",
                                            mapOf(
                                                "userId" to userId,
                                                "storeId" to currentShop.storeId,
                                                "phone" to cleanPhone,
                                                "code" to cleanCode
                                            )
                                        )
                                        if (responseCode(result) != 200) {
                                            Uni.showFailToast(responseMsg(result, "修改失败"))
                                            return@launch
                                        }
                                        // Takes the phone from the response's "data" if present,
                                        // otherwise keeps the number the user typed.
                                        val nextPhone = phoneFromPayload(result["data"], cleanPhone)
                                        // Keeps the shop's existing uinfo.userId when it is
                                        // positive, otherwise uses the runtime id converted to
                                        // Int; e.g. existing 0 and runtime 1234L give 1234.
                                        val nextUinfo = currentShop.uinfo
                                            .copy(userId = currentShop.uinfo.userId.takeIf { it > 0 } ?: userId.toInt())
                                            .copy(phone = nextPhone)
                                        // Cancelling the ticker and zeroing remaining re-enables
                                        // the code button; the job reference is cleared here
                                        // because a cancelled ticker never reaches its own
                                        // setJob(null).
                                        timerJob?.cancel()
                                        timerJob = null
                                        remaining = 0
                                        currentPhone = nextPhone
                                        shop = currentShop.copy(uinfo = nextUinfo)
                                        number = ""
                                        code = ""
                                        // Writes the new uinfo into the shop service's local cache
                                        // for this store id.
                                        getShopService().updateShopLocalCache(
                                            storeId = currentShop.storeId.toLong(),
                                            patch = ShopLocalPatch(uinfo = nextUinfo)
                                        )
                                        Uni.showSuccessToast("修改成功")
                                        // The one-second pause keeps the page open while the
                                        // success toast shows; hideLoading in the finally block
                                        // runs only after onBack has returned.
                                        delay(1000)
                                        onBack()
                                    } catch (e: CancellationException) {
                                        // Rethrown so cancellation of the scope, including during
                                        // the delay above, ends the coroutine instead of showing
                                        // an error toast.
                                        throw e
                                    } catch (e: Exception) {
                                        logger.error("[MinishopPhone] modify phone error", e.message ?: "")
                                        Uni.showFailToast("网络异常，请稍后再试")
                                    } finally {
                                        Uni.hideLoading()
                                        isSaving = false
                                    }
                                }
                            }
                        }
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "确定修改",
                    modifier = Modifier.fillMaxWidth(),
                    color = PhonePageWhite,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

// Restarts the countdown and ticks it down once per second until it reaches zero.
private fun startCodeTimer(
    scope: CoroutineScope,
    currentJob: Job?,
    getRemaining: () -> Int,
    setRemaining: (Int) -> Unit,
    setJob: (Job?) -> Unit
) {
    // Cancels any earlier ticker first so two loops never decrement the same counter.
    currentJob?.cancel()
    setJob(null)
    setRemaining(0)
    setRemaining(CODE_SECONDS)
    // The loop reads remaining through getRemaining on every pass, so a reset to 0 from outside,
    // as the save path does, ends it after the current delay; from 60 it takes sixty one-second
    // ticks to reach 0.
    setJob(scope.launch {
        while (getRemaining() > 0) {
            delay(1000)
            setRemaining(getRemaining() - 1)
        }
        // Clears the stored job only when the countdown runs to zero; a cancelled job never
        // reaches this line.
        setJob(null)
    })
}

/**
 * A null current shop leaves shop null and shows an empty current number.
 */
private suspend fun loadShop(setShop: (Shop?) -> Unit, setCurrentPhone: (String) -> Unit) {
    val current = getShopService().getCurrentShop()
    setShop(current)
    setCurrentPhone(current?.uinfo?.phone ?: "")
}

private fun isPhoneValid(phone: String): Boolean {
    // Requires 11 characters: "1", one character from the bracketed set, then nine digits; e.g.
    // "13800138000" passes and "12800138000" fails.
    return phone.matches(Regex("^[1][3,4,5,6,7,8,9][0-9]{9}$"))
}

@Composable
private fun PhoneInputRow(
    value: String,
    placeholder: String,
    maxLength: Int,
    imeAction: ImeAction,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null,
    onValueChange: (String) -> Unit
) {
    // The passed modifier comes first, so the caller's top padding applies before the 80% width,
    // with a thin divider drawn under the row.
    Column(modifier = modifier.fillMaxWidth(0.8f)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicTextField(
                value = value,
                onValueChange = { onValueChange(it.take(maxLength)) },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = imeAction
                ),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_454545),
                    fontSize = getDisplayService().getFontSize(17f).sp
                ),
                singleLine = true,
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the value is empty; the Box draws it
                        // under the inner text field at the same start alignment.
                        if (value.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = getDisplayService().getFontSize(17f).sp,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                        innerTextField()
                    }
                }
            )
            // Optional slot to the right of the field; the phone row uses it for the code button.
            trailing?.invoke()
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
    }
}

// The response data may be a map, a JSON object or a JSON string.
private fun phoneFromPayload(payload: Any?, fallback: String): String {
    // In the Map and JSONObject branches a blank or missing "phone" falls back to the typed
    // number; a String that is not valid JSON also returns the fallback, because runCatching
    // catches the parse error.
    return when (payload) {
        is Map<*, *> -> asString(payload["phone"], fallback).ifBlank { fallback }
        is JSONObject -> asString(payload.opt("phone"), fallback).ifBlank { fallback }
        is String -> runCatching { asString(JSONObject(payload).opt("phone"), fallback) }.getOrDefault(fallback)
        else -> fallback
    }
}

private fun responseCode(response: Map<String, Any?>): Int {
    // Reads "code" first and uses "status" only when "code" is missing or unparsable; e.g.
    // {"status": "200"} gives 200 and a map with neither key gives 0.
    return asInt(response["code"], asInt(response["status"]))
}

private fun responseMsg(response: Map<String, Any?>, fallback: String): String {
    // Prefers "msg", then "message", then the fallback; a blank result is also replaced by the
    // fallback.
    return asString(response["msg"], asString(response["message"], fallback)).ifBlank { fallback }
}

/**
 * Numbers are truncated, strings are parsed as an integer and then as a decimal ("200.0" gives
 * 200), and booleans become 1 or 0; anything else returns the fallback.
 */
private fun asInt(value: Any?, fallback: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: fallback
        is Boolean -> if (value) 1 else 0
        else -> fallback
    }
}

private fun asString(value: Any?, fallback: String = ""): String {
    // JSONObject.NULL is handled like a Kotlin null; maps, lists and other types also return the
    // fallback instead of their toString.
    if (value == null || value == JSONObject.NULL) return fallback
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> fallback
    }
}
