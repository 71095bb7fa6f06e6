/*
 * This Compose page lets a shop change the market-supervision complaint phone that customers see,
 * confirmed by an SMS code. On first composition loadShop fills the shop and the displayed current
 * phone. "获取验证码" runs onGetCodeClick, which validates the typed number, posts code/get and on
 * success starts a countdown with startCodeTimer. "确定修改" runs modifyUinfo, which posts the change,
 * stops the countdown, refreshes local state and the shop cache, then calls onBack after one
 * second. All state lives in remembered holders in the page and is passed into the top-level
 * functions, which mutate it from coroutines launched in the page's scope.
 */
package cn.valrorio.shop.pages.shop.manage.uinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

import cn.valrorio.shop.R
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopLocalPatch
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import org.json.JSONObject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val MarketPhoneWhite = Color(0xFFFFFFFF)
private val MarketPhoneRed = Color(0xFFC40000)

/**
 * 短信验证码等待秒数。
 */
private const val CODE_SECONDS = 60

/**
 * 页面：市场监督举报电话修改页面。
 */
@Composable
fun ShopManageUinfoMarketPhonePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("ShopManageMarketPhonePage") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // Stays null until loadShop finishes, and modifyUinfo refuses to submit while it is null.
    val shop = remember { mutableStateOf<Shop?>(null) }
    val currentPhone = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // A value above zero means a countdown is running; it drives the button label and disables the
    // "get code" click.
    val remainingSeconds = remember { mutableIntStateOf(0) }
    val isSendingCode = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    // Holds the single countdown coroutine so that a restart, a successful save or leaving the
    // page can cancel it.
    val timerJob = remember { mutableStateOf<Job?>(null) }

    // Keyed on Unit, so the shop is loaded once each time the page enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        loadShop(shop, currentPhone)
    }

    // Cancels any running countdown when the page leaves composition, so the loop stops writing
    // remainingSeconds.
    DisposableEffect(Unit) {
        onDispose {
            timerJob.value?.cancel()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        NavBar(title = "市场监督举报电话", onBackClick = onBack)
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
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "当前市场监督举报电话是: ${currentPhone.value}",
                    modifier = Modifier.padding(horizontal = 15.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = displayService.getFontSize(17f).sp,
                    overflow = TextOverflow.Ellipsis,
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
                text = "修改手机号之后客户将看到新的市场监督举报电话",
                modifier = Modifier
                    .fillMaxWidth(0.96f)
                    .padding(top = 10.dp),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.Start
            )
            // Input is reduced to digits and cut to 11 characters here, after MarketPhoneInputRow
            // has already cut it to maxLength; pasting "138-0013-8000" stores "13800138000".
            MarketPhoneInputRow(
                value = number.value,
                placeholder = "市场监督举报电话",
                maxLength = 11,
                imeAction = ImeAction.Next,
                modifier = Modifier.padding(top = 25.dp),
                onValueChange = { number.value = it.filter { c -> c.isDigit() }.take(11) },
                trailing = {
                    Text(
                        text = when {
                            // With 42 seconds left the label reads "已发送(42s)"; the click stays
                            // disabled while a send is in flight or the count is above zero, and
                            // the label reverts once the count reaches zero.
                            remainingSeconds.value > 0 -> "已发送(${remainingSeconds.value}s)"
                            else -> "获取验证码"
                        },
                        modifier = Modifier
                            .padding(start = 12.dp)
                            .clickable(
                                enabled = !isSendingCode.value && remainingSeconds.value <= 0,
                                onClick = {
                                    onGetCodeClick(
                                        scope = scope,
                                        isSendingCode = isSendingCode,
                                        remainingSeconds = remainingSeconds,
                                        number = number,
                                        currentPhone = currentPhone,
                                        logger = logger,
                                        timerJob = timerJob
                                    )
                                }
                            ),
                        color = MarketPhoneRed,
                        fontSize = displayService.getFontSize(14f).sp,
                        textAlign = TextAlign.End
                    )
                }
            )
            // The code field keeps at most 6 digits and has no trailing action, so its
            // ImeAction.Done ends entry.
            MarketPhoneInputRow(
                value = code.value,
                placeholder = "请输入验证码",
                maxLength = 6,
                imeAction = ImeAction.Done,
                modifier = Modifier.padding(top = 15.dp),
                onValueChange = { code.value = it.filter { c -> c.isDigit() }.take(6) },
                trailing = null
            )
            // The button is disabled while isSaving is true, and modifyUinfo checks the same flag,
            // so a quick double tap cannot start two saves.
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.86f)
                    .padding(top = 25.dp)
                    .height(44.dp)
                    .clip(RoundedCornerShape(25.dp))
                    .background(MarketPhoneRed)
                    .clickable(enabled = !isSaving.value, onClick = {
                        modifyUinfo(
                            scope = scope,
                            isSaving = isSaving,
                            shop = shop,
                            number = number,
                            code = code,
                            onBack = onBack,
                            logger = logger,
                            timerJob = timerJob,
                            remainingSeconds = remainingSeconds,
                            currentPhone = currentPhone
                        )
                    }),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = "确定修改",
                    color = MarketPhoneWhite,
                    fontSize = displayService.getFontSize(17f).sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * 共享组件：市场监督举报电话输入框（含可选右侧按钮）。
 *
 * @param value 当前输入值。
 * @param placeholder 输入提示文案。
 * @param maxLength 最大输入长度。
 * @param imeAction 键盘动作类型。
 * @param modifier 组件修饰符。
 * @param trailing 右侧操作区内容。
 * @param onValueChange 输入变更回调。
 */
@Composable
private fun MarketPhoneInputRow(
    value: String,
    placeholder: String,
    maxLength: Int,
    imeAction: ImeAction,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null,
    onValueChange: (String) -> Unit
) {
    // The caller's modifier is applied first, then the column is narrowed to 80% width so the
    // underline below matches the field width.
    Column(modifier = modifier.fillMaxWidth(0.8f)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onValueChange truncates to maxLength before passing the text up, so callers never
            // see more than maxLength characters.
            BasicTextField(
                value = value,
                onValueChange = { onValueChange(it.take(maxLength)) },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_454545),
                    fontSize = displayService.getFontSize(17f).sp
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = imeAction
                ),
                singleLine = true,
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn only while the value is empty, under the real
                        // text field in the same Box, so it is replaced as soon as a character is
                        // typed.
                        if (value.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(17f).sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        innerTextField()
                    }
                }
            )
            // When trailing is null nothing is added and the text field takes the whole row
            // through its weight.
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

