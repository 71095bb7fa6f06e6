/*
 * Builds a Compose form screen for creating or editing an entry of some type, with two
 * length-limited text fields seeded from a loosely typed parameter map. The entry composable
 * converts the params into a CreateTypeFormState, holds it in a MutableState, and passes the
 * current state plus change callbacks down to CreateTypeScreen and FormTextRow. Edits flow back up
 * through those callbacks, which copy the state with a truncated value. The helpers at the end
 * coerce maps, JSONObjects, JSON strings, numbers and booleans into strings, longs, maps and
 * lists, returning defaults instead of throwing.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.create_type

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.finance.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ComponentsCreateTypeCreateType(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    // Keyed on params, so a new params map rebuilds the state from scratch and drops any edits,
    // while recompositions with the same map keep them.
    val stateHolder = remember(params) {
        mutableStateOf(params.toCreateTypeFormState())
    }

    // Runs after composition whenever params changes: it hides the keyboard and re-derives the
    // form from the same params that remember just used.
    LaunchedEffect(params) {
        Uni.hideKeyboard()
        stateHolder.value = params.toCreateTypeFormState()
    }

    // Both callbacks cut input to 9 characters, and FormTextRow truncates again with its maxLength
    // of 9, so the shorter of the two limits decides what is kept.
    CreateTypeScreen(
        state = stateHolder.value,
        onBack = onBack,
        onNumChange = { value ->
            stateHolder.updateForm { it.copy(num = value.take(9)) }
        },
        onPinpaiChange = { value ->
            stateHolder.updateForm { it.copy(pinpai = value.take(9)) }
        },
    )
}

/**
 * Reads the current value, applies the transform and writes the result back, which recomposes
 * everything that reads stateHolder.value.
 */
private fun MutableState<CreateTypeFormState>.updateForm(
    transform: (CreateTypeFormState) -> CreateTypeFormState,
) {
    value = transform(value)
}

@Composable
private fun CreateTypeScreen(
    state: CreateTypeFormState,
    onBack: () -> Unit,
    onNumChange: (String) -> Unit,
    onPinpaiChange: (String) -> Unit,
) {
    val backgroundColor = colorResource(R.color.color_F0F0F0)

    // The NavBar keeps its own height and the LazyColumn's weight(1f) takes the rest, so only the
    // form area scrolls beneath the bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(backgroundColor),
    ) {
        NavBar(
            title = state.navTitle,
            onBackClick = onBack,
        )

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(backgroundColor),
        ) {
            // Both rows share one item on a white block, so they read as one card against the grey
            // list background.
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_FFFFFF)),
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
                        onValueChange = onPinpaiChange,
                    )
                }
            }

            item {
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
    }
}

/**
 * The field is controlled: it shows only the value argument, so typed text appears only if the
 * caller stores what onValueChange reports. Input is truncated before it is reported, so pasting
 * 12 characters with maxLength 9 reports the first 9.
 */
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    val labelColor = colorResource(R.color.color_454545)
    val placeholderColor = colorResource(R.color.color_A9A9A9)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = labelColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLength)) },
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                .padding(start = 16.dp),
            textStyle = TextStyle(
                color = labelColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // A whitespace-only value also counts as blank and shows the placeholder,
                    // which is drawn under innerTextField in the same end-aligned Box.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = placeholderColor,
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            textAlign = TextAlign.End,
                        )
                    }
                    innerTextField()
                }
            },
        )
    }

    // The divider sits outside the Row, so each call adds one line under its row, the last row
    // included.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

/**
 * itemObj describes the type and item the record being edited. Example: with no item and lastNum
 * "5", num is "5" and the title is "新增车型" when itemObj has no type. An item with id 7 gives the
 * title "编辑…", and when both num sources are blank the number becomes "1".
 */
private fun Map<String, Any?>.toCreateTypeFormState(): CreateTypeFormState {
    val itemMap = asMap(this["itemObj"]).orEmpty()
    val selectedItem = asMap(this["item"])
    val parentId = itemMap["id"].asLong()
    val typeName = itemMap["type"].asString("车型")
    val itemId = selectedItem?.get("id").asLong()
    val lastNum = this["lastNum"].asString()
    val newNum = selectedItem?.get("num").asString().ifBlank { lastNum.ifBlank { "1" } }
    val navTitle = if (itemId > 0) "编辑$typeName" else "新增$typeName"
    // Keeps the non-blank "prop" names from props and drops num, name and comment; asList accepts
    // only a List or an Array, and any other value yields no fields.
    val extraProps = asList(itemMap["props"])
        .mapNotNull { prop -> asMap(prop)?.get("prop").asString().takeIf { it.isNotBlank() } }
        .filterNot { it in setOf("num", "name", "comment") }

    return CreateTypeFormState(
        navTitle = navTitle,
        event = this["event"].asString(),
        typeId = parentId,
        id = itemId,
        num = newNum,
        pinpai = selectedItem?.get("pinpai").asString(),
        childFields = extraProps,
    )
}

/**
 * Converts recursively, so nested objects and arrays become Maps and Lists all the way down.
 */
private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> opt(key).toJsonValue() }

private fun Any?.toJsonValue(): Any? =
    when (this) {
        // The JSONObject.NULL sentinel is mapped to a real null so the coercion helpers treat it
        // like a missing value.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> (0 until length()).map { index -> opt(index).toJsonValue() }
        else -> this
    }

/**
 * Keys are turned into strings with toString, and a string that does not parse as a JSON object
 * yields null instead of an exception.
 */
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? =
    when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }

@Suppress("UNCHECKED_CAST")
private fun asList(value: Any?): List<Any?> =
    when (value) {
        is List<*> -> value
        is Array<*> -> value.toList()
        else -> emptyList()
    }

/**
 * A blank string falls back to the default, a number is written with toString (12.0 becomes
 * "12.0"), and maps or lists fall back to the default.
 */
private fun Any?.asString(defaultValue: String = ""): String =
    when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> ifBlank { defaultValue }
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }

/**
 * "12" gives 12, "12.7" goes through Double and truncates to 12, "abc" gives the default, and true
 * gives 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long =
    when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
