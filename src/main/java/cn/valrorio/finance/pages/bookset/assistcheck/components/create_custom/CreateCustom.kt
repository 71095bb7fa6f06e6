package cn.valrorio.finance.pages.bookset.assistcheck.components.create_custom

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts exactly 11 digits where the first is 1 and the second is 3 to 9, so an 11-digit value
 * whose second digit is 2 fails.
 */
private val PHONE_REGEX = Regex("^1[3-9][0-9]{9}$")
// Props backed by dedicated form fields; they are never shown as child fields.
private val FIXED_PROPS = setOf("id", "num", "name", "comment", "isUsing", "phone")

/**
 * assistcheck.create_custom：客户新增、编辑、删除。
 */
@Composable
fun ComponentsCreateCustomCreateCustom(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Remembered so the same Logger instance survives recompositions.
    val logger = remember { Logger("AssistcheckCreateCustom") }
    val scope = rememberCoroutineScope()
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // Keyed on params, so a new params map rebuilds the state object and discards any unsaved
    // edits.
    val state = remember(params) { mutableStateOf(toCreateCustomFormState(params)) }

    // Also rewrites the state whenever params change; bsId is read from the bookset service again
    // each time.
    LaunchedEffect(params) {
        state.value = toCreateCustomFormState(params)
    }

    // Does nothing when no event name was passed; otherwise the listener receives the current form
    // values under target.data, keyed as toModifyEventData builds them.
    fun emitModifyEvent() {
        if (state.value.event.isBlank()) return
        EventUtil.fire(
            state.value.event,
            mapOf("target" to mapOf("data" to toModifyEventData(state.value)))
        )
    }

    // The event fires first, then the page stays for one second before onBack runs.
    suspend fun closeAfterSuccess() {
        emitModifyEvent()
        delay(1000)
        onBack()
    }

    // Blank input passes and a bad number only shows a toast; save never checks the phone, so an
    // invalid number can still be saved.
    fun validatePhone(value: String) {
        if (value.isNotBlank() && !PHONE_REGEX.matches(value)) Uni.showToast("请输入正确的客户手机号")
    }

    // Each setter copies the whole state so Compose sees a new value; the 9-character cap repeats
    // the maxLength that FormTextRow also applies.
    fun setNum(value: String) {
        state.value = state.value.copy(num = value.take(9))
    }

    fun setName(value: String) {
        state.value = state.value.copy(name = value.take(9))
    }

    // Only the field at the given index changes; an index outside the list leaves every field as
    // it was.
    fun setChildField(index: Int, value: String) {
        state.value = state.value.copy(childFields = state.value.childFields.mapIndexed { fieldIndex, field ->
            if (fieldIndex == index) field.copy(value = value.take(9)) else field
        })
    }

    // Strips everything but digits before capping, so pasting "138-0013" stores "1380013";
    // validation runs only once all 11 digits are present.
    fun setPhone(value: String) {
        val phone = value.filter { it.isDigit() }.take(11)
        state.value = state.value.copy(phone = phone)
        if (phone.length == 11) validatePhone(phone)
    }

    fun setComment(value: String) {
        state.value = state.value.copy(comment = value.take(10))
    }

    // Any value other than "true" becomes "true", so the toggle always ends on one of the two
    // strings.
    fun toggleStatus() {
        state.value = state.value.copy(isUsing = if (state.value.isUsing == "true") "false" else "true")
    }

    // Runs in the composable's coroutine scope, so leaving the composition cancels a pending
    // request.
    fun deleteCustom() {
        scope.launch {
            // Without a signed-in user id the launch ends with no toast or feedback.
            val uid = getUserService().runtimeUserId.takeIf { it > 0L } ?: return@launch
            // The record's own bsId wins when positive; otherwise the bookset service's current id
            // is used.
            val bsId = state.value.bsId.takeIf { it > 0L } ?: getBooksetManagerService().currentBsId
            // A record that was never saved (id 0) cannot be deleted, and this exit is also
            // silent.
            if (bsId <= 0L || state.value.id <= 0L) return@launch
            try {
                Uni.showLoading()
                val res = withContext(Dispatchers.IO) {
                    getHttpManager().post<Map<String, Any?>>("finance/assistcheck/del", mapOf("uid" to uid, "bsId" to bsId, "id" to state.value.id))
                }
                // Success is decided by responseCode, which reads "code" and falls back to
                // "status".
                if (responseCode(res) == 200) {
                    Uni.showToast("删除成功")
                    // This runs inside the try, so the loading indicator in finally is hidden only
                    // after the one-second delay and onBack.
                    closeAfterSuccess()
                } else {
                    // Shows the server's msg when it is a non-blank string or number, else the
                    // default failure text.
                    Uni.showToast(asString(res["msg"], "删除失败"))
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so coroutine cancellation is not reported as a network
                // error.
                if (e is CancellationException) throw e
                logger.error("[AssistcheckCreateCustom] delete failed", e.message ?: "")
                Uni.showToast("网络异常，请稍后再试")
            } finally {
                Uni.hideLoading()
            }
        }
    }

    // Closes the keyboard first so the modal is not covered; new records (id not above 0) get no
    // dialog at all.
    fun requestDelete() {
        Uni.hideKeyboard()
        if (state.value.id <= 0L) return
        Uni.showModal(title = "提示", content = "确定删除吗？", showCancel = true, cancelText = "取消", confirmText = "确定") { result ->
            if (result.confirm) deleteCustom()
        }
    }

    // Validation happens inside the coroutine in order: code, then name, each trimmed, stopping at
    // the first failure with its toast.
    fun save() {
        scope.launch {
            Uni.hideKeyboard()
            if (state.value.num.trim().isBlank()) {
                Uni.showToast("请填写编码")
                return@launch
            }
            if (state.value.name.trim().isBlank()) {
                Uni.showToast("请填写名称")
                return@launch
            }
            val uid = getUserService().runtimeUserId.takeIf { it > 0L } ?: return@launch
            val bsId = state.value.bsId.takeIf { it > 0L } ?: getBooksetManagerService().currentBsId
            // typeId comes from itemObj.id; without it the save is dropped silently, like the uid
            // and bsId checks.
            if (bsId <= 0L || state.value.typeId <= 0L) return@launch
            try {
                Uni.showLoading("正在保存...")
                val res = withContext(Dispatchers.IO) {
                    // The same endpoint serves create and edit; id is 0 for a new record and props
                    // goes as a JSON string built from the whole form.
                    getHttpManager().post<Map<String, Any?>>(
                        "finance/assistcheck/edit",
                        mapOf("uid" to uid, "bsId" to bsId, "typeId" to state.value.typeId, "id" to state.value.id, "props" to toSavePropsJson(state.value))
                    )
                }
                if (responseCode(res) == 200) {
                    Uni.showToast("保存成功")
                    closeAfterSuccess()
                } else {
                    Uni.showToast(asString(res["msg"], "保存失败"))
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                logger.error("[AssistcheckCreateCustom] save failed", e.message ?: "")
                Uni.showToast("网络异常，请稍后再试")
            } finally {
                Uni.hideLoading()
            }
        }
    }

    // Only state.value and method references cross into the screen, so the child composables stay
    // stateless.
    CreateCustomScreen(
        state = state.value,
        safeAreaBottom = safeAreaBottom,
        onBack = onBack,
        onNumChange = ::setNum,
        onNameChange = ::setName,
        onChildFieldChange = ::setChildField,
        onPhoneChange = ::setPhone,
        onPhoneBlur = { validatePhone(state.value.phone) },
        onCommentChange = ::setComment,
        onStatusClick = ::toggleStatus,
        onSave = ::save,
        onDelete = ::requestDelete
    )
}

@Composable
private fun CreateCustomScreen(
    state: CreateCustomFormState,
    safeAreaBottom: androidx.compose.ui.unit.Dp,
    onBack: () -> Unit,
    onNumChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onChildFieldChange: (Int, String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPhoneBlur: () -> Unit,
    onCommentChange: (String) -> Unit,
    onStatusClick: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // The unsaved-changes flag is derived from a snapshot of the current state, and choosing
        // to save from the nav bar reuses the same save routine as the footer.
        NavBar(
            title = state.navTitle,
            onBackClick = onBack,
            confirmUnsavedChanges = rememberHasUnsavedChanges(snapshot = state),
            onSaveUnsavedChanges = onSave
        )
        // weight(1f) lets the list take the space left between the nav bar and the footer, keeping
        // the footer pinned at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            item {
                Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
                    FormTextRow("编码", state.num, "请输入", 9, onValueChange = onNumChange)
                    FormTextRow("客户名称", state.name, "请输入", 9, onValueChange = onNameChange)
                    // Extra fields are keyed by their list index, which setChildField uses to
                    // update the matching entry.
                    state.childFields.forEachIndexed { index, field ->
                        FormTextRow(field.name, field.value, "请输入", 9, onValueChange = { onChildFieldChange(index, it) })
                    }
                    // The number keyboard is only a hint; setPhone still removes any non-digit
                    // characters that arrive.
                    FormTextRow("手机", state.phone, "请输入", 11, keyboardType = KeyboardType.Number, onBlur = onPhoneBlur, onValueChange = onPhoneChange)
                    FormTextRow("备注", state.comment, "填写备注说明", 10, onValueChange = onCommentChange)
                    // The toggle shows on only for the exact string "true".
                    StatusRow(isUsing = state.isUsing == "true", onClick = onStatusClick)
                }
            }
            item { CreateCustomSpacer() }
        }
        ActionFooter(state.id, safeAreaBottom, onSave, onDelete)
    }
}

