/*
 * Shows a form for creating or editing one assistcheck record and posts it to the
 * finance/assistcheck/edit or finance/assistcheck/del endpoint. The incoming params first pass
 * through routePayload, which may swap in a payload from AssistcheckRoutePayloadCache.
 * toCreateCashFormState then turns that payload into a CreateCashFormState, which
 * ComponentsCreateCashCreateCash holds in Compose state. CreateCashScreen and its row composables
 * only render that state and report edits back through callbacks, which copy the state with the
 * text truncated. After a successful save or delete the screen waits one second, fires the form's
 * event with the current field values when an event name was given, and then calls onBack. The asX
 * helpers coerce loosely typed map, JSON and string values, so missing or malformed params fall
 * back to defaults.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_cash

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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

import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.customKeyboardSafeAreaBottom
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.assistcheck.components.AssistcheckRoutePayloadCache

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Key for AssistcheckRoutePayloadCache.latest lookups in routePayload; only payloads stored under
 * this exact string are found.
 */
private const val ROUTE_CREATE_CASH = "pages/bookset/assistcheck/components/create-cash/create-cash"

/**
 * Owns the form state and the save and delete coroutines, and hands plain values and callbacks to
 * the stateless CreateCashScreen.
 */
@Composable
fun ComponentsCreateCashCreateCash(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    val logger = remember { Logger("AssistcheckCreateCash") }
    val scope = rememberCoroutineScope()
    val keyboardBottom = customKeyboardSafeAreaBottom()

    // Keyed on params, so a new params object discards any typed edits and rebuilds the state from
    // the resolved payload.
    var form by remember(params) { mutableStateOf(toCreateCashFormState(params)) }

    // Runs after the first composition and after every change of params, assigning a freshly
    // parsed state again; edits made before it runs are replaced.
    LaunchedEffect(params) { form = toCreateCashFormState(params) }

    // Every field callback goes through here, replacing the whole state object so Compose sees a
    // new value and recomposes.
    fun update(block: (CreateCashFormState) -> CreateCashFormState) {
        form = block(form)
    }

    // Reads form once so every value comes from one snapshot; the data is nested as target.data,
    // which is the same shape toCreateCashFormState accepts back as an edit item through
    // payload["target"]["data"].
    fun emitModifyEvent() {
        val currentForm = form
        if (currentForm.event.isBlank()) return
        EventUtil.fire(currentForm.event, mapOf("target" to mapOf("data" to toModifyEventData(currentForm))))
    }

    // The event fires only after the one-second delay, so a cancellation during the delay would
    // skip it; both callers catch that case and fire the event themselves.
    suspend fun closeAfterSuccess() {
        delay(1000)
        emitModifyEvent()
        onBack()
    }

    // Uses form.bsId when it is positive and otherwise the current bookset, e.g. bsId 0 with
    // currentBsId 7 sends 7; with no user, no bookset or an unsaved record (id 0) it returns
    // without any toast.
    suspend fun deleteCash() {
        val uid = userService.runtimeUserId
        val bsId = form.bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
        if (uid <= 0L || bsId <= 0L || form.id <= 0L) return
        try {
            Uni.showLoading()
            val result = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    url = "finance/assistcheck/del",
                    data = mapOf(
                        "uid" to uid,
                        "bsId" to bsId,
                        "id" to form.id
                    )
                )
            }
            // Success is judged only by code or status equal to 200; any other response shows the
            // server's msg or a fixed fallback text.
            if (responseCode(result) == 200) {
                Uni.showToast("删除成功")
                // If the scope is cancelled during the delay, the event is still fired so
                // listeners learn of the deletion, but onBack is not called.
                try {
                    closeAfterSuccess()
                } catch (error: CancellationException) {
                    emitModifyEvent()
                    throw error
                }
            } else {
                Uni.showToast(asString(result["msg"], "删除失败"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.error("[AssistcheckCreateCash] delete failed", error.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            // Because closeAfterSuccess runs inside the try, on success the loading state is
            // hidden only after the one-second delay, and it is also hidden on cancellation.
            Uni.hideLoading()
        }
    }

    // Only existing records (positive id) can be deleted; confirming launches deleteCash in the
    // composable's scope, so leaving the screen cancels it.
    fun requestDelete() {
        Uni.hideKeyboard()
        if (form.id <= 0L) return
        Uni.showModal(
            title = "提示",
            content = "确定删除吗？",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定"
        ) { result ->
            if (result.confirm) {
                scope.launch { deleteCash() }
            }
        }
    }

    // num and name are checked after trimming, so whitespace-only input fails with a toast; the
    // values are still sent untrimmed.
    suspend fun saveCash() {
        Uni.hideKeyboard()
        if (form.num.trim().isBlank()) {
            Uni.showToast("请填写编码")
            return
        }
        if (form.name.trim().isBlank()) {
            Uni.showToast("请填写名称")
            return
        }

        val uid = userService.runtimeUserId
        val bsId = form.bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
        // Unlike deleteCash, a record id of 0 is allowed here and is sent as "id" 0 for a new
        // record, but a non-positive typeId stops the save silently.
        if (uid <= 0L || bsId <= 0L || form.typeId <= 0L) return

        try {
            Uni.showLoading("正在保存...")
            val result = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    url = "finance/assistcheck/edit",
                    data = mapOf(
                        "uid" to uid,
                        "bsId" to bsId,
                        "typeId" to form.typeId,
                        "id" to form.id,
                        "props" to toSavePropsJson(form)
                    )
                )
            }
            if (responseCode(result) == 200) {
                Uni.showToast("保存成功")
                try {
                    closeAfterSuccess()
                } catch (error: CancellationException) {
                    emitModifyEvent()
                    throw error
                }
            } else {
                Uni.showToast(asString(result["msg"], "保存失败"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.error("[AssistcheckCreateCash] save failed", error.message ?: "")
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            Uni.hideLoading()
        }
    }

    // The take limits repeat FormTextRow's truncation, e.g. a pasted 12-character name keeps its
    // first 9 characters; comment alone allows 10.
    CreateCashScreen(
        form = form,
        safeAreaBottom = keyboardBottom,
        onBack = onBack,
        onNumChange = { value -> update { current -> current.copy(num = value.take(9)) } },
        onNameChange = { value -> update { current -> current.copy(name = value.take(9)) } },
        onTypeChange = { value -> update { current -> current.copy(type = value.take(9)) } },
        onZjmChange = { value -> update { current -> current.copy(zjm = value.take(9)) } },
        onCommentChange = { value -> update { current -> current.copy(comment = value.take(10)) } },
        onStatusClick = {
            update { current -> current.copy(isUsing = if (current.isUsing == "true") "false" else "true") }
        },
        onSave = {
            scope.launch { saveCash() }
        },
        onDelete = { requestDelete() }
    )
}

/**
 * Stateless layout: a nav bar, a scrolling form and a fixed footer, with all changes sent back
 * through the callbacks.
 */
@Composable
private fun CreateCashScreen(
    form: CreateCashFormState,
    safeAreaBottom: Dp,
    onBack: () -> Unit,
    onNumChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onTypeChange: (String) -> Unit,
    onZjmChange: (String) -> Unit,
    onCommentChange: (String) -> Unit,
    onStatusClick: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // onSave is passed as the nav bar's save action for unsaved changes, so saving from there
        // runs the same validation and request as the footer button.
        NavBar(
            title = form.navTitle,
            onBackClick = onBack,
            onSaveUnsavedChanges = onSave,
            confirmUnsavedChanges = rememberHasUnsavedChanges(form)
        )

        // weight(1f) lets the list take the height left between the nav bar and the footer, so the
        // footer stays at the bottom while the form scrolls.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_FFFFFF)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    FormTextRow("现金流编码", form.num, "请输入", 9, onValueChange = onNumChange)
                    FormTextRow("现金流名称", form.name, "请输入", 9, onValueChange = onNameChange)
                    FormTextRow("现金流类别", form.type, "请输入", 9, onValueChange = onTypeChange)
                    FormTextRow("助记码", form.zjm, "请输入", 9, onValueChange = onZjmChange)
                    FormTextRow("备注", form.comment, "填写备注说明", 10, onValueChange = onCommentChange)
                    // The toggle is on only for the exact text "true".
                    StatusRow(form.isUsing == "true", onStatusClick)
                }
            }
            item { Spacer(modifier = Modifier.height(12.dp)) }
        }

        ActionFooter(
            formId = form.id,
            safeAreaBottom = safeAreaBottom,
            onSave = onSave,
            onDelete = onDelete
        )
    }
}

