/*
 * Shows a form where the user enters a loss reason and a summary for a customer, then sends them
 * back as an event when confirmed. Route params are parsed once per params value by
 * toLostSummaryRouteState, which accepts plain maps, JSONObject values or JSON strings, optionally
 * wrapped under "data", and coerces each field to a String, Long or Boolean with a default. The
 * two texts live in Compose state seeded from that route state. The top bar's right text and the
 * bottom button both call onConfirm, which emits the result at once or, when toApprove is set,
 * only after a confirmation modal; emitting fires EventUtil events and then navigates back.
 */
package cn.valrorio.book.pages.book.customer.lost_summary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import org.json.JSONObject

/**
 * Entry point that only delegates to CashbookCustomerLostSummaryLostSummaryPage with the same
 * arguments.
 */
@Composable
fun LostSummary(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCustomerLostSummaryLostSummaryPage(params, modifier, onBack, onNavigate)
}

/**
 * Second entry point with identical behaviour, also delegating unchanged.
 */
@Composable
fun LostSummaryLostSummaryPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookCustomerLostSummaryLostSummaryPage(params, modifier, onBack, onNavigate)
}

@Composable
fun CashbookCustomerLostSummaryLostSummaryPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Parsing is keyed on params, so it runs again only when a different params map is passed.
    val state = remember(params) { params.toLostSummaryRouteState() }
    // Keeps the newest onBack for the effect and callbacks below, which would otherwise call a
    // lambda captured in an earlier composition.
    val latestOnBack by rememberUpdatedState(onBack)

    // Keyed on state, so a new route state re-seeds the text and drops any edits.
    var lostReason by remember(state) { mutableStateOf(state.lostReason) }
    var lostSummary by remember(state) { mutableStateOf(state.lostSummary) }
    // True while the approval modal is open; it is not keyed, so it survives a change of params.
    var confirming by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever validity flips; an invalid route shows a toast
    // and leaves the page right away.
    LaunchedEffect(state.valid) {
        if (!state.valid) {
            Uni.showFailToast("页面参数异常")
            latestOnBack()
        }
    }

    // Builds one result map and sends it to "customer.moveLost" every time, also through
    // fireSticky under callbackId when that id is not blank, then goes back.
    fun emitResult(approvalConfirmed: Boolean) {
        val result = mapOf(
            "id" to state.customerId,
            "lostReason" to lostReason,
            "lostSummary" to lostSummary,
            "approvalConfirmed" to approvalConfirmed,
        )
        EventUtil.fire("customer.moveLost", result)
        if (state.callbackId.isNotBlank()) {
            EventUtil.fireSticky(state.callbackId, result)
        }
        latestOnBack()
    }

    // Handles both confirm triggers: the NavBar right text and the bottom button.
    fun onConfirm() {
        if (!state.valid) {
            Uni.showFailToast("页面参数异常")
            return
        }
        // Without approval the result goes out at once with approvalConfirmed set to false.
        if (!state.toApprove) {
            emitResult(false)
            return
        }
        // Blocks a second tap, from either trigger, from opening another modal while one is
        // showing.
        if (confirming) {
            return
        }
        confirming = true
        // The callback clears confirming whether the user confirms or cancels; only a confirm
        // emits, with approvalConfirmed true, and a cancel leaves the page open.
        Uni.showModal(
            title = "提示",
            content = "确定申请分配到已战败吗？",
            showCancel = true,
            confirmText = "确定",
            cancelText = "取消",
        ) { result ->
            confirming = false
            if (result.confirm) {
                emitResult(true)
            }
        }
    }

    // customKeyboardPan sits on the outer column so the on-screen keyboard handling covers the
    // whole form.
    Column(
        modifier = modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        NavBar(
            title = "战败启示",
            onBackClick = latestOnBack,
            rightText = "确定",
            rightTextColor = colorResource(R.color.color_C40000),
            onRightClick = ::onConfirm,
        )

        // weight(1f) makes the scrolling form take the height left between the NavBar and the
        // bottom bar, keeping the bar visible.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .background(colorResource(R.color.color_FFFFFF)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            ) {
                LostSummaryLabel(
                    text = "流失原因",
                    topPadding = 10,
                )
                LostSummaryTextArea(
                    value = lostReason,
                    placeholder = "填写原因",
                    onValueChange = { lostReason = it },
                )
                LostSummaryLabel(
                    text = "总结启示",
                    topPadding = 14,
                )
                LostSummaryTextArea(
                    value = lostSummary,
                    placeholder = "填写启示",
                    onValueChange = { lostSummary = it },
                )
            }
        }

        LostSummaryBottomBar(
            onConfirm = ::onConfirm,
        )
    }
}

