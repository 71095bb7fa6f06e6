/*
 * Builds a Compose form for creating or editing one record, seeded from a loosely typed params
 * map, and sends it to the finance/assistcheck edit and delete endpoints. The whole form lives in
 * one MutableState of CreateProviderFormState. Each field handler replaces that state with a
 * trimmed copy, and the screen composables only read it and report events back. Saving and
 * deleting follow the same path: post on the IO dispatcher with a loading indicator, then on
 * success fire the optional event, wait one second and call onBack. The private any-to-type
 * helpers at the end turn map, JSONObject and string values into the form's fields.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_provider

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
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

import org.json.JSONObject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accepts exactly 11 digits whose first digit is 1 and second is 3 to 9, so 13012345678 matches
 * and 12012345678 fails on its second digit.
 */
private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")

@Composable
fun ComponentsCreateProviderCreateProvider(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    val logger = remember { Logger("AssistcheckCreateProvider") }
    val scope = rememberCoroutineScope()
    val keyboardSafeBottom = customKeyboardSafeAreaBottom()
    // The state is keyed on params, so a new params map creates a fresh form. The LaunchedEffect
    // then reassigns it from the same map after composition, which also discards any edits made to
    // the current form.
    val form = remember(params) { mutableStateOf(params.toCreateProviderFormState()) }
    LaunchedEffect(params) { form.value = params.toCreateProviderFormState() }

    // Each handler caps its text to the same length the matching FormTextRow enforces; a
    // 12-character paste keeps its first 9. The lambdas are remembered against form so their
    // identity holds across recompositions.
    val onNumChange = remember(form) { { v: String -> form.updateForm { it.copy(num = v.take(9)) } } }
    val onNameChange = remember(form) { { v: String -> form.updateForm { it.copy(name = v.take(9)) } } }
    val onTypeChange = remember(form) { { v: String -> form.updateForm { it.copy(type = v.take(9)) } } }
    val onCodeChange = remember(form) { { v: String -> form.updateForm { it.copy(code = v.take(18)) } } }
    val onAddressChange = remember(form) { { v: String -> form.updateForm { it.copy(address = v.take(10)) } } }
    val onUsernameChange = remember(form) { { v: String -> form.updateForm { it.copy(username = v.take(9)) } } }
    // Non-digits are dropped before the 11-digit cap, so pasting 130-1234-5678 stores 13012345678.
    // Only a full-length number is checked while typing; shorter numbers are checked on blur.
    val onPhoneChange = remember(form) {
        { value: String ->
            val phone = value.filter { it.isDigit() }.take(11)
            form.updateForm { it.copy(phone = phone) }
            if (phone.length == 11) validatePhone(phone)
        }
    }
    // Reads form.value when it is invoked rather than when it is remembered, so blur always checks
    // the latest phone text.
    val onPhoneBlur = remember(form) { { validatePhone(form.value.phone) } }
    val onCommentChange = remember(form) { { v: String -> form.updateForm { it.copy(comment = v.take(10)) } } }
    // isUsing is kept as the text "true" or "false"; any other value counts as off, so one tap
    // turns it to "true".
    val onStatusClick = remember(form) { { form.updateForm { it.copy(isUsing = if (it.isUsing == "true") "false" else "true") } } }
    // Each tap launches a new coroutine, unless a save is still running, in which case the tap
    // is ignored.
    val saving = remember { mutableStateOf(false) }
    // The finally block clears the flag even when the save fails or is cancelled, so a later tap
    // can save again. The NavBar's unsaved-changes save goes through this same lambda and is
    // guarded the same way.
    val onSave: () -> Unit = remember(scope, form, onBack, logger) {
        {
            if (!saving.value) {
                saving.value = true
                scope.launch { try { saveProvider(logger, form, onBack) } finally { saving.value = false } }
            }
        }
    }
    // Deletion first passes through requestDelete's confirmation modal; nothing is sent until the
    // user confirms.
    val onDelete = remember(form, scope, logger, onBack) { { form.requestDelete(scope, logger, onBack) } }

    // form.value is read here, so every updateForm assignment recomposes the screen with the new
    // snapshot.
    CreateProviderScreen(
        form = form.value,
        safeAreaBottom = keyboardSafeBottom,
        onBack = onBack,
        onNumChange = onNumChange,
        onNameChange = onNameChange,
        onTypeChange = onTypeChange,
        onCodeChange = onCodeChange,
        onAddressChange = onAddressChange,
        onUsernameChange = onUsernameChange,
        onPhoneChange = onPhoneChange,
        onPhoneBlur = onPhoneBlur,
        onCommentChange = onCommentChange,
        onStatusClick = onStatusClick,
        onSave = onSave,
        onDelete = onDelete
    )
}