/**
 * One label and text field per row; input is cut to maxLength before the callback, and
 * keyboardType keeps its Text default at every call here.
 */
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_454545),
            fontSize = displayService.getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLength)) },
            singleLine = true,
            textStyle = TextStyle(
                color = colorResource(R.color.color_454545),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                .padding(start = 16.dp),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // Blank includes whitespace only, so a value of spaces still shows the
                    // placeholder, drawn in the same end-aligned Box beneath the field.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(15f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    inner()
                }
            }
        )
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

/**
 * Toggle row; since indication is null, the pressed colour from interactionSource is the only
 * touch feedback, and the whole row toggles on click.
 */
@Composable
private fun StatusRow(
    isUsing: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(
                if (pressed) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "是否启用",
            color = colorResource(R.color.color_454545),
            fontSize = displayService.getFontSize(15f).sp
        )
        // The picture alone shows the state: toggle2 when on, toggle1 when off.
        Image(
            painter = painterResource(if (isUsing) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier.size(width = 37.5.dp, height = 22.5.dp)
        )
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

/**
 * Footer height depends on the safe area: with safeAreaBottom 20dp the height is 54 + 20 = 74dp
 * with 20dp bottom padding; with 0dp it is a fixed 74dp with 10dp bottom padding.
 */
@Composable
private fun ActionFooter(
    formId: Long,
    safeAreaBottom: Dp,
    onSave: () -> Unit,
    onDelete: () -> Unit
) {
    val safeBottom = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (safeAreaBottom > 0.dp) 54.dp + safeAreaBottom else 74.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = safeBottom),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The button set depends only on formId, not on the edit title; a record with id 0
            // gets the single save button even if its title was built as an edit.
            if (formId > 0L) {
                ActionButton(
                    text = "修改",
                    color = colorResource(R.color.color_C40000),
                    modifier = Modifier.weight(1f),
                    onClick = onSave
                )
                ActionButton(
                    text = "删除",
                    color = colorResource(R.color.color_C40000),
                    modifier = Modifier.weight(1f),
                    onClick = onDelete
                )
            } else {
                ActionButton(
                    text = "保存",
                    color = colorResource(R.color.color_F68B00),
                    modifier = Modifier.weight(1f),
                    onClick = onSave
                )
            }
        }
    }
}