/**
 * 验证手机号格式是否合法。
 *
 * @param input 输入的手机号文本。
 */
private fun isPhoneValid(input: String): Boolean {
    // The whole string must be "1", one character from the class, then nine digits, 11 characters
    // in total; "13800138000" matches, while "12800138000" fails on its second digit.
    return Regex("^[1][3,4,5,6,7,8,9][0-9]{9}\$").matches(input)
}

/**
 * 加载当前店铺市场监督举报电话信息。
 *
 * @param shop 当前店铺状态容器。
 * @param currentPhone 当前手机号状态容器。
 */
private suspend fun loadShop(
    shop: MutableState<Shop?>,
    currentPhone: MutableState<String>
) {
    // If there is no current shop, the displayed phone becomes empty and shop stays null, which
    // later blocks saving.
    val current = shopService.getCurrentShop()
    shop.value = current
    currentPhone.value = current?.marketPhone ?: ""
}

/**
 * 处理获取短信验证码点击。
 *
 * @param scope 协程作用域。
 * @param isSendingCode 验证码发送中标记。
 * @param remainingSeconds 验证码倒计时剩余秒数。
 * @param number 目标手机号输入状态。
 * @param currentPhone 当前手机号展示状态。
 * @param logger 日志工具。
 * @param timerJob 倒计时任务容器。
 */
