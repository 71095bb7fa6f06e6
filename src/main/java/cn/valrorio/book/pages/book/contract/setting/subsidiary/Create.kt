/*
 * Shows and saves the editor for one of three supplementary-clause texts tied to a contract type
 * and version. Route parameters may be nested under "data" or "params", or arrive as JSON strings,
 * and are turned into a route state by the loose converters at the end of the file; that state
 * seeds the page's Compose state. Saving posts the current fields, then on success fires an
 * optional event with the index and content and calls the latest back callback. The editor caps
 * input at 500 characters and grows in height as the text grows.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.core.services.httpManager

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale
import kotlin.math.ceil

/**
 * Endpoint posted to by save(); the response map is read by responseCode() and responseMessage().
 */
private const val SAVE_SUBSIDIARY_API = "contract/set/contractSubsidiary"

/**
 * Enforced both in the page's onChangeText and in the editor's onValueChange, and shown in the
 * character counter.
 */
private const val MAX_CONTENT_LENGTH = 500

/**
 * Public entry point that forwards both arguments unchanged to
 * CashbookContractSettingSubsidiaryCreatePage.
 */
@Composable
fun BookContractSettingSubsidiaryCreatePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    CashbookContractSettingSubsidiaryCreatePage(params, onBack)
}

@Composable
fun CashbookContractSettingSubsidiaryCreatePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // save() calls onBack one second after a suspend point, so it reads this holder to get the
    // lambda from the latest composition, not the one captured at launch.
    val latestOnBack = rememberUpdatedState(onBack)
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new params map rebuilds this state and every field below that is
    // remembered with the same key.
    val initialState = remember(params) {
        params.toSubsidiaryCreateRouteState()
    }
    // Seeded synchronously so the first frame already shows the route values; the effect below
    // parses again and also fills in a missing bookId.
    var index by remember(params) { mutableIntStateOf(initialState.index) }
    var type by remember(params) { mutableStateOf(initialState.type) }
    var version by remember(params) { mutableStateOf(initialState.version) }
    var bookId by remember(params) { mutableLongStateOf(initialState.bookId) }
    var event by remember(params) { mutableStateOf(initialState.event) }
    var content by remember(params) {
        mutableStateOf(initialState.subsidiary.contentByIndex(initialState.index))
    }
    // Not keyed on params, so an in-flight save keeps blocking new saves even if the route
    // changes.
    var saving by remember { mutableStateOf(false) }

    // Runs after composition whenever params change and overwrites all fields, including any
    // unsaved edits. A route bookId of 0 or less is replaced with bookService.getBookId().
    LaunchedEffect(params) {
        val latestState = params.toSubsidiaryCreateRouteState()
        index = latestState.index
        type = latestState.type
        version = latestState.version
        bookId = latestState.bookId.takeIf { it > 0L } ?: bookService.getBookId()
        event = latestState.event
        content = latestState.subsidiary.contentByIndex(latestState.index)
    }

    // Resolves the book id lazily: a non-positive id is fetched again from bookService and cached
    // in state for later calls.
    fun currentBookId(): Long = bookId.takeIf { it > 0L }
        ?: bookService.getBookId().also { bookId = it }

    fun save() {
        // Guards against double submits from the nav-bar save and the bottom button; the button is
        // also disabled while saving is true.
        if (saving) return
        val currentBookId = currentBookId()
        // A book id that is still 0 or negative after the fallback stops the save with a toast,
        // and no request is sent.
        if (currentBookId <= 0L) {
            Uni.showFailToast("账本参数异常")
            return
        }
        // Set before launching so a second tap in the same frame hits the guard above.
        saving = true
        scope.launch {
            Uni.showLoading("保存中...")
            try {
                val response = withContext(Dispatchers.IO) {
                    httpManager.post<Map<String, Any?>>(
                        SAVE_SUBSIDIARY_API,
                        mapOf(
                            "bookId" to currentBookId.toString(),
                            "type" to type,
                            "version" to version,
                            "index" to index,
                            "content" to content,
                        ),
                    )
                }
                // The loading indicator is hidden on every exit path: here after a response, and
                // in both catch blocks.
                Uni.hideLoading()
                // Success means a "status" of 200, or, when "status" is missing or not numeric, a
                // "code" of 200.
                if (response.responseCode() == 200) {
                    Uni.showSuccessToast("保存成功")
                    // The event name is trimmed, and a blank name fires nothing. Listeners receive
                    // the same index and content that were saved.
                    event.trim().takeIf { it.isNotBlank() }?.let { eventName ->
                        EventUtil.fire(
                            eventName,
                            mapOf(
                                "index" to index,
                                "content" to content,
                            ),
                        )
                    }
                    // The page stays open for one second after the success toast, then calls the
                    // current back callback.
                    delay(1_000)
                    latestOnBack.value()
                } else {
                    Uni.showFailToast(response.responseMessage("保存失败"))
                }
            } catch (e: CancellationException) {
                Uni.hideLoading()
                throw e
            } catch (_: Throwable) {
                Uni.hideLoading()
                Uni.showFailToast("网络异常，请稍后再试")
            } finally {
                // Runs on success, failure and cancellation, so the page can be saved again
                // afterwards.
                saving = false
            }
        }
    }

    // Stacks the nav bar, a weighted editor area that takes the leftover height, and the fixed
    // save bar at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // The title shows the normalized index. Unsaved-change tracking watches content and resets
        // when params change, and the nav bar can trigger the same save().
        NavBar(
            title = "补充条款模板 $index",
            onBackClick = latestOnBack.value,
            confirmUnsavedChanges = rememberHasUnsavedChanges(content, resetKey = params),
            onSaveUnsavedChanges = ::save,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(start = 15.dp, top = 10.dp, end = 15.dp),
        ) {
            SubsidiaryEditorCard(
                value = content,
                placeholder = "填写常用补充条款",
                heightDp = content.calculateSubsidiaryInputHeightDp(),
                onChangeText = { content = it.take(MAX_CONTENT_LENGTH) },
            )
        }
        SubsidiarySaveBar(
            saving = saving,
            onSave = ::save,
        )
    }
}

