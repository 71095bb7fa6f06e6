/*
 * Shows and edits the opening-balance figures of one subject in a book set, built from loosely
 * typed route params, and saves them to the server. The route map is parsed once into
 * BalanceDetailRouteData, whose form becomes local Compose state; the amount rows rewrite that
 * state through sanitizeDecimalInput on every keystroke. Saving starts from the NavBar's
 * unsaved-changes hook or the footer button, runs save in the composition's coroutine scope, and
 * ends by firing the route's event and calling onBack. The as* helpers at the bottom turn Map,
 * JSONObject, JSONArray and string values into typed fields, using defaults instead of failing.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.detail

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Modal body shown by showLockTip whenever the route marks the subject as not editable.
 */
private const val LOCK_TIP = "当前账套已有结账，无法再设置期初余额，请反结账之后再操作。"

/**
 * Page entry point; params is the raw route map and onBack is called after a successful save.
 */
@Composable
fun BalanceDetailPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val logger = remember { Logger("BalanceDetail") }
    val scope = rememberCoroutineScope()
    val initData = remember(params) { params.toBalanceDetailRouteData() }
    val keyboardBottomPadding = customKeyboardSafeAreaBottom()
    // Read once per composition lifetime, so a user change while the page is open is not picked
    // up.
    val userId = remember { userService.getRuntimeUserId() }
    // Starts from the service's current book set and is re-read whenever params changes; save also
    // writes its resolved id back here through onAfterSave.
    var bsId by remember { mutableStateOf(booksetManagerService.currentBsId) }
    // Keyed on initData so a new route payload replaces the form and discards local edits.
    var form by remember(initData) { mutableStateOf(initData.form) }

    LaunchedEffect(params) {
        bsId = booksetManagerService.currentBsId
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val hasUnsavedChanges = rememberHasUnsavedChanges(form)
        // bsId and form are passed as lambdas, so save reads their values when it runs; the
        // request body is taken from the form at send time, not at tap time.
        val handleSave: () -> Unit = {
            scope.launch {
                save(
                    userId = userId,
                    data = initData,
                    logger = logger,
                    bsId = { bsId },
                    currentForm = { form },
                    onAfterSave = { onSaved -> bsId = onSaved },
                    onBack = onBack,
                )
            }
        }

        NavBar(
            title = form.name,
            confirmUnsavedChanges = hasUnsavedChanges,
            onSaveUnsavedChanges = handleSave,
            onBackClick = onBack,
        )

        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .background(colorResource(R.color.color_F0F0F0)),
            ) {
                // Blank parts are dropped before joining: code "1001" with a blank name shows just
                // "1001".
                DetailValueRow(
                    label = "科目编码/名称",
                    value = listOf(form.code, form.name).filter { it.isNotBlank() }.joinToString(" "),
                    onClick = { showLockTip(initData) },
                )
                // When uptAuth is false this row turns read-only and a tap shows the lock modal
                // instead; the same holds for the jie and dai rows below.
                DetailAmountRow(
                    label = "期初余额",
                    value = form.balance,
                    editable = initData.uptAuth,
                    onValueChange = { value -> form = form.copy(balance = sanitizeDecimalInput(value)) },
                    onLockedClick = { showLockTip(initData) },
                )
                DetailAmountRow(
                    label = "借方累计",
                    value = form.jie,
                    editable = initData.uptAuth,
                    onValueChange = { value -> form = form.copy(jie = sanitizeDecimalInput(value)) },
                    onLockedClick = { showLockTip(initData) },
                )
                DetailAmountRow(
                    label = "贷方累计",
                    value = form.dai,
                    editable = initData.uptAuth,
                    onValueChange = { value -> form = form.copy(dai = sanitizeDecimalInput(value)) },
                    onLockedClick = { showLockTip(initData) },
                )
                // Derived on each recomposition from balance, jie, dai and orien; yearStartBalance
                // returns "" for zero, which is displayed as "0".
                DetailValueRow("年初余额", form.yearStartBalance().ifBlank { "0" }, onClick = { showLockTip(initData) })
                // orien 0 picks the first label; any other value, not only 1, picks the second.
                DetailValueRow("余额方向", if (form.orien == 0) "借" else "贷", onClick = { showLockTip(initData) })
                Spacer(Modifier.fillMaxWidth().height(100.dp))
            }

            // The footer save button appears only for subjects without children; the NavBar save
            // path does not check this.
            if (form.children.isEmpty()) {
                DetailFooter(
                    safeAreaBottom = keyboardBottomPadding,
                    onSave = handleSave,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }
}

