/*
 * Shows a form for creating or editing a record with two text fields, a code and a pinpai value,
 * whose starting values come from route params. The entry composable builds a CreateCarFormState
 * from params through toCreateCarFormState, which first resolves the real payload via
 * AssistcheckRoutePayloadCache and then reads values in a fixed priority order. Edits flow up from
 * FormTextRow through callbacks that replace the state with a copy, and CreateCarScreen redraws
 * from that state. Loose conversion helpers turn maps, JSONObjects, JSON strings, numbers and
 * booleans into maps, strings and longs with defaults, so missing or mistyped payload values
 * become blank text or zero instead of errors.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_car

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.assistcheck.components.AssistcheckRoutePayloadCache

import org.json.JSONArray
import org.json.JSONObject

/**
 * Route key used to look up the most recently cached payload for this screen in
 * AssistcheckRoutePayloadCache.
 */
private const val ROUTE_CREATE_CAR =
    "pages/bookset/assistcheck/components/create-car/create-car"

@Composable
fun ComponentsCreateCarCreateCar(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // Keyed on params, so a new params map discards any typed text and rebuilds the form from the
    // new payload.
    var state by remember(params) {
        mutableStateOf(params.toCreateCarFormState())
    }

    // Re-derives the state whenever params changes, overwriting any in-progress edits.
    LaunchedEffect(params) { state = params.toCreateCarFormState() }

    CreateCarScreen(
        state = state,
        onBack = onBack,
        onNumChange = { state = state.copy(num = it.take(9)) },
        onBrandChange = { state = state.copy(pinpai = it.take(9)) },
    )
}

@Composable
private fun CreateCarScreen(
    state: CreateCarFormState,
    onBack: () -> Unit,
    onNumChange: (String) -> Unit,
    onBrandChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(title = state.navTitle, onBackClick = onBack)

        // weight(1f) lets the list take the height left below the NavBar, so the form scrolls
        // under a fixed title bar.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
        ) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_FFFFFF)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    FormTextRow(
                        label = "车型编码",
                        value = state.num,
                        placeholder = "请输入",
                        maxLength = 9,
                        onValueChange = onNumChange,
                    )
                    FormTextRow(
                        label = "品牌",
                        value = state.pinpai,
                        placeholder = "请输入",
                        maxLength = 9,
                        onValueChange = onBrandChange,
                    )
                }
            }
            item(content = ComposableSingletons.bottomSpacer)
        }
    }
}

@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    onValueChange: (String) -> Unit,
) {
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
            fontSize = getDisplayService().getFontSize(14f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        val fieldTextStyle = TextStyle(
            color = labelColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            textAlign = TextAlign.End,
        )

        // The field takes the remaining row width after the label, and the text is right-aligned
        // so it sits at the row's end.
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLength)) },
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                .padding(start = 16.dp),
            textStyle = fieldTextStyle,
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // isBlank rather than isEmpty, so a value of only spaces still shows the
                    // placeholder behind the spaces.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = placeholderColor,
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            textAlign = TextAlign.End,
                        )
                    }
                    // Drawn after the placeholder so the editable text and cursor stay on top in
                    // the same end-aligned box.
                    innerTextField()
                }
            },
        )
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

private fun Map<String, Any?>.toCreateCarFormState(): CreateCarFormState {
    val payload = routePayload()
    // A missing or unreadable itemObj becomes an empty map, so the type lookup below falls through
    // to the payload.
    val itemObj = payload["itemObj"].asMap().orEmpty()
    val targetObj = payload["target"].asMap()
    val targetData = targetObj?.get("data")?.asMap()
    // An item map wins over a form map, and either wins over target.data; whichever is found
    // supplies id, num and pinpai.
    val formObj = payload["item"].asMap() ?: payload["form"].asMap()
    val sourceObj = formObj ?: targetData

    val type = itemObj["type"].asString().ifBlank { payload["type"].asString("车型") }
    // The source id wins over the payload id; for example, no source object and a payload id of
    // "5" gives 5, which marks the form as editing.
    val id = (sourceObj?.get("id")).asLong((payload["id"]).asLong(0L))
    // Any source object counts as editing even if its id is zero or missing.
    val isEdit = sourceObj != null || id > 0

    // Code fallback order is source num, then payload num, then lastNum, then "1"; with all three
    // blank or missing the field starts as "1".
    val lastNum = payload["lastNum"].asString()
    val num = sourceObj?.get("num").asString()
        .ifBlank { payload["num"].asString() }
        .ifBlank { lastNum.ifBlank { "1" } }

    return CreateCarFormState(
        navTitle = "${if (isEdit) "编辑" else "新增"}$type",
        num = num,
        pinpai = sourceObj?.get("pinpai").asString(payload["pinpai"].asString()),
    )
}

// Resolves the actual payload: a cached entry by key, the latest cached payload for this route,
// or a nested param map when the route arguments were wrapped.
private fun Map<String, Any?>.routePayload(): Map<String, Any?> {
    // A payload stored under the key carried in params takes priority over everything else.
    AssistcheckRoutePayloadCache.get(this["_assistcheckPayloadKey"].asString())?.let { return it }

    val latest = AssistcheckRoutePayloadCache.latest(ROUTE_CREATE_CAR)
    // Without an item entry, the latest cached payload for this route wins even over itemObj or
    // lastNum passed directly in params.
    if (!containsKey("item") && latest != null) return latest
    if (containsKey("itemObj") || containsKey("item") || containsKey("lastNum")) return this

    // Checks the three wrapper keys in this order and uses the first one that holds a non-empty
    // map; with none, the params are used as they are.
    val bridge = listOf("param", "routeParam", "params").firstNotNullOfOrNull { key ->
        get(key).asMap()?.takeIf { it.isNotEmpty() }
    } ?: return this
    // Same priority as above applied to the wrapped map: its cache key, then the route's latest
    // payload when it has no item entry, then the wrapped map itself.
    return AssistcheckRoutePayloadCache.get(bridge["_assistcheckPayloadKey"].asString())
        ?: AssistcheckRoutePayloadCache.latest(ROUTE_CREATE_CAR)?.takeUnless { bridge.containsKey("item") }
        ?: bridge
}

// Accepts a map, a JSONObject or a JSON string; anything else yields null.
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> keys().asSequence().associateWith { key -> opt(key).toJsonValue() }
    is String -> runCatching { JSONObject(this).asMap() }.getOrNull()
    else -> null
}

/**
 * Blank strings, JSON null and unsupported types all give defaultValue; numbers and booleans are
 * printed, so 0 becomes "0".
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this.ifBlank { defaultValue }
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Strings try whole-number parsing first, then decimal, so "12.7" gives 12; true gives 1, and
 * anything unparseable gives defaultValue.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> this.toLong()
    is String -> this.toLongOrNull() ?: this.toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Converts values read from a JSONObject recursively: nested objects become maps, arrays become
 * lists and JSON null becomes Kotlin null.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> asMap()
    is JSONArray -> (0 until length()).map { index -> opt(index).toJsonValue() }
    else -> this
}
