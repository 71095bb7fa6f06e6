/*
 * Runs a Compose screen for creating, editing and deleting a customer record in the current
 * bookset, backed by a single form state object. The entry composable builds that state from
 * navigation params, passes it down to stateless UI pieces, and each field callback replaces it
 * with a trimmed copy. Save and delete run as coroutines that post to the server, show toasts and
 * a loading overlay, then wait one second, fire the caller's event with the saved data and
 * navigate back. The loose conversion helpers at the bottom turn untyped maps, JSON objects and
 * strings into typed values with defaults.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_customer

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.finance.R

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import java.util.LinkedHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Accepts exactly 11 digits where the first is 1 and the second is 3 through 9, so "13812345678"
 * matches but "12812345678" and "1381234567" do not.
 */
private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")

@Composable
fun ComponentsCreateCustomerCreateCustomer(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("AssistcheckCreateCustomer") }
    val scope = rememberCoroutineScope()
    val keyboardSafeAreaBottom = customKeyboardSafeAreaBottom()
    // Keyed on params, so a new params map builds fresh state, and the effect below writes the
    // same parsed values again once it runs; both save and delete receive this MutableState itself
    // so they can read its latest value after suspending.
    val formState = remember(params) { mutableStateOf(params.toCreateCustomerFormState()) }
    var form by formState

    LaunchedEffect(params) {
        form = params.toCreateCustomerFormState()
    }

    // Each change callback caps its field at the same length that FormTextRow enforces, so the
    // limit holds even if a value arrives by another route. The phone callback also drops
    // non-digits and validates as soon as all 11 digits are present. Delete only opens the
    // confirmation modal when the record already has a positive id.
    CreateCustomerScreen(
        form = form,
        safeAreaBottom = keyboardSafeAreaBottom,
        onBack = onBack,
        onNumChange = { form = form.copy(num = it.take(9)) },
        onNameChange = { form = form.copy(name = it.take(9)) },
        onTypeChange = { form = form.copy(type = it.take(9)) },
        onCodeChange = { form = form.copy(code = it.take(18)) },
        onAddressChange = { form = form.copy(address = it.take(10)) },
        onUsernameChange = { form = form.copy(username = it.take(9)) },
        onPhoneChange = {
            val value = it.filter(Char::isDigit).take(11)
            form = form.copy(phone = value)
            if (value.length == 11) validatePhone(value)
        },
        onPhoneBlur = { validatePhone(form.phone) },
        onCommentChange = { form = form.copy(comment = it.take(10)) },
        onStatusClick = { form = form.copy(isUsing = if (form.isUsing == "true") "false" else "true") },
        onSave = { scope.launch { saveCustomer(logger, formState, onBack) } },
        onDelete = {
            Uni.hideKeyboard()
            if (form.id > 0L) Uni.showModal(
                title = "提示",
                content = "确定删除吗？",
                showCancel = true,
                cancelText = "取消",
                confirmText = "确定",
                success = { result ->
                    if (result.confirm) {
                        scope.launch {
                            deleteCustomer(logger, formState, onBack)
                        }
                    }
                },
            )
        },
    )
}

/**
 * Posts a delete for the current record and closes the screen on success. It returns quietly, with
 * no toast, when the user id, bookset id or record id is not positive. A bookset id stored in the
 * form wins; otherwise the service's current one is used.
 */