/**
 * Grey rounded card holding a text field with a placeholder overlay and a "length / max" counter
 * below it.
 */
@Composable
private fun SubsidiaryEditorCard(
    value: String,
    placeholder: String,
    heightDp: Int,
    onChangeText: (String) -> Unit,
) {
    val textColor = colorResource(R.color.color_000000)
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    // Sizes go through displayService.getFontSize, so the text follows the app's font scaling; the
    // placeholder uses the same 13/19 values to line up.
    val textStyle = TextStyle(
        color = textColor,
        fontSize = displayService.getFontSize(13f).sp,
        lineHeight = displayService.getFontSize(19f).sp,
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(2.5.dp))
            .background(colorResource(R.color.color_F0F0F0)),
    ) {
        BasicTextField(
            value = value,
            onValueChange = { onChangeText(it.take(MAX_CONTENT_LENGTH)) },
            modifier = Modifier
                .fillMaxWidth()
                .height(heightDp.dp)
                .padding(horizontal = 7.5.dp, vertical = 7.5.dp),
            textStyle = textStyle,
            cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Whitespace-only text also counts as blank, so the placeholder is drawn under
                    // those characters.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = placeholderColor,
                            fontSize = displayService.getFontSize(13f).sp,
                            lineHeight = displayService.getFontSize(19f).sp,
                        )
                    }
                    innerTextField()
                }
            },
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 1.dp, end = 15.dp, bottom = 7.5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f))
            // Counts String.length (UTF-16 units), the same measure that take(MAX_CONTENT_LENGTH)
            // uses.
            Text(
                text = "${value.length} / $MAX_CONTENT_LENGTH",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(13f).sp,
            )
        }
    }
}

/**
 * Bottom bar with a divider and a centered save button, whose height follows the system
 * navigation-bar inset.
 */