/**
 * Checks run in this order: num, then name, then the ids. Each failing check returns before the
 * loading indicator is shown, so the finally block below only pairs with a showLoading that
 * actually ran.
 */
internal suspend fun saveProvider(logger: Logger, form: MutableState<CreateProviderFormState>, onBack: () -> Unit) {
    Uni.hideKeyboard()
    if (form.value.num.trim().isBlank()) {
        Uni.showToast("\u8bf7\u586b\u5199\u7f16\u7801")
        return
    }
    if (form.value.name.trim().isBlank()) {
        Uni.showToast("\u8bf7\u586b\u5199\u540d\u79f0")
        return
    }
    val userId = userService.getRuntimeUserId()
    // A stored bsId of 0 or less falls back to the current bookset, for example 0 becomes
    // getCurrentBsId().
    val bsId = form.value.bsId.takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
    // Missing ids end the save silently, with no toast.
    if (userId <= 0L || bsId <= 0L || form.value.typeId <= 0L) return

    try {
        Uni.showLoading("\u6b63\u5728\u4fdd\u5b58...")
        val response = withContext(Dispatchers.IO) {
            // The request map carries typeId and id at the top level, and the full field set goes
            // in as one JSON string under props.
            httpManager.post<Map<String, Any?>>(
                "finance/assistcheck/edit",
                mapOf(
                    "uid" to userId,
                    "bsId" to bsId,
                    "typeId" to form.value.typeId,
                    "id" to form.value.id,
                    "props" to form.value.toSavePropsJson()
                )
            )
        }
        // responseCode accepts the status under either code or status, so both {"code":200} and
        // {"status":"200"} count as success.
        if (response.responseCode() == 200) {
            Uni.showToast("\u4fdd\u5b58\u6210\u529f")
            // The one-second pause runs before onBack, so the success toast is visible before
            // the screen closes. Listeners are notified before the pause.
            emitModifyEvent(form)
            delay(1000)
            onBack()
        } else {
            // Shows the server's msg when it is a non-blank string, number or boolean; otherwise
            // shows the fixed fallback text.
            Uni.showToast(response["msg"].asString("\u4fdd\u5b58\u5931\u8d25"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[AssistcheckCreateProvider] save failed", e.message ?: "")
        Uni.showToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Only warns: a blank phone passes, and a malformed one does not block saving.
 */
private fun validatePhone(phone: String) {
    if (phone.isNotBlank() && !PHONE_REGEX.matches(phone)) {
        Uni.showToast("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u5ba2\u6237\u624b\u673a\u53f7")
    }
}

@Composable
private fun CreateProviderScreen(
    form: CreateProviderFormState,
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
    onDelete: () -> Unit
) {
    // The list takes the remaining height between the NavBar and the footer, so the action buttons
    // stay pinned at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        // rememberHasUnsavedChanges gets the current form snapshot, and its save action is the
        // same guarded onSave used by the footer.
        NavBar(
            title = form.navTitle,
            onBackClick = onBack,
            confirmUnsavedChanges = rememberHasUnsavedChanges(form),
            onSaveUnsavedChanges = onSave
        )
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_F0F0F0))
        ) {
            // All rows sit in a single lazy item, so they scroll as one block and are not recycled
            // one by one.
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(id = R.color.color_FFFFFF))
                ) {
                    FormTextRow("\u4f9b\u5e94\u5546\u7f16\u7801", form.num, "\u8bf7\u8f93\u5165", 9) { onNumChange(it) }
                    FormTextRow("\u4f9b\u5e94\u5546\u540d\u79f0", form.name, "\u8bf7\u8f93\u5165", 9) { onNameChange(it) }
                    FormTextRow("\u4f9b\u5e94\u5546\u7c7b\u522b", form.type, "\u8bf7\u8f93\u5165", 9) { onTypeChange(it) }
                    FormTextRow("\u7edf\u4e00\u793e\u4f1a\u4fe1\u7528\u4ee3\u7801", form.code, "\u8bf7\u8f93\u5165", 18) { onCodeChange(it) }
                    FormTextRow("\u7ecf\u8425\u5730\u5740", form.address, "\u586b\u5199\u7ecf\u8425\u5730\u5740", 10) { onAddressChange(it) }
                    FormTextRow("\u8054\u7cfb\u4eba", form.username, "\u8bf7\u8f93\u5165", 9) { onUsernameChange(it) }
                    // Only the phone row gets a number keyboard and a blur callback.
                    FormTextRow("\u624b\u673a", form.phone, "\u8bf7\u8f93\u5165", 11, KeyboardType.Number, onPhoneBlur) { onPhoneChange(it) }
                    FormTextRow("\u5907\u6ce8", form.comment, "\u586b\u5199\u5907\u6ce8\u8bf4\u660e", 10) { onCommentChange(it) }
                    StatusRow(form.isUsing == "true", onStatusClick)
                }
            }
            item {
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
        // The footer decides which buttons to show from the form id alone.
        ActionFooter(form.id, safeAreaBottom, onSave, onDelete)
    }
}