internal suspend fun deleteCustomer(
    logger: Logger,
    formState: MutableState<CreateCustomerFormState>,
    onBack: () -> Unit,
) {
    val form by formState
    val userId = userService.runtimeUserId
    val bsId = form.bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
    if (userId <= 0L || bsId <= 0L || form.id <= 0L) return
    try {
        Uni.showLoading()
        // The request runs on the IO dispatcher; the response is read as a plain map so the
        // helpers below can pull the code and message out of it.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "finance/assistcheck/del",
                data = mapOf("uid" to userId, "bsId" to bsId, "id" to form.id),
            )
        }
        if (response.responseCode() == 200) {
            Uni.showToast("删除成功")
            // Called inside the try, so the loading overlay stays up through the one-second wait
            // and the back navigation, and is hidden only by the finally block afterwards.
            closeAfterSuccess(onBack, formState)
        } else {
            Uni.showToast(response["msg"].asString("删除失败"))
        }
    } catch (e: CancellationException) {
        // Rethrown so that leaving the screen cancels the coroutine instead of having the
        // cancellation reported as a network error.
        throw e
    } catch (e: Exception) {
        logger.error("[AssistcheckCreateCustomer] delete failed", e.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Checks that the code and name fields are not blank, then posts the record and closes the screen
 * on success. A missing type id, user id or bookset id returns quietly with no message. The id is
 * sent as it stands, so a new record goes up with id 0, and all fields travel as one JSON string
 * under props.
 */
internal suspend fun saveCustomer(
    logger: Logger,
    formState: MutableState<CreateCustomerFormState>,
    onBack: () -> Unit,
) {
    val form by formState
    Uni.hideKeyboard()
    // The trim is redundant with isBlank but harmless; the code is checked before the name, so
    // only the first missing field is reported.
    if (form.num.trim().isBlank()) {
        Uni.showToast("请填写编码")
        return
    }
    if (form.name.trim().isBlank()) {
        Uni.showToast("请填写名称")
        return
    }
    val userId = userService.runtimeUserId
    val bsId = form.bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
    if (userId <= 0L || bsId <= 0L || form.typeId <= 0L) return
    try {
        Uni.showLoading("正在保存...")
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "finance/assistcheck/edit",
                data = mapOf(
                    "uid" to userId,
                    "bsId" to bsId,
                    "typeId" to form.typeId,
                    "id" to form.id,
                    "props" to form.toSavePropsJson(),
                ),
            )
        }
        if (response.responseCode() == 200) {
            Uni.showToast("保存成功")
            closeAfterSuccess(onBack, formState)
        } else {
            Uni.showToast(response["msg"].asString("保存失败"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[AssistcheckCreateCustomer] save failed", e.message.orEmpty())
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Waits one second, then reads formState.value at that moment, so the event carries whatever the
 * form held after the wait, and finally calls onBack.
 */
private suspend fun closeAfterSuccess(
    onBack: () -> Unit,
    formState: MutableState<CreateCustomerFormState>,
) {
    delay(1000L)
    formState.value.emitModifyEvent()
    onBack()
}

/**
 * Only shows a toast: a blank value passes, and an invalid one is neither blocked nor cleared, so
 * save still accepts it.
 */
private fun validatePhone(value: String) {
    if (value.isNotBlank() && !PHONE_REGEX.matches(value)) {
        Uni.showToast("请输入正确的客户手机号")
    }
}

/**
 * Stateless layout: everything it shows comes from form, and every edit goes back through the
 * callbacks. Saving from the nav bar's unsaved-changes prompt uses the same onSave as the footer
 * button.
 */
@Composable
private fun CreateCustomerScreen(
    form: CreateCustomerFormState,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    onNumChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onTypeChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPhoneBlur: () -> Unit,
    onCommentChange: (String) -> Unit,
    onStatusClick: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    val containerFill = colorResource(R.color.color_F0F0F0)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(containerFill),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = form.navTitle,
            onBackClick = onBack,
            confirmUnsavedChanges = rememberHasUnsavedChanges(form),
            onSaveUnsavedChanges = onSave,
        )
        // The weight lets the list take all the space left after the nav bar and footer, so the
        // footer stays pinned at the bottom while the fields scroll.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().background(containerFill),
        ) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_FFFFFF)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    FormTextRow("客户编码", form.num, "请输入", 9, onValueChange = onNumChange)
                    FormTextRow("客户名称", form.name, "请输入", 9, onValueChange = onNameChange)
                    FormTextRow("客户类别", form.type, "请输入", 9, onValueChange = onTypeChange)
                    FormTextRow("统一社会信用代码", form.code, "请输入", 18, onValueChange = onCodeChange)
                    FormTextRow("经营地址", form.address, "填写经营地址", 10, onValueChange = onAddressChange)
                    FormTextRow("联系人", form.username, "请输入", 9, onValueChange = onUsernameChange)
                    FormTextRow("手机", form.phone, "请输入", 11, keyboardType = KeyboardType.Number, onBlur = onPhoneBlur, onValueChange = onPhoneChange)
                    FormTextRow("备注", form.comment, "填写备注说明", 10, onValueChange = onCommentChange)
                    // isUsing is held as the text "true" or "false", so any other text shows the
                    // switch as off.
                    StatusRow(form.isUsing == "true", onStatusClick)
                }
            }
            item(content = bottomSpacer)
        }
        ActionFooter(
            formId = form.id,
            safeAreaBottom = safeAreaBottom,
            onSave = onSave,
            onDelete = onDelete,
        )
    }
}