/**
 * Returns true when editing is allowed; otherwise shows the modal and returns false. Rows ignore
 * the result, while save uses it as a gate.
 */
private fun showLockTip(data: BalanceDetailRouteData): Boolean {
    if (data.uptAuth) return true
    Uni.showModal(
        title = "提示",
        content = LOCK_TIP,
        showCancel = false,
        cancelText = "取消",
        confirmText = "确定",
    )
    return false
}

/**
 * Does nothing past the gate when uptAuth is false, and never sends a request without a positive
 * user id and book set id.
 */
private suspend fun save(
    userId: Long,
    data: BalanceDetailRouteData,
    logger: Logger,
    bsId: () -> Long,
    currentForm: () -> BalanceDetailForm,
    onAfterSave: (Long) -> Unit,
    onBack: () -> Unit,
) {
    if (!showLockTip(data)) return
    // Takes the first positive id in order: page state, the form's bsId, then the service's
    // current id. Example: state 0 and form.bsId 12 gives 12.
    val targetBsId = bsId().takeIf { it > 0L } ?: currentForm().bsId.takeIf { it > 0L } ?: booksetManagerService.currentBsId
    // Runs before validation, so page state takes the resolved id even when it is not positive.
    onAfterSave(targetBsId)
    if (userId <= 0L || targetBsId <= 0L) {
        Uni.showToast("用户信息异常，请稍后再试")
        return
    }

    try {
        Uni.showLoading("正在保存...")
        // Only the HTTP call runs on the IO dispatcher; loading, toasts and navigation stay on the
        // caller's context.
        val result = withContext(Dispatchers.IO) {
            val form = currentForm()
            httpManager.post<Map<String, Any?>>(
                "finance/subject/balance/init",
                mapOf(
                    "uid" to userId,
                    "bsId" to targetBsId,
                    "code" to form.code,
                    "balance" to form.balance,
                    "jie" to form.jie,
                    "dai" to form.dai,
                ),
            )
        }
        Uni.hideLoading()
        // Any code other than 200, including 0 when the response has neither "code" nor "status",
        // counts as failure, and "msg" is shown or a default text if it is missing.
        if (result.responseCode() != 200) {
            Uni.showToast(result["msg"].asString("保存失败"))
            return
        }
        Uni.showToast("保存成功")
        delay(1000L)
        // The payload nests the form under target.data, the same shape toBalanceDetailRouteData
        // accepts.
        if (data.eventName.isNotBlank()) {
            EventUtil.fire(
                data.eventName,
                mapOf("target" to mapOf("data" to currentForm().toEventData())),
            )
        }
        onBack()
    } catch (exception: CancellationException) {
        Uni.hideLoading()
        throw exception
    } catch (exception: Exception) {
        // Logs the message, or the exception itself when it has no message, then reports a generic
        // network error.
        logger.error("[BalanceDetail] save failed", exception.message ?: exception)
        Uni.hideLoading()
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Always clickable; the Boolean result of onClick is discarded to fit DetailRow's Unit callback.
 */
@Composable
private fun DetailValueRow(
    label: String,
    value: String,
    onClick: () -> Boolean,
) {
    DetailRow(label = label, onClick = { onClick() }) {
        Text(
            text = value,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_454545),
            fontSize = displayService.getFontSize(15f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Editable rows host an input with no row click; locked rows show a blank value as "0" and route
 * taps to onLockedClick.
 */
@Composable
private fun DetailAmountRow(
    label: String,
    value: String,
    editable: Boolean,
    onValueChange: (String) -> Unit,
    onLockedClick: () -> Boolean,
) {
    if (editable) {
        DetailRow(label = label) {
            AmountInput(value = value, onValueChange = onValueChange)
        }
    } else {
        DetailValueRow(label = label, value = value.ifBlank { "0" }, onClick = onLockedClick)
    }
}

/**
 * Pressed state comes from the shared interaction source and only recolors the background, since
 * indication is null. With no onClick, no clickable is attached and the row never shows as
 * pressed. The label takes weight 1 and the trailing slot 1.4.
 */
@Composable
private fun DetailRow(
    label: String,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val clickModifier = if (onClick == null) Modifier else Modifier.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
            .then(clickModifier)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_454545),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Box(modifier = Modifier.weight(1.4f).padding(start = 12.dp), contentAlignment = Alignment.CenterEnd) {
            trailing()
        }
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

/**
 * Cuts input to 10 characters before the caller sanitizes it, so "123456789.12" arrives as
 * "123456789." even though sanitizeDecimalInput would allow two fraction digits.
 */
@Composable
private fun AmountInput(
    value: String,
    onValueChange: (String) -> Unit,
) {
    val textColor = colorResource(R.color.color_454545)
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    BasicTextField(
        value = value,
        onValueChange = { next -> onValueChange(next.take(10)) },
        modifier = Modifier
            .fillMaxWidth()
            .height(31.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .padding(horizontal = 7.5.dp),
        textStyle = TextStyle(color = textColor, fontSize = displayService.getFontSize(15f).sp, textAlign = TextAlign.End),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
                // The grey "0" placeholder is drawn under the inner text field only while the
                // value is blank.
                if (value.isBlank()) {
                    Text(
                        text = "0",
                        color = placeholderColor,
                        fontSize = displayService.getFontSize(15f).sp,
                        textAlign = TextAlign.End,
                    )
                }
                innerTextField()
            }
        },
    )
}

/**
 * With no safe-area inset, the row is 74dp tall with 6dp top and 10dp bottom padding. With a 34dp
 * inset it is 88dp tall and uses the inset as bottom padding.
 */
@Composable
private fun DetailFooter(
    safeAreaBottom: Dp,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val safeBottom = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    val footerHeight = 54.dp + (if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Column(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier.fillMaxWidth().height(footerHeight).padding(top = 6.dp, bottom = safeBottom),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(42.dp))
                    .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_C40000))
                    .clickable(interactionSource = interactionSource, indication = null, onClick = onSave),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "保存设置",
                    color = colorResource(R.color.color_save_text),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// Route params may carry the subject either directly, under "target.data", or under an "item" entry.
private fun Map<String, Any?>.toBalanceDetailRouteData(): BalanceDetailRouteData {
    // Uses target.data when it converts to a map, including a JSON object string; otherwise the
    // params themselves.
    val payload = this["target"].asMap()?.get("data").asMap() ?: this
    // An "item" entry takes precedence over fields at the payload's top level.
    val baseForm = payload["item"].asMap()?.toBalanceDetailForm() ?: payload.toBalanceDetailForm()
    // Only a new subject (id 0) takes num from lastNum; existing subjects keep their own num.
    val form = if (baseForm.id == 0L && payload["lastNum"] != null) {
        baseForm.copy(num = payload["lastNum"].asString())
    } else {
        baseForm
    }
    val eventName = payload["event"].asString()
    // Editing is allowed when uptAuth is absent or cannot be read.
    val uptAuth = payload["uptAuth"].asBoolean(true)
    return BalanceDetailRouteData(
        eventName,
        uptAuth,
        form.copy(
            balance = form.balance.ifBlank { "" },
            jie = form.jie.ifBlank { "" },
            dai = form.dai.ifBlank { "" },
        ),
    )
}

/**
 * Arguments are positional, so their order must match the BalanceDetailForm constructor; children
 * are parsed recursively and entries that are not maps are dropped.
 */
private fun Map<String, Any?>.toBalanceDetailForm(): BalanceDetailForm {
    return BalanceDetailForm(
        this["id"].asLong(),
        this["bsId"].asLong(),
        this["type"].asInt(),
        this["parent"].asString(),
        this["code"].asString(),
        this["name"].asString(),
        this["key"].asString(),
        this["orien"].asInt(),
        this["balance"].asString(),
        this["jie"].asString(),
        this["dai"].asString(),
        this["isAc"].asBoolean(),
        this["acIds"].asList(),
        this["acIgnore"].asList(),
        this["isCst"].asBoolean(),
        this["status"].asBoolean(),
        this["children"].asList().mapNotNull { item -> item.asMap()?.toBalanceDetailForm() },
        this["num"].asString(),
    )
}

/**
 * Example: orien 0, balance "100", jie "30", dai "10" gives 100 + 10 - 30 = "80.00". Unparsable
 * amounts count as 0, Locale.US keeps a dot as separator, and an exact zero returns "".
 */
private fun BalanceDetailForm.yearStartBalance(): String {
    val value = when (orien) {
        0 -> balance.asDouble() + dai.asDouble() - jie.asDouble()
        1 -> balance.asDouble() + jie.asDouble() - dai.asDouble()
        else -> 0.0
    }
    return if (value == 0.0) "" else String.format(Locale.US, "%.2f", value)
}

/**
 * Writes the same keys toBalanceDetailForm reads, recursing into children, so listeners get the
 * parser's shape back.
 */
private fun BalanceDetailForm.toEventData(): Map<String, Any?> {
    return mapOf(
        "id" to id,
        "bsId" to bsId,
        "type" to type,
        "parent" to parent,
        "code" to code,
        "name" to name,
        "key" to key,
        "orien" to orien,
        "balance" to balance,
        "jie" to jie,
        "dai" to dai,
        "isAc" to isAc,
        "acIds" to acIds,
        "acIgnore" to acIgnore,
        "isCst" to isCst,
        "status" to status,
        "children" to children.map { it.toEventData() },
        "num" to num,
    )
}

// Keeps an optional leading minus, up to 9 integer digits and up to 2 fraction digits.
private fun sanitizeDecimalInput(rawValue: String): String {
    // Traces: "0012.345" gives "12.34"; "-.5a" gives "-0.5"; "1.2.3" gives "1.23"; a lone "-"
    // stays "-"; "0" gives "" because leading zeros are stripped.
    val raw = rawValue.trim()
    if (raw.isEmpty()) return ""

    // A leading "." gets a zero before the sign is looked at, so only a "-" at index 0 counts as a
    // sign, and "1-2" becomes "12".
    val cleaned = raw.replace(Regex("[^\\d.\\-]"), "")
        .let { text -> if (text.startsWith(".")) "0$text" else text }
    val sign = if (cleaned.startsWith("-")) "-" else ""
    val unsigned = cleaned.replace("-", "")
    val dotIndex = unsigned.indexOf('.')
    val integerPart = if (dotIndex >= 0) unsigned.substring(0, dotIndex) else unsigned
    val fractionPart = if (dotIndex >= 0) unsigned.substring(dotIndex + 1) else ""

    // Leading zeros are removed before the 9-digit cap, and an empty integer part becomes "0" only
    // when a dot follows.
    val normalizedInteger = integerPart
        .filter { it.isDigit() }
        .trimStart('0')
        .take(9)
        .ifEmpty { if (dotIndex >= 0) "0" else "" }

    return if (dotIndex >= 0) {
        val normalizedFraction = fractionPart
            .filter { it.isDigit() }
            .take(2)
        "$sign$normalizedInteger.$normalizedFraction"
    } else {
        "$sign$normalizedInteger"
    }
}

/**
 * Prefers "code" and falls back to "status": {"status": 200} gives 200, and a map with neither
 * gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * Uses a linked map so key order follows the object's iterator; nested objects and arrays are
 * converted too.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> opt(index).toJsonValue() }
}

/**
 * Maps JSONObject.NULL to null so callers only need one null check.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Map keys are stringified and values normalized; a string that does not parse as a JSON object,
 * like any other type, gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> "$key" to value.toJsonValue() }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Returns an empty list, not null, for anything that is not a collection, a JSONArray or a JSON
 * array string.
 */
private fun Any?.asList(): List<Any?> {
    return when (this) {
        is Collection<*> -> map { item -> item.toJsonValue() }
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Blank strings give the default; numbers use toString, so a Double 12.0 becomes "12.0".
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this.ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Numbers are true only when toInt() is 1, so 2 is false; strings are true only for "1" or "true"
 * in any case.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() == 1
        is String -> this == "1" || equals("true", ignoreCase = true)
        else -> defaultValue
    }
}

/**
 * Trims before parsing and gives 0.0 for blank or non-numeric text.
 */
private fun String.asDouble(): Double = trim().toDoubleOrNull() ?: 0.0