@Composable
private fun LostSummaryLabel(
    text: String,
    topPadding: Int,
) {
    // The top padding is passed in as a plain Int and turned into dp here; the bottom padding is
    // always 10.dp.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding.dp, bottom = 10.dp),
        color = colorResource(R.color.color_272727),
        fontSize = displayService.getFontSize(15f).sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun LostSummaryTextArea(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
) {
    val textColor = colorResource(R.color.color_272727)
    val hintColor = colorResource(R.color.color_A9A9A9)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(125.dp)
            .background(
                color = colorResource(R.color.color_F0F0F0),
                shape = RoundedCornerShape(5.dp),
            )
            .padding(8.dp),
    ) {
        // Longer input is cut to the limit rather than rejected, so a paste of 520 characters
        // keeps its first 500.
        BasicTextField(
            value = value,
            onValueChange = {
                if (it.length <= TEXT_AREA_MAX_LENGTH) {
                    onValueChange(it)
                } else {
                    onValueChange(it.take(TEXT_AREA_MAX_LENGTH))
                }
            },
            modifier = Modifier.fillMaxSize(),
            textStyle = TextStyle(
                color = textColor,
                fontSize = displayService.getFontSize(13f).sp,
                lineHeight = displayService.getFontSize(19f).sp,
            ),
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxSize()) {
                    // The hint is drawn under the editable text only while the value is empty.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = hintColor,
                            fontSize = displayService.getFontSize(13f).sp,
                            lineHeight = displayService.getFontSize(19f).sp,
                        )
                    }
                    // The inner field must be called or no editable text would be shown.
                    innerTextField()
                }
            },
        )
    }
}

@Composable
private fun LostSummaryBottomBar(
    onConfirm: () -> Unit,
) {
    // navigationBarsPadding keeps the button above the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding(),
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
        // 54.dp of height minus 6.dp of vertical padding on each side leaves 42.dp, the same as
        // the button's height below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 15.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A 21.dp corner radius is half the 42.dp height, so the button has fully rounded
            // ends.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable(onClick = onConfirm),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "确定",
                    color = colorResource(R.color.color_save_text),
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Limit applied to each text area on its own.
 */
private const val TEXT_AREA_MAX_LENGTH = 500

/**
 * A missing or unconvertible root, or a missing customer, yields an invalid state; otherwise
 * validity depends only on the id, so "abc", 0 or a negative id are all invalid.
 */
private fun Map<String, Any?>.toLostSummaryRouteState(): LostSummaryRouteState {
    val root = this.normalizeRoot() ?: return LostSummaryRouteState(valid = false)
    val customer = root.asMap("customer") ?: return LostSummaryRouteState(valid = false)
    val customerId = customer["id"].asLong()
    return LostSummaryRouteState(
        callbackId = root["callbackId"].asString().trim(),
        customerId = customerId,
        lostReason = customer["lostReason"].asString(),
        lostSummary = customer["lostSummary"].asString(),
        toApprove = root["toApprove"].asBoolean(),
        valid = customerId > 0,
    )
}

// Route params may wrap the payload in a "data" entry; otherwise the map itself is the payload.
private fun Map<String, Any?>.normalizeRoot(): Map<String, Any?>? {
    // A "data" entry that is present but neither a map, a JSONObject nor a parsable JSON string
    // makes the root null and the route invalid.
    val raw = this["data"] ?: return this
    return raw.asMap()
}

private fun Any?.asMap(): Map<String, Any?>? {
    // Map keys become strings and each value passes through normalizeJsonValue; a String counts
    // only if it parses as a JSON object, and other types give null.
    val converted: Map<String, Any?> = when (this) {
        null, JSONObject.NULL -> return null
        is Map<*, *> -> this.entries.associate { it.key.toString() to normalizeJsonValue(it.value) }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull() ?: return null
        else -> return null
    }
    return converted
}

private fun Map<String, Any?>.asMap(key: String): Map<String, Any?>? = this[key].asMap()

/**
 * Iterates keys with opt so that JSONObject.NULL can be turned into null, and uses a linked map to
 * keep the key order.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * Only JSONObject values are converted into maps; other values, lists included, are returned
 * unchanged.
 */
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMapValue()
    else -> value
}

/**
 * Numbers use toString, so 7 gives "7"; any unsupported type falls back to the default.
 */
private fun Any?.asString(default: String = ""): String = when (this) {
    null, JSONObject.NULL -> default
    is String -> this
    is Number -> toString()
    is Boolean -> if (this) "true" else "false"
    else -> default
}

/**
 * Numbers are truncated, so 3.9 gives 3; strings are trimmed, so " 42 " gives 42; true maps to 1
 * and false to 0.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    null, JSONObject.NULL -> default
    is Number -> toLong()
    is String -> this.trim().toLongOrNull() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}

/**
 * Numbers are truncated before the zero test, so 0.5 gives false; strings are trimmed and
 * lowercased, so " Yes " gives true, and unknown words such as "maybe" give the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean = when (this) {
    null, JSONObject.NULL -> default
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (this.trim().lowercase()) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> default
    }
    else -> default
}