/**
 * One labelled single-line field with the text aligned to the end. It cuts input to maxLength
 * before passing it on, and calls onBlur only when focus actually goes away.
 */
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    onBlur: (() -> Unit)? = null,
    onValueChange: (String) -> Unit,
) {
    // Remembered per row so focus changes can be compared with the last known state.
    var hasFocus by remember { mutableStateOf(false) }
    val labelColor = colorResource(R.color.color_454545)
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = labelColor,
            fontSize = displayService.getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLength)) },
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                .padding(start = 16.dp)
                .onFocusChanged { state ->
                    if (hasFocus != state.isFocused) {
                        hasFocus = state.isFocused
                        if (!state.isFocused) onBlur?.invoke()
                    }
                },
            textStyle = TextStyle(
                color = labelColor,
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            decorationBox = { inner ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
                    // The placeholder is drawn under the inner field only while the value is
                    // blank, and both are aligned to the end.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = placeholderColor,
                            fontSize = displayService.getFontSize(15f).sp,
                            textAlign = TextAlign.End,
                        )
                    }
                    inner()
                }
            },
        )
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

/**
 * A full-width row that toggles the enabled flag when tapped. It shows the press through a
 * background colour taken from its own interaction source instead of the default ripple.
 */
@Composable
private fun StatusRow(
    isUsing: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val background = if (isPressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "是否启用",
            color = colorResource(R.color.color_454545),
            fontSize = displayService.getFontSize(15f).sp,
        )
        Image(
            painter = painterResource(if (isUsing) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(37.5.dp, 22.5.dp),
        )
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

/**
 * Shows edit and delete buttons for an existing record, or a single save button for a new one, and
 * pads the bottom by the keyboard or system safe area when there is one.
 */
@Composable
private fun ActionFooter(
    formId: Long,
    safeAreaBottom: Dp,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    // With no safe area, the padding is 10dp and the height 54 + 20 = 74dp, leaving 74 - 6 - 10 =
    // 58dp for the 42dp buttons. With a 30dp safe area, the padding is 30dp and the height 84dp,
    // leaving 48dp.
    val bottomPadding = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val footerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(footerHeight)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = bottomPadding),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The edit button also calls onSave; saveCustomer tells the two cases apart only by
            // the id it sends.
            if (formId > 0L) {
                ActionButton(
                    text = "修改",
                    color = colorResource(R.color.color_F68B00),
                    modifier = Modifier.weight(1f),
                    onClick = onSave,
                )
                ActionButton(
                    text = "删除",
                    color = colorResource(R.color.color_C40000),
                    modifier = Modifier.weight(1f),
                    onClick = onDelete,
                )
            } else {
                ActionButton(
                    text = "保存",
                    color = colorResource(R.color.color_C40000),
                    modifier = Modifier.weight(1f),
                    onClick = onSave,
                )
            }
        }
    }
}

/**
 * A pill-shaped button whose fill switches to the pressed colour while held.
 */