@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    onBlur: (() -> Unit)? = null,
    onValueChange: (String) -> Unit
) {
    // Remembers the last focus state so onBlur fires only on a real change from focused to
    // unfocused. Repeated callbacks with the same state, such as the unfocused one on first
    // attach, are ignored.
    val isFocused = remember { mutableStateOf(false) }
    val textColor = colorResource(id = R.color.color_454545)
    val placeholderColor = colorResource(id = R.color.color_A9A9A9)
    val textStyle = TextStyle(color = textColor, fontSize = displayService.getFontSize(15f).sp, textAlign = TextAlign.End)
    // The limit is applied here and again in the caller's handler. Either cap alone keeps the
    // field within maxLength.
    val onChange = remember(maxLength, onValueChange) { { next: String -> onValueChange(next.take(maxLength)) } }
    val onFocusChange = remember(onBlur) {
        { focusState: FocusState ->
            val focused = focusState.isFocused
            if (isFocused.value != focused) {
                isFocused.value = focused
                if (!focused) onBlur?.invoke()
            }
        }
    }
    val keyboardOptions = KeyboardOptions(keyboardType = keyboardType)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                .padding(start = 16.dp)
                .onFocusChanged(onFocusChange),
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
                    // The placeholder is drawn under the inner field in the same end-aligned box
                    // whenever the text is blank, including whitespace-only text.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = placeholderColor,
                            fontSize = displayService.getFontSize(15f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
}

@Composable
private fun StatusRow(isUsing: Boolean, onClick: () -> Unit) {
    // The pressed state drives the background colour itself, with indication set to null, so no
    // ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "\u662f\u5426\u542f\u7528", color = colorResource(id = R.color.color_454545), fontSize = displayService.getFontSize(15f).sp)
        Image(
            modifier = Modifier.size(37.5.dp, 22.5.dp),
            painter = painterResource(id = if (isUsing) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
}

@Composable
private fun ActionFooter(formId: Long, safeAreaBottom: Dp, onSave: () -> Unit, onDelete: () -> Unit) {
    // With no safe area the row is 54 + 20 = 74dp tall with 10dp bottom padding. With a 30dp safe
    // area it is 84dp tall with 30dp bottom padding.
    val keyboardSafeBottom = safeAreaBottom
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp + if (keyboardSafeBottom > 0.dp) keyboardSafeBottom else 20.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = if (keyboardSafeBottom > 0.dp) keyboardSafeBottom else 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An existing record (id above 0) shows two half-width buttons, and the first of them
            // calls onSave like the single button shown for a new record.
            if (formId > 0L) {
                ActionButton("\u4fee\u6539", colorResource(id = R.color.color_F68B00), Modifier.weight(1f), onSave)
                ActionButton("\u5220\u9664", colorResource(id = R.color.color_C40000), Modifier.weight(1f), onDelete)
            } else {
                ActionButton("\u4fdd\u5b58", colorResource(id = R.color.color_C40000), Modifier.weight(1f), onSave)
            }
        }
    }
}

@Composable
private fun ActionButton(text: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Clipping comes before background, so the pressed colour also fills only the rounded shape. A
    // 42dp radius on a 42dp height gives fully rounded ends.
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(if (isPressed) colorResource(id = R.color.color_pressed) else color)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = text, color = colorResource(id = R.color.color_save_text), fontSize = displayService.getFontSize(15f).sp, fontWeight = FontWeight.Bold)
    }
}

private fun MutableState<CreateProviderFormState>.updateForm(transform: (CreateProviderFormState) -> CreateProviderFormState) {
    // A single assignment of the transformed copy, so each change triggers one state write and
    // observers see the whole update at once.
    value = transform(value)
}

private fun MutableState<CreateProviderFormState>.requestDelete(scope: CoroutineScope, logger: Logger, onBack: () -> Unit) {
    Uni.hideKeyboard()
    // A new record (id 0 or less) gets no modal at all.
    if (value.id <= 0L) return
    Uni.showModal("\u63d0\u793a", "\u786e\u5b9a\u5220\u9664\u5417\uff1f", showCancel = true, cancelText = "\u53d6\u6d88", confirmText = "\u786e\u5b9a") { res ->
        if (res.confirm) {
            // Launched in the caller's composition scope, so leaving the screen cancels an
            // in-flight delete.
            scope.launch { deleteProvider(logger, this@requestDelete, onBack) }
        }
    }
}

/**
 * Repeats the id checks itself, so it exits silently without a positive id even when called
 * without requestDelete.
 */