@Composable
private fun FormTextRow(label: String, value: String, placeholder: String, maxLength: Int, keyboardType: KeyboardType = KeyboardType.Text, onBlur: (() -> Unit)? = null, onValueChange: (String) -> Unit) {
    // Tracks the last focus value seen so onBlur runs only on a focused-to-unfocused change; the
    // first callback with isFocused false matches the initial false and is ignored.
    var hasFocus by remember { mutableStateOf(false) }
    Row(modifier = Modifier.fillMaxWidth().height(45.dp).background(colorResource(R.color.color_FFFFFF)).padding(start = 15.dp, end = 15.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        val fontSize = getDisplayService().getFontSize(15f).sp
        Text(label, color = colorResource(R.color.color_454545), fontSize = fontSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Input is cut to maxLength before the caller sees it, so excess pasted text is dropped
        // here.
        BasicTextField(value = value, onValueChange = { onValueChange(it.take(maxLength)) }, modifier = Modifier.weight(1f).height(45.dp).padding(start = 16.dp).onFocusChanged { if (hasFocus != it.isFocused) { hasFocus = it.isFocused; if (!it.isFocused) onBlur?.invoke() } }, textStyle = TextStyle(color = colorResource(R.color.color_454545), fontSize = fontSize, textAlign = TextAlign.End), keyboardOptions = KeyboardOptions(keyboardType = keyboardType), singleLine = true, decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.CenterEnd) {
                // Whitespace-only values count as blank, so the placeholder draws behind the
                // spaces.
                if (value.isBlank()) Text(placeholder, color = colorResource(R.color.color_A9A9A9), fontSize = fontSize, textAlign = TextAlign.End)
                inner()
            }
        })
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun StatusRow(isUsing: Boolean, onClick: () -> Unit) {
    // A private interaction source lets the row swap to the pressed colour while indication is
    // turned off.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value
    val fontSize = getDisplayService().getFontSize(15f).sp
    Row(modifier = Modifier.fillMaxWidth().height(45.dp).background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF)).clickable(interactionSource = interactionSource, indication = null, onClick = onClick).padding(start = 15.dp, end = 15.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("是否启用", color = colorResource(R.color.color_454545), fontSize = fontSize)
        Image(painter = painterResource(if (isUsing) R.drawable.toggle2 else R.drawable.toggle1), contentDescription = null, modifier = Modifier.size(37.5.dp, 22.5.dp))
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun ActionFooter(formId: Long, safeAreaBottom: androidx.compose.ui.unit.Dp, onSave: () -> Unit, onDelete: () -> Unit) {
    // With no safe-area inset the footer gets 10dp bottom padding and a height of 54 + 20 = 74dp;
    // with a 34dp inset both use it, giving 34dp padding and 88dp height.
    val footerPaddingBottom = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val footerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(modifier = Modifier.fillMaxWidth().height(footerHeight).background(colorResource(R.color.color_FFFFFF)).padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = footerPaddingBottom), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Existing records (id above 0) get modify and delete buttons sharing the width
            // equally; new records get a single save button.
            if (formId > 0L) {
                ActionButton("修改", colorResource(R.color.color_F68B00), Modifier.weight(1f), onSave)
                ActionButton("删除", colorResource(R.color.color_C40000), Modifier.weight(1f), onDelete)
            } else {
                ActionButton("保存", colorResource(R.color.color_C40000), Modifier.weight(1f), onSave)
            }
        }
    }
}

@Composable
private fun ActionButton(text: String, color: androidx.compose.ui.graphics.Color, modifier: Modifier, onClick: () -> Unit) {
    // Each button keeps its own interaction source so only the pressed button changes colour.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value
    Row(modifier = modifier.height(42.dp).clip(RoundedCornerShape(42.dp)).background(if (pressed) colorResource(R.color.color_pressed) else color).clickable(interactionSource = interactionSource, indication = null, onClick = onClick), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = colorResource(R.color.color_save_text), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * itemObj describes the customer type and its props; item holds the record being edited, if any.
 */
private fun toCreateCustomFormState(form: Map<String, Any?>): CreateCustomFormState {
    val itemObj = asMap(form["itemObj"]) ?: emptyMap()
    val item = asMap(form["item"])
    val typeId = asLong(itemObj["id"])
    // asString also falls back when type is a blank string, not only when it is missing.
    val type = asString(itemObj["type"], "共用")
    val formId = asLong(item?.get("id"))
    val lastNum = asString(form["lastNum"])
    // The code is taken from the item, else from lastNum, else "1", each step skipping blank
    // strings.
    val defaultNum = asString(item?.get("num")).ifBlank { lastNum.ifBlank { "1" } }
    return CreateCustomFormState(
        navTitle = if (formId > 0L) "编辑$type" else "新增$type",
        bsId = getBooksetManagerService().currentBsId,
        event = asString(form["event"]),
        typeId = typeId,
        id = formId,
        num = defaultNum,
        name = asString(item?.get("name")),
        comment = asString(item?.get("comment")),
        isUsing = asBoolText(item?.get("isUsing")),
        phone = asString(item?.get("phone")),
        childFields = asRecordList(itemObj["props"]).mapNotNull { prop ->
            val key = asString(prop["prop"])
            // A prop is dropped when its key is blank or is one of the fixed keys; its value is
            // read from item under the same key, defaulting to "".
            if (key.isBlank() || key in FIXED_PROPS) null else CreateCustomChildFieldState(asString(prop["name"]), key, asString(item?.get(key)))
        }
    )
}

/**
 * The six fixed keys are written first; child props can never overwrite them because fixed keys
 * are filtered out, and duplicate child keys keep the last value put.
 */
private fun toSavePropsJson(form: CreateCustomFormState): String {
    val props = JSONObject()
        .put("id", form.id)
        .put("num", form.num)
        .put("name", form.name)
        .put("comment", form.comment)
        .put("isUsing", form.isUsing)
        .put("phone", form.phone)
    form.childFields.forEach { field -> if (field.prop.isNotBlank() && field.prop !in FIXED_PROPS) props.put(field.prop, field.value) }
    return props.toString()
}

/**
 * linkedMapOf keeps insertion order, so listeners see the fixed keys first and child props after
 * them in list order.
 */
private fun toModifyEventData(form: CreateCustomFormState): Map<String, Any?> = linkedMapOf<String, Any?>(
    "id" to form.id,
    "num" to form.num,
    "name" to form.name,
    "comment" to form.comment,
    "isUsing" to form.isUsing,
    "phone" to form.phone
).apply { form.childFields.forEach { field -> if (field.prop.isNotBlank() && field.prop !in FIXED_PROPS) put(field.prop, field.value) } }

/**
 * Reads "code" first and uses "status" only as its default, so {"status":"200"} yields 200 and a
 * response with neither yields 0.
 */
private fun responseCode(response: Map<String, Any?>): Int = asInt(response["code"], asInt(response["status"]))
private fun toMap(obj: JSONObject): Map<String, Any?> = obj.keys().asSequence().associateWith { toJsonValue(obj.opt(it)) }
private fun toListValue(array: JSONArray): List<Any?> = (0 until array.length()).map { toJsonValue(array.opt(it)) }
/**
 * Converts nested JSON recursively and maps JSONObject.NULL to Kotlin null, so callers never see
 * the JSON null sentinel.
 */
private fun toJsonValue(value: Any?): Any? = when (value) { null, JSONObject.NULL -> null; is JSONObject -> toMap(value); is JSONArray -> toListValue(value); else -> value }
/**
 * Keys of any map are stringified; a string is parsed as a JSON object, and unparsable text or
 * other types give null.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) { is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }; is JSONObject -> toMap(value); is String -> runCatching { toMap(JSONObject(value)) }.getOrNull(); else -> null }
/**
 * Unlike asMap, unsupported or unparsable input gives an empty list rather than null.
 */
private fun asListValue(value: Any?): List<Any?> = when (value) { is List<*> -> value; is Array<*> -> value.toList(); is JSONArray -> toListValue(value); is String -> runCatching { toListValue(JSONArray(value)) }.getOrElse { emptyList() }; else -> emptyList() }
/**
 * Items that are not map-like are skipped, not reported.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> = asListValue(value).mapNotNull { asMap(it) }
/**
 * Numbers keep their own text, so 12.0 becomes "12.0"; objects of other types fall back to the
 * default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String = when (value) { null, JSONObject.NULL -> defaultValue; is String -> value.ifBlank { defaultValue }; is Number, is Boolean -> value.toString(); else -> defaultValue }
/**
 * Decimal strings are truncated: "12.7" fails toLongOrNull, parses as 12.7 and becomes 12.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) { is Number -> value.toLong(); is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue; is Boolean -> if (value) 1L else 0L; else -> defaultValue }
private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) { is Number -> value.toInt(); is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue; is Boolean -> if (value) 1 else 0; else -> defaultValue }
/**
 * The string check is case-sensitive, so "TRUE" gives "false"; numbers are truncated first, so 0.5
 * becomes 0 and gives "false".
 */
private fun asBoolText(value: Any?): String = when (value) { is Boolean -> if (value) "true" else "false"; is Number -> if (value.toInt() != 0) "true" else "false"; is String -> if (value == "true" || value == "1") "true" else "false"; else -> "false" }
