/*
 * Renders one row of a tax-payment statistics list in Jetpack Compose, either a grey section
 * header or a name followed by four right-aligned metric cells. A map-based entry point coerces
 * loosely typed parameters (maps, JSONObject, JSON strings, numbers, booleans) into
 * PaytaxesItemData, then delegates to the typed overload. That overload normalizes every field to
 * a Number, String, Boolean or empty string, and a type that reads as 0 selects the header layout.
 * The amount and percent helpers turn missing or zero values into "-", and the cells paint those
 * values grey.
 */
package cn.valrorio.finance.pages.bookset.stat.paytaxes.components.item

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

import java.text.NumberFormat

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun Item(params: Map<String, Any?> = emptyMap(),onBack: () -> Unit = {}) {
    // An "item" entry wins when it is already a PaytaxesItemData or converts to a map (a Map, a
    // JSONObject or a parseable JSON object string); otherwise the fields are read from params
    // itself, so a flat map works too.
    val item = params["item"].asPaytaxesItemData() ?: params.toPaytaxesItemData()
    val status = params["status"].asString("库存")
    // Accepts a number or a numeric string; anything else falls back to 375.
    val screenWidthVp = params["screenWidthVp"].asFloat(375f)
    Item(item, status, screenWidthVp)
}

@Composable
fun Item(
    item: PaytaxesItemData,
    status: String = "库存",
    screenWidthVp: Float = 375f,
    modifier: Modifier = Modifier
) {
    // After normalizing, the later helpers only meet a Number, String, Boolean or "", and the name
    // has surrounding whitespace trimmed.
    val normalizedItem = item.normalized()
    Column(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        if (normalizedItem.isHeader()) {
            PaytaxesHeaderItem(normalizedItem)
        } else {
            PaytaxesAmountRow(normalizedItem)
        }
    }
}

/**
 * The header shows only the name, in grey, with narrower 5 dp side padding than amount rows.
 */
@Composable
private fun PaytaxesHeaderItem(item: PaytaxesItemData, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 5.dp,
                top = 7.5.dp,
                end = 5.dp,
                bottom = 7.5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.name,
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Start,
            lineHeight = getDisplayService().getFontSize(16f).sp
        )
    }
}

@Composable
private fun PaytaxesAmountRow(item: PaytaxesItemData, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 15.dp,
                top = 7.5.dp,
                end = 15.dp,
                bottom = 7.5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.width(100.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item.name,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(12f).sp,
                textAlign = TextAlign.Start,
                lineHeight = getDisplayService().getFontSize(16f).sp
            )
        }
        // Each cell gets weight 1, so the four split evenly the width left after the fixed 100 dp
        // name column and 15 dp side padding; the raw value is passed alongside the text so the
        // colour follows whether a value exists.
        PaytaxesMetricCell(item.total, item.total.amountText(), Modifier.weight(1f))
        PaytaxesMetricCell(item.totalPer, item.totalPer.percentText(), Modifier.weight(1f))
        PaytaxesMetricCell(item.amount, item.amount.amountText(), Modifier.weight(1f))
        PaytaxesMetricCell(item.amountPer, item.amountPer.percentText(), Modifier.weight(1f))
    }
}

@Composable
private fun PaytaxesMetricCell(value: Any?, text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Bottom
    ) {
        // Grey is chosen exactly when the text helpers would print "-" for lack of a value, so
        // empty cells read as muted.
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(if (value.hasPaytaxesValue()) R.color.color_000000 else R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.End,
            lineHeight = getDisplayService().getFontSize(16f).sp
        )
    }
}

private fun PaytaxesItemData.normalized(): PaytaxesItemData {
    return copy(
        type = type.asPaytaxesValue(),
        name = name.trim(),
        total = total.asPaytaxesValue(),
        totalPer = totalPer.asPaytaxesValue(),
        amount = amount.asPaytaxesValue(),
        amountPer = amountPer.asPaytaxesValue()
    )
}

/**
 * A missing type normalizes to "", which asInt maps to its default 0, so it renders as a header;
 * 0, "0", "0.0" and false do too, while "1" or 2 give an amount row.
 */
private fun PaytaxesItemData.isHeader(): Boolean = type.asInt() == 0