private fun onGetCodeClick(
    scope: CoroutineScope,
    isSendingCode: MutableState<Boolean>,
    remainingSeconds: MutableIntState,
    number: MutableState<String>,
    currentPhone: MutableState<String>,
    logger: Logger,
    timerJob: MutableState<Job?>
) {
    // Repeats the clickable's enabled check, so a call arriving while a send or countdown is
    // active does nothing.
    if (isSendingCode.value || remainingSeconds.value > 0) return
    val phone = number.value.trim()
    if (phone.isEmpty()) {
        Uni.showToast(title = "手机号不能为空")
        return
    }
    // Compares with the loaded phone so no code is requested for a number that would not change
    // anything.
    if (phone == currentPhone.value) {
        Uni.showToast(title = "请输入新手机号")
        return
    }
    if (!isPhoneValid(phone)) {
        Uni.showFailToast(title = "手机号格式错误")
        return
    }

    // The flag is set before launching, so a second tap before the coroutine starts is already
    // refused.
    isSendingCode.value = true
    Uni.showLoading(title = "正在获取验证码")

    scope.launch {
        try {
            val response = httpManager.post<Map<String, Any?>>(
                url = "code/get",
                data = mapOf("phone" to phone)
            )
            // Only a status of exactly 200 counts as sent; the server message, or "发送失败", is shown
            // otherwise and no countdown starts.
            if (responseCode(response) == 200) {
                Uni.showSuccessToast(title = "发送成功")
                startCodeTimer(scope, timerJob, remainingSeconds)
            } else {
                Uni.showFailToast(title = responseMsg(response, "发送失败"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.error("[MinishopMarketPhone] get code error", error.message ?: "")
            Uni.showFailToast(title = "网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
            isSendingCode.value = false
        }
    }
}

/**
 * 提交市场监督举报电话修改。
 *
 * @param scope 协程作用域。
 * @param isSaving 保存中状态标记。
 * @param shop 当前店铺信息容器。
 * @param number 新手机号输入状态。
 * @param code 验证码输入状态。
 * @param onBack 页面返回回调。
 * @param logger 日志工具。
 * @param timerJob 验证码倒计时任务容器。
 * @param remainingSeconds 验证码剩余秒数状态。
 * @param currentPhone 当前手机号展示状态。
 */
private fun modifyUinfo(
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    shop: MutableState<Shop?>,
    number: MutableState<String>,
    code: MutableState<String>,
    onBack: () -> Unit,
    logger: Logger,
    timerJob: MutableState<Job?>,
    remainingSeconds: MutableIntState,
    currentPhone: MutableState<String>
) {
    // Checks run in order: save in progress, empty number, number format, then a valid shop and
    // user; the first failure shows a toast and returns before any request.
    if (isSaving.value) return
    val currentShop = shop.value
    val phone = number.value.trim()
    val codeValue = code.value.trim()
    val userId = userService.runtimeUserId
    if (phone.isEmpty()) {
        Uni.showToast(title = "手机号不能为空")
        return
    }
    if (!isPhoneValid(phone)) {
        Uni.showFailToast(title = "手机号格式错误")
        return
    }
    // Both the store id and the runtime user id must be positive, since they are sent as keys of
    // the modification request.
    if (currentShop == null || currentShop.storeId <= 0 || userId <= 0L) {
        Uni.showFailToast(title = "数据异常，请稍后再试")
        return
    }

    isSaving.value = true
    Uni.showLoading(title = "正在保存")
    scope.launch {
        try {
            val response = httpManager.post<Map<String, Any?>>(
                url = "stores/modify/market/phone?",
                data = mapOf(
                    "userId" to userId,
                    "storeId" to currentShop.storeId,
                    "phone" to phone,
                    "code" to codeValue
                )
            )
            // A non-200 status shows the server message and leaves all local state unchanged; the
            // finally block still clears the saving flag.
            if (responseCode(response) != 200) {
                Uni.showFailToast(title = responseMsg(response, "修改失败"))
                return@launch
            }
            // Stopping the countdown before leaving resets remainingSeconds to zero, and the
            // displayed phone, the shop copy, the cleared inputs and the local cache patch all
            // take the new number.
            stopCodeTimer(timerJob, remainingSeconds)
            currentPhone.value = phone
            shop.value = currentShop.copy(marketPhone = phone)
            number.value = ""
            code.value = ""
            shopService.updateShopLocalCache(
                storeId = currentShop.storeId.toLong(),
                patch = ShopLocalPatch(marketPhone = phone)
            )
            Uni.showSuccessToast(title = "修改成功")
            // Waits one second so the success toast can be seen before onBack; the finally block
            // runs only after onBack returns.
            delay(1000)
            onBack()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.error("[MinishopMarketPhone] modify phone error", error.message ?: "")
            Uni.showFailToast(title = "网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
            isSaving.value = false
        }
    }
}

/**
 * 启动验证码倒计时。
 *
 * @param scope 协程作用域。
 * @param timerJob 验证码倒计时任务容器。
 * @param remainingSeconds 验证码剩余秒数状态。
 */
private fun startCodeTimer(
    scope: CoroutineScope,
    timerJob: MutableState<Job?>,
    remainingSeconds: MutableIntState
) {
    // Cancelling any previous job first keeps at most one countdown writing remainingSeconds.
    stopCodeTimer(timerJob, remainingSeconds)
    remainingSeconds.value = CODE_SECONDS
    // Starting from 60, each pass waits one second and subtracts one, so the loop ends after 60
    // ticks when the value reaches zero.
    timerJob.value = scope.launch {
        while (remainingSeconds.value > 0) {
            delay(1000)
            remainingSeconds.value -= 1
        }
        // Clears its own reference on natural completion so the holder does not keep a finished
        // job.
        timerJob.value = null
    }
}

/**
 * 停止验证码倒计时并重置秒数。
 *
 * @param timerJob 验证码倒计时任务容器。
 * @param remainingSeconds 验证码剩余秒数状态。
 */
private fun stopCodeTimer(
    timerJob: MutableState<Job?>,
    remainingSeconds: MutableIntState
) {
    // Resetting to zero matters because a cancelled loop leaves remainingSeconds at whatever value
    // it had reached, which would keep the button disabled.
    timerJob.value?.cancel()
    timerJob.value = null
    remainingSeconds.value = 0
}

/**
 * 读取响应中的状态码。
 *
 * @param response 网络返回数据对象。
 */
private fun responseCode(response: Map<String, Any?>): Int {
    // "code" wins when it converts, otherwise "status" is used, otherwise 0;
    // {"code":"abc","status":200} gives asInt("abc", 200) = 200, and {"status":"200"} also gives
    // 200.
    return asInt(response["code"], asInt(response["status"], 0))
}

/**
 * 读取响应中的消息文案。
 *
 * @param response 网络返回数据对象。
 * @param defaultValue 缺省消息默认值。
 */
private fun responseMsg(response: Map<String, Any?>, defaultValue: String): String {
    // "msg" is preferred, then "message", then the default; a blank result such as {"msg":" "}
    // also falls back to the default.
    val msg = asString(response["msg"], asString(response["message"], defaultValue))
    return msg.ifBlank { defaultValue }
}

/**
 * 安全转换为整数值。
 *
 * @param value 任意输入值。
 * @param defaultValue 缺省整数默认值。
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    // Strings are tried as integers, then as decimals truncated toward zero, so "200" and "200.0"
    // both give 200; true gives 1, false gives 0, and any other type gives the default.
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * 安全转换为字符串值。
 *
 * @param value 任意输入值。
 * @param defaultValue 缺省字符串默认值。
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    // Only strings, numbers and booleans produce text; maps, lists and other objects fall back to
    // the default.
    return when (value) {
        null -> defaultValue
        // JSONObject.NULL is the org.json sentinel for a JSON null and is a separate object from
        // Kotlin null, so it needs its own branch to map to the default.
        JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}