/**
 * Pill-shaped button whose background switches to the pressed colour while held, in place of a
 * ripple.
 */
@Composable
private fun ActionButton(
    text: String,
    color: androidx.compose.ui.graphics.Color,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(42.dp))
            .background(if (pressed) colorResource(R.color.color_pressed) else color)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Builds the initial state: itemObj supplies the category id and name, and the record being edited
 * comes from item, then form, then target.data. Example: no edit item, no num and lastNum "" give
 * num "1" and a "新增" title.
 */
private fun toCreateCashFormState(params: Map<String, Any?>): CreateCashFormState {
    val payload = routePayload(params)
    val item = asMap(payload["itemObj"]).orEmpty()
    val target = asMap(payload["target"])
    // target counts only when its data entry is non-null and can be read as a map.
    val eventItem = target?.takeIf { it["data"] != null }?.let { asMap(it["data"]) }
    val editItem = asMap(payload["item"]) ?: asMap(payload["form"]) ?: eventItem
    val categoryId = asLong(item["id"], asLong(payload["typeId"]))
    val categoryName = asString(item["type"]).ifBlank { asString(payload["type"], "现金流") }
    val editId = asLong(editItem?.get("id"), asLong(payload["id"]))
    // An edit item alone is enough to mark edit mode, even when it has no id.
    val isEdit = editItem != null || editId > 0L
    val title = if (isEdit) "编辑$categoryName" else "新增$categoryName"
    val lastNum = asString(payload["lastNum"])
    // Fallback order for num: edit item, payload num, lastNum used unchanged, then "1".
    val num = asString(editItem?.get("num")).ifBlank {
        asString(payload["num"]).ifBlank {
            lastNum.ifBlank { "1" }
        }
    }
    // The payload isUsing is used only when the edit item lacks the key or holds null; with
    // neither the state starts as "false".
    val rawUsing = editItem?.get("isUsing") ?: payload["isUsing"]
    return CreateCashFormState(
        navTitle = title,
        bsId = asLong(payload["bsId"], resolveRuntimeBooksetId()),
        event = asString(payload["event"]),
        typeId = categoryId,
        id = editId,
        num = num,
        name = asString(editItem?.get("name"), asString(payload["name"])),
        type = asString(editItem?.get("type"), asString(payload["type"])),
        zjm = asString(editItem?.get("zjm"), asString(payload["zjm"])),
        comment = asString(editItem?.get("comment"), asString(payload["comment"])),
        isUsing = asBoolText(rawUsing)
    )
}