private fun Map<String, Any?>.toPaytaxesItemData(): PaytaxesItemData {
    return PaytaxesItemData(
        type = this["type"].asPaytaxesValue(),
        name = this["name"].asString(),
        total = this["total"].asPaytaxesValue(),
        totalPer = this["totalPer"].asPaytaxesValue(),
        amount = this["amount"].asPaytaxesValue(),
        amountPer = this["amountPer"].asPaytaxesValue()
    )
}

private fun Any?.asPaytaxesItemData(): PaytaxesItemData? {
    return when (this) {
        is PaytaxesItemData -> this
        else -> this.asMap()?.toPaytaxesItemData()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // Nested objects and arrays are converted recursively, and JSONObject.NULL becomes a Kotlin
    // null.
    return keys().asSequence().associate { key -> key to opt(key).toJsonValue() }
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).toJsonValue() }
}

private fun Any?.toJsonValue(): Any? {
    return when {
        this == null || this == JSONObject.NULL -> null
        this is JSONObject -> toMap()
        this is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Map keys are stringified with toString, and values pass through toJsonValue so nested JSON
 * becomes maps and lists; a string that is not a JSON object yields null instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value.toJsonValue() }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        // A blank string also takes the default, and a number uses its own toString, so 12.5
        // becomes "12.5".
        null, JSONObject.NULL -> defaultValue
        is String -> ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asFloat(defaultValue: Float = 0f): Float {
    return when (this) {
        is Number -> toFloat()
        is String -> toFloatOrNull() ?: defaultValue
        is Boolean -> if (this) 1f else 0f
        else -> defaultValue
    }
}

/**
 * A decimal string is parsed as a double and truncated, so "3.7" gives 3.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Maps, lists and any other type collapse to "", which hasPaytaxesValue then treats as absent.
 */
private fun Any?.asPaytaxesValue(): Any {
    return when (this) {
        null, JSONObject.NULL -> ""
        is Number, is String, is Boolean -> this
        else -> ""
    }
}

/**
 * Zero numbers and whitespace-only strings count as absent, but the string "0" counts as present,
 * so percentText prints "0%" while amountText still shows "-" after parsing it as 0.0.
 */
private fun Any?.hasPaytaxesValue(): Boolean {
    return when (this) {
        is Number -> toDouble() != 0.0
        is String -> trim().isNotEmpty()
        is Boolean -> this
        else -> false
    }
}

private fun Any?.amountText(): String {
    if (!hasPaytaxesValue()) {
        return "-"
    }
    // Text that does not parse as a number becomes 0.0, so "abc" passes the presence check yet
    // still ends as "-".
    val amount = when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: 0.0
        is Boolean -> if (this) 1.0 else 0.0
        else -> 0.0
    }
    // NaN and infinities would format as text that cannot be grouped, so they show "-"; so does a
    // zero or non-numeric text, as a zero number does.
    if (!amount.isFinite() || amount == 0.0) {
        return "-"
    }
    // Group the integer part with thousands separators; drop a ".00" fraction
    val parts = String.format(java.util.Locale.US, "%.2f", kotlin.math.abs(amount)).split(".")
    // For -1234.5 the absolute value formats as "1234.50", giving integer part "1,234" and
    // fraction "50", so the result is "-1,234.50"; 1000 gives "1,000"; -0.004 rounds to "0.00", so
    // no sign is added and the result is "0".
    val integerPart = parts.getOrNull(0)?.toLongOrNull()?.let { longValue ->
        NumberFormat.getIntegerInstance(java.util.Locale.US).format(longValue)
    } ?: "0"
    val fractionPart = parts.getOrNull(1).orEmpty()
    // The sign is shown only when the amount is negative and its rounded digits are not all zero.
    val sign = if (amount < 0 && (integerPart != "0" || fractionPart.trim('0').isNotEmpty())) "-" else ""
    return if (fractionPart == "00") "$sign$integerPart" else "$sign$integerPart.$fractionPart"
}

/**
 * The value is printed as it stands, without rounding, so the Double 10.0 shows "10.0%" and the
 * string "8" shows "8%".
 */
private fun Any?.percentText(): String {
    if (!hasPaytaxesValue()) {
        return "-"
    }
    return "${asString()}%"
}