internal suspend fun deleteProvider(logger: Logger, form: MutableState<CreateProviderFormState>, onBack: () -> Unit) {
    val userId = userService.getRuntimeUserId()
    val bsId = form.value.bsId.takeIf { it > 0L } ?: booksetManagerService.getCurrentBsId()
    if (userId <= 0L || bsId <= 0L || form.value.id <= 0L) return
    try {
        Uni.showLoading()
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("finance/assistcheck/del", mapOf("uid" to userId, "bsId" to bsId, "id" to form.value.id))
        }
        if (response.responseCode() == 200) {
            Uni.showToast("\u5220\u9664\u6210\u529f")
            // As in save, listeners are notified before the one-second pause and before onBack.
            emitModifyEvent(form)
            delay(1000)
            onBack()
        } else {
            Uni.showToast(response["msg"].asString("\u5220\u9664\u5931\u8d25"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[AssistcheckCreateProvider] delete failed", e.message ?: "")
        Uni.showToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
    } finally {
        Uni.hideLoading()
    }
}

/**
 * Fires only when the params supplied a non-blank event name. The payload is nested as
 * target.data, holding the same fields that were saved.
 */
private fun emitModifyEvent(form: MutableState<CreateProviderFormState>) {
    if (form.value.event.isNotBlank()) {
        EventUtil.fire(
            form.value.event,
            mapOf<String, Any?>(
                "target" to mapOf<String, Any?>(
                    "data" to form.value.toModifyEventData()
                )
            )
        )
    }
}

private fun Map<String, Any>.toCreateProviderFormState(): CreateProviderFormState {
    // itemObj supplies the type id and display name and falls back to an empty map; item is null
    // for a new record, so every item field then reads as empty text.
    val itemObj = this["itemObj"].asMap().orEmpty()
    val item = this["item"].asMap()
    // asMap accepts a Map, a JSONObject or a JSON string, so these values may come from any of
    // those forms.
    val typeId = itemObj["id"].asLong(0L)
    val typeName = itemObj["type"].asString("\u4f9b\u5e94\u5546")
    val id = item?.get("id").asLong(0L)
    val lastNum = this["lastNum"].asString()
    val itemNum = item?.get("num").asString()
    return CreateProviderFormState(
        navTitle = if (id > 0L) "\u7f16\u8f91$typeName" else "\u65b0\u589e$typeName",
        bsId = booksetManagerService.getCurrentBsId(),
        event = this["event"].asString(),
        id = id,
        typeId = typeId,
        num = itemNum.ifBlank { lastNum.ifBlank { "1" } },
        name = item?.get("name").asString(),
        zjm = item?.get("zjm").asString(),
        type = item?.get("type").asString(),
        code = item?.get("code").asString(),
        address = item?.get("address").asString(),
        username = item?.get("username").asString(),
        phone = item?.get("phone").asString(),
        comment = item?.get("comment").asString(),
        isUsing = item?.get("isUsing").asBoolText()
    )
}

/**
 * Serialised to a string because the request sends props as one JSON text value; id appears both
 * here and at the top level of the request.
 */
private fun CreateProviderFormState.toSavePropsJson(): String {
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
 * Carries the same keys as the saved props, without typeId or bsId.
 */
private fun CreateProviderFormState.toModifyEventData(): Map<String, Any?> {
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
        "isUsing" to isUsing
    )
}

/**
 * code wins when it parses. Otherwise status is used, and 0 when neither parses, which is never
 * treated as success.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt(0))

/**
 * Nested objects become maps through toJsonValue. JSONArray values are passed through unchanged,
 * and key order follows keys().
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

/**
 * JSONObject.NULL is turned into a plain null so callers can use the same null check for both.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMap()
    else -> this
}

/**
 * Map keys are stringified, so a null key becomes "null". A string that is not a valid JSON object
 * yields null rather than throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Blank strings fall back to the default. Numbers use toString, so 12.0 becomes "12.0" and true
 * becomes "true"; other types give the default.
 */
private fun Any?.asString(default: String = ""): String = when (this) {
    null, JSONObject.NULL -> default
    is String -> ifBlank { default }
    is Number, is Boolean -> toString()
    else -> default
}

/**
 * "12.7" fails toLongOrNull, parses as a double and truncates to 12. true gives 1, and any other
 * type gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}

/**
 * Same conversions as asLong, but to Int; a number beyond Int range wraps through Number.toInt.
 */
private fun Any?.asInt(default: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
}

/**
 * Only the exact strings "true" and "1" map to "true", so "TRUE" gives "false". Numbers are
 * truncated first, so 0.5 gives "false" and 2 gives "true".
 */
private fun Any?.asBoolText(): String = when (this) {
    is Boolean -> if (this) "true" else "false"
    is Number -> if (toInt() != 0) "true" else "false"
    is String -> if (this == "true" || this == "1") "true" else "false"
    else -> "false"
}