@Composable
private fun SubsidiarySaveBar(
    saving: Boolean,
    onSave: () -> Unit,
) {
    val density = LocalDensity.current
    // Converts the navigation-bar bottom inset from pixels to dp with the current density.
    val bottomInsetDp = with(density) {
        WindowInsets.navigationBars.getBottom(density).toDp()
    }
    // Example: a 24dp inset gives 54 + 24 = 78dp; no inset gives 54 + 20 = 74dp.
    val navBarHeight = 54.dp + (bottomInsetDp.takeIf { bottomInsetDp > 0.dp } ?: 20.dp)
    // Without an inset the button still keeps 10dp of bottom padding.
    val buttonBottomPadding = bottomInsetDp.takeIf { bottomInsetDp > 0.dp } ?: 10.dp

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .height(navBarHeight),
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 6.dp, bottom = buttonBottomPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.867f)
                    .height(42.dp)
                    .align(Alignment.CenterVertically)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_C40000))
                    .clickable(enabled = !saving, onClick = onSave),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "保存",
                    color = colorResource(R.color.color_save_text),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Missing or blank type and version fall back to fixed default texts; a missing index becomes 1
 * and a missing bookId becomes 0.
 */
private fun Map<String, Any?>.toSubsidiaryCreateRouteState(): SubsidiaryCreateRouteState {
    val routeParams = unwrapSubsidiaryRouteParams()
    return SubsidiaryCreateRouteState(
        index = routeParams["index"].asSubsidiaryInt().normalizeSubsidiaryIndex(),
        type = routeParams["type"].asSubsidiaryText().trim().ifBlank { "销售合同" },
        version = routeParams["version"].asSubsidiaryText().trim().ifBlank { "个人版" },
        bookId = routeParams["bookId"].asSubsidiaryLong(),
        event = routeParams["event"].asSubsidiaryText(),
        subsidiary = routeParams["subsidiary"].toContractSubsidiary(),
    )
}

/**
 * Uses "data" first, then "params", and only when that value converts to a non-empty map, which
 * may come from a JSON string. Only one level is unwrapped.
 */
private fun Map<String, Any?>.unwrapSubsidiaryRouteParams(): Map<String, Any?> {
    val nestedParams = this["data"].asSubsidiaryMap()
    if (!nestedParams.isNullOrEmpty()) return nestedParams

    val nestedRawParams = this["params"].asSubsidiaryMap()
    if (!nestedRawParams.isNullOrEmpty()) return nestedRawParams

    return this
}

/**
 * Accepts a map, a JSONObject or a JSON string, and looks one level into "data" as well; anything
 * else yields empty contents with status true.
 */
private fun Any?.toContractSubsidiary(): CreateContractSubsidiary {
    val source = (asSubsidiaryMap() ?: emptyMap()).let { base ->
        base["data"].asSubsidiaryMap().takeIf { !it.isNullOrEmpty() } ?: base
    }
    return CreateContractSubsidiary(
        status = source["status"].asSubsidiaryBoolean(defaultValue = true),
        content1 = source["content1"].asSubsidiaryText(),
        content2 = source["content2"].asSubsidiaryText(),
        content3 = source["content3"].asSubsidiaryText(),
    )
}

/**
 * Index 3 and anything normalized to 3 reads content3; out-of-range values normalize to 1 and read
 * content1.
 */
private fun CreateContractSubsidiary.contentByIndex(index: Int): String = when (
    index.normalizeSubsidiaryIndex()
) {
    1 -> content1
    2 -> content2
    else -> content3
}