@Composable
private fun ActionButton(
    text: String,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val background = if (isPressed) colorResource(R.color.color_pressed) else color
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Builds the form from navigation params. itemObj supplies the type id and the display name used
 * in the title, and item supplies the record itself. When item is absent, the id is 0, the title
 * uses the "new" prefix and every field is empty.
 */
private fun Map<String, Any?>.toCreateCustomerFormState(): CreateCustomerFormState {
    val itemObj = get("itemObj").asMap().orEmpty()
    val item = get("item").asMap()
    val typeId = itemObj["id"].asLong()
    val entityType = itemObj["type"].asString("客户")
    val id = item?.get("id").asLong()
    val lastNum = get("lastNum").asString()
    // The code comes from the item, then from lastNum, then "1"; for example, a new record with
    // lastNum "A05" starts as "A05", and one with neither value starts as "1".
    val num = item?.get("num").asString().ifBlank {
        lastNum.ifBlank { "1" }
    }
    return CreateCustomerFormState(
        navTitle = if (id > 0L) "编辑$entityType" else "新增$entityType",
        bsId = booksetManagerService.currentBsId,
        event = get("event").asString(),
        typeId = typeId,
        id = id,
        num = num,
        name = item?.get("name").asString(),
        zjm = item?.get("zjm").asString(),
        type = item?.get("type").asString(),
        code = item?.get("code").asString(),
        address = item?.get("address").asString(),
        username = item?.get("username").asString(),
        phone = item?.get("phone").asString(),
        comment = item?.get("comment").asString(),
        isUsing = item?.get("isUsing").asBoolText(),
    )
}

/**
 * Serializes every editable field, including id and the hidden zjm value, into one JSON string.
 * isUsing goes out as the text "true" or "false", not as a boolean.
 */
private fun CreateCustomerFormState.toSavePropsJson(): String {
    return JSONObject()
        .put("id", id)
        .put("num", num)
        .put("name", name)
        .put("zjm", zjm)
        .put("type", type)
        .put("code", code)
        .put("address", address)
        .put("username", username)
        .put("phone", phone)
        .put("comment", comment)
        .put("isUsing", isUsing)
        .toString()
}

/**
 * Does nothing when the caller passed no event name. Otherwise it fires the event with the payload
 * nested under target.data, using the same field set that is saved.
 */
private fun CreateCustomerFormState.emitModifyEvent() {
    if (event.isBlank()) return
    EventUtil.fire(
        event,
        mapOf("target" to mapOf("data" to toModifyEventData())),
    )
}

private fun CreateCustomerFormState.toModifyEventData(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "num" to num,
        "name" to name,
        "zjm" to zjm,
        "type" to type,
        "code" to code,
        "address" to address,
        "username" to username,
        "phone" to phone,
        "comment" to comment,
        "isUsing" to isUsing,
    )
}

/**
 * Prefers "code" and falls back to "status", then 0. For example, {"status": 200} gives 200
 * because the missing code falls back to the status, and {"code": "200"} also gives 200 through
 * string parsing.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * Copies a JSON object into an insertion-ordered map, recursing into nested objects. Arrays are
 * stored as they are, not converted.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun Any?.toJsonValue(): Any? {
    // JSONObject.NULL becomes a real null so the helpers below treat it like any missing value.
    if (this == null || this == JSONObject.NULL) return null
    return if (this is JSONObject) toMap() else this
}

/**
 * Converts any map, JSON object or JSON text into a map with string keys, copying maps key by key.
 * Text that fails to parse, and any other type, gives null, which the callers turn into empty
 * values.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { map ->
            entries.forEach { (key, value) -> map["$key"] = value }
        }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Null, JSON null, blank text and unknown types all give the default. Numbers and booleans are
 * printed, so 12.0 becomes "12.0" and true becomes "true".
 */
private fun Any?.asString(default: String = ""): String {
    return when (val value = this) {
        null, JSONObject.NULL -> default
        is String -> value.ifBlank { default }
        is Number, is Boolean -> value.toString()
        else -> default
    }
}

/**
 * Text is tried first as an integer, then as a decimal that is truncated: "42" gives 42, "3.7"
 * gives 3, "abc" gives the default. Booleans map to 1 or 0.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (val value = this) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

/**
 * Uses the same rules as asLong but narrows to Int: "200" gives 200, "200.9" gives 200, and a
 * missing value gives the default.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (val value = this) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

/**
 * Normalizes to the text "true" or "false". Any non-zero number after truncation counts as true,
 * so 0.5 is false. Only the exact text "true" or "1" counts as true, so "TRUE" is false, and null
 * is false.
 */
private fun Any?.asBoolText(): String {
    return when (val value = this) {
        is Boolean -> if (value) "true" else "false"
        is Number -> if (value.toInt() != 0) "true" else "false"
        is String -> if (value == "true" || value == "1") "true" else "false"
        else -> "false"
    }
}