// Resolves the actual page payload: a cached payload by key, the latest cached payload for this route,
// or a non-empty nested "param"/"routeParam"/"params" map.
private fun routePayload(payload: Map<String, Any?>): Map<String, Any?> {
    // An explicit cache key in the params wins over every other source.
    AssistcheckRoutePayloadCache.get(asString(payload["_assistcheckPayloadKey"]))?.let { return it }
    val latest = AssistcheckRoutePayloadCache.latest(ROUTE_CREATE_CASH)
    // When the params lack "item" and a latest cached payload exists, that cached payload is
    // returned even if the params carry itemObj or lastNum.
    if (payload.containsKey("item") || latest == null) {
        // Params that already hold page fields are used directly rather than searched for a nested
        // map.
        if (payload.containsKey("itemObj") || payload.containsKey("item") || payload.containsKey("lastNum")) {
            return payload
        }
        // Takes the first non-empty nested map in this key order; with none, the params are
        // returned unchanged.
        val nestedPayload = listOf("param", "routeParam", "params")
            .firstNotNullOfOrNull { key -> asMap(payload[key])?.takeIf { it.isNotEmpty() } }
            ?: return payload
        AssistcheckRoutePayloadCache.get(asString(nestedPayload["_assistcheckPayloadKey"]))?.let { return it }
        // The latest cached payload is returned only when the nested map has no "item"; otherwise
        // the nested map is used.
        return AssistcheckRoutePayloadCache.latest(ROUTE_CREATE_CASH)
            ?.takeIf { !nestedPayload.containsKey("item") } ?: nestedPayload
    }
    return latest
}

/**
 * Returns the current bookset id if positive, else the stored lastBooksetId, and 0 if reading
 * storage throws.
 */
private fun resolveRuntimeBooksetId(): Long {
    booksetManagerService.currentBsId.takeIf { it > 0L }?.let { return it }
    return runCatching {
        asLong(StorageUtil.getInstance().getSync("lastBooksetId", 0L), 0L)
    }.getOrDefault(0L)
}

/**
 * Field names and values match toModifyEventData, so the server and event listeners receive the
 * same values.
 */
private fun toSavePropsJson(form: CreateCashFormState): String {
    return JSONObject()
        .put("id", form.id)
        .put("num", form.num)
        .put("name", form.name)
        .put("type", form.type)
        .put("zjm", form.zjm)
        .put("comment", form.comment)
        .put("isUsing", form.isUsing)
        .toString()
}

/**
 * Plain map form of the same fields, passed as target.data in the fired event.
 */
private fun toModifyEventData(form: CreateCashFormState): Map<String, Any?> {
    return mapOf(
        "id" to form.id,
        "num" to form.num,
        "name" to form.name,
        "type" to form.type,
        "zjm" to form.zjm,
        "comment" to form.comment,
        "isUsing" to form.isUsing
    )
}

/**
 * Example: {"status": 200} gives 200, {"code": "200"} gives 200 by parsing the string, and a
 * response with neither gives 0, which is treated as failure.
 */
private fun responseCode(response: Map<String, Any?>): Int {
    return asInt(response["code"], asInt(response["status"], 0))
}

/**
 * Converts nested JSONObject values recursively and keeps key order through linkedMapOf; JSONArray
 * values are left unconverted.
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

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL becomes Kotlin null, so the asX helpers see a missing value and use
        // their defaults.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        else -> this
    }
}

/**
 * Map keys are turned into strings; a string is parsed as a JSON object, and text that is not a
 * JSON object gives null rather than an error.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Blank strings, maps, lists and nulls all give the default; numbers and booleans give their text,
 * e.g. 5 gives "5".
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value.ifBlank { defaultValue }
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Strings may hold decimals: "12.7" fails toLongOrNull, parses as 12.7 and truncates to 12; true
 * gives 1 and unparseable text gives the default.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong at Int width, e.g. "200.0" gives 200, so a string status code still matches
 * 200.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Only the exact strings "true" and "1", non-zero numbers and true map to "true"; "TRUE", null and
 * maps all give "false".
 */
private fun asBoolText(value: Any?): String {
    return when (value) {
        is Boolean -> if (value) "true" else "false"
        is Number -> if (value.toInt() != 0) "true" else "false"
        is String -> if (value == "true" || value == "1") "true" else "false"
        else -> "false"
    }
}