// Chinese characters count as a full width unit, others as half; 26 units fit on one line.
private fun String.calculateSubsidiaryInputHeightDp(): Int {
    // Each newline-separated line is measured on its own and takes at least one visual line.
    val lines = split('\n').ifEmpty { listOf("") }
    val contentLines = lines.sumOf { line ->
        var lineWidth = 0.0
        line.forEach { char ->
            lineWidth += if (char.isSubsidiaryChinese()) 1.0 else 0.5
        }
        // Empty lines still take one visual line.
        if (lineWidth == 0.0) {
            1
        } else {
            ceil(lineWidth / 26.0).toInt()
        }
    }
    // Example: "abc\n" gives two lines, so 2*26 + 1*5 + 50 = 107px, halved to 53, which is raised
    // to the 150 floor. Nine lines give 324px, or 162.
    val contentHeightPx = contentLines * 26 + (contentLines - 1) * 5 + 50
    return maxOf(150, contentHeightPx / 2)
}

/**
 * Int.MIN_VALUE marks a missing or non-numeric "status". A missing "code" then yields 0, which is
 * treated as failure.
 */
private fun Map<String, Any?>.responseCode(): Int =
    this["status"].asSubsidiaryInt(defaultValue = Int.MIN_VALUE).let { status ->
        if (status != Int.MIN_VALUE) status else this["code"].asSubsidiaryInt()
    }

/**
 * Falls back when "msg" is absent, not text-like, or blank after trimming.
 */
private fun Map<String, Any?>.responseMessage(fallback: String): String =
    this["msg"].asSubsidiaryText().trim().ifBlank { fallback }

/**
 * Only characters in this range count as full width; Chinese punctuation outside it counts as
 * half.
 */
private fun Char.isSubsidiaryChinese(): Boolean = this in '\u4E00'..'\u9FA5'

/**
 * 0 from a missing value, negatives and anything above 3 all become 1.
 */
private fun Int.normalizeSubsidiaryIndex(): Int = when (this) {
    1, 2, 3 -> this
    else -> 1
}

/**
 * Numbers use toString, so 1.0 stays "1.0". Maps, lists and other objects give the default.
 */
private fun Any?.asSubsidiaryText(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Doubles and floats are truncated toward zero, and NaN or infinity gives the default. Strings are
 * trimmed and parsed as Long, then as Double, so " 12.7 " becomes 12; booleans map to 1 or 0.
 */
private fun Any?.asSubsidiaryLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Long -> this
        is Int -> toLong()
        is Short -> toLong()
        is Double -> if (isFinite()) toLong() else defaultValue
        is Float -> if (isFinite()) toLong() else defaultValue
        is Number -> toLong()
        is Boolean -> if (this) 1L else 0L
        is String -> {
            val text = trim()
            text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: defaultValue
        }
        else -> defaultValue
    }
}

/**
 * Narrowed with toInt, which keeps only the low 32 bits of the Long.
 */
private fun Any?.asSubsidiaryInt(defaultValue: Int = 0): Int =
    asSubsidiaryLong(defaultValue.toLong()).toInt()

/**
 * Any non-zero number is true. Strings are matched case-insensitively after trimming, and any
 * unrecognized word gives the default.
 */
private fun Any?.asSubsidiaryBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> toDouble() != 0.0
        is String -> when (trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * Map keys are stringified. Strings are parsed only as JSON objects, and a parse failure, a JSON
 * array or any other type gives null.
 */
private fun Any?.asSubsidiaryMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toSubsidiaryMap()
        is String -> {
            val text = trim()
            if (text.isBlank()) {
                null
            } else {
                runCatching { JSONObject(text).toSubsidiaryMap() }.getOrNull()
            }
        }
        else -> null
    }
}

/**
 * linkedMapOf keeps the JSONObject's key order, and each value is converted recursively.
 */
private fun JSONObject.toSubsidiaryMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).toSubsidiaryJsonValue()
    }
    return result
}

/**
 * Uses opt, so each element is read without throwing and converted recursively.
 */
private fun JSONArray.toSubsidiaryList(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result += opt(index).toSubsidiaryJsonValue()
    }
    return result
}

/**
 * Turns JSONObject.NULL into Kotlin null and recurses into nested objects and arrays; other values
 * pass through unchanged.
 */
private fun Any?.toSubsidiaryJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toSubsidiaryMap()
    is JSONArray -> toSubsidiaryList()
    else -> this
}
