/*
 * Renders one clickable balance card in Jetpack Compose from either a typed ItemBalanceData or a
 * loosely typed params map. The map overload reads an "item" entry (data, map, JSONObject or JSON
 * string), or failing that the map itself, into ItemBalanceData and delegates to the typed
 * overload. The typed overload normalizes every field, then lays out a header with num and name
 * above three amount rows, each pairing a debit and a credit value with an image. Shared helpers
 * decide whether a value counts as present (nonzero number, nonblank string, true) and format
 * amounts with US thousands separators. The card is one press-highlighted box that hands the
 * normalized item to onClickItem.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.itembalance

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ItemBalance(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onClickItem: (ItemBalanceData) -> Unit = {},
) {
    // An "item" entry takes priority over the map's own top-level keys; the params map itself is
    // parsed only when "item" is absent or cannot be read as a map. For example, {"item":
    // "{\"num\":3}"} parses the JSON string, while {"num": 3} falls through to toItemBalanceData.
    val data = asItemBalanceData(params["item"]) ?: params.toItemBalanceData()
    ItemBalance(
        item = data,
        status = params["status"].asString("库存"),
        screenWidthVp = asFloat(params["screenWidthVp"], 375f),
        onClickItem = onClickItem,
    )
}

@Composable
fun ItemBalance(
    item: ItemBalanceData,
    status: String = "库存",
    screenWidthVp: Float = 375f,
    modifier: Modifier = Modifier,
    onClickItem: (ItemBalanceData) -> Unit = {},
) {
    // The click lambda captures this normalized copy, so callers receive the trimmed name and
    // coerced values rather than the item exactly as passed in.
    val normalizedItem = item.normalized()

    PressableBox(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 2.5.dp),
        normalBackground = colorResource(R.color.color_FFFFFF),
        onClick = { onClickItem(normalizedItem) }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ItemBalanceHeader(normalizedItem)
            // Each row passes the j-suffixed field as debit and the d-suffixed field as credit;
            // swapping them would swap which drawable sits beside each amount.
            ItemBalanceAmountRow("期初", normalizedItem.sjie, normalizedItem.sdai)
            ItemBalanceAmountRow("本期", normalizedItem.cjie, normalizedItem.cdai)
            ItemBalanceAmountRow("期末", normalizedItem.ejie, normalizedItem.edai)
        }
    }
}

@Composable
private fun ItemBalanceHeader(data: ItemBalanceData) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp)
                .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ){
            // This inner row's weight takes all width left after the trailing icon, and the name's
            // own weight inside it makes the name the part that ellipsizes, so the num text stays
            // whole.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // headerDisplayText blanks a zero, empty or false num, so a num of 0 shows nothing
                // rather than "0".
                Text(
                    text = data.num.headerDisplayText(),
                    modifier = Modifier.padding(end = 5.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    maxLines = 1
                )
                Text(
                    text = data.name,
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Icon(
                symbol = "\ueac3",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_000000),
                modifier = Modifier.padding(top = 5.dp)
            )

        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

@Composable
private fun ItemBalanceAmountRow(
    label: String,
    debit: Any?,
    credit: Any?
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The fixed 80dp label column keeps the amount columns of all three rows aligned.
        Box(
            modifier = Modifier.width(80.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = label,
                modifier = Modifier.padding(
                    start = 15.dp,
                    top = 7.5.dp,
                    end = 0.dp,
                    bottom = 7.5.dp
                ),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(12f).sp,
                maxLines = 1
            )
        }
        // Both cells split the remaining width equally; the credit cell's end padding is applied
        // after weight, so it sits inside that cell's share.
        AmountCell(amount = debit, drawableId = R.drawable.jie, modifier = Modifier.weight(1f))
        AmountCell(
            amount = credit,
            drawableId = R.drawable.dai,
            modifier = Modifier
                .weight(1f)
                .padding(end = 15.dp)
        )
    }
}

@Composable
private fun AmountCell(
    amount: Any?,
    drawableId: Int,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ){
        // The image appears only for a present amount; a zero or empty amount shows just "-".
        if (amount.hasBalanceValue()){
            Image(
                painter = painterResource(drawableId),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .size(15.dp),
                contentScale = ContentScale.Fit
            )
        }
        Text(
            text = amount.amountText(),
            modifier = Modifier.padding(start = 2.5.dp),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // remember keeps one interaction source across recompositions, so the pressed state survives
    // redraws.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Without an explicit pressed colour, the color_pressed resource is used.
    val pressedColor = pressedBackground ?: colorResource(R.color.color_pressed)
    val background = if (isPressed) {
        pressedColor
    } else {
        normalBackground
    }

    // indication = null removes the default ripple, leaving the background swap as the only press
    // feedback.
    Box(
        modifier = modifier
            .background(background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

/**
 * Values other than String, Number or Boolean, including nested maps or lists, become "" through
 * asBalanceValue; fields not listed, such as id, are carried over unchanged by copy.
 */
private fun ItemBalanceData.normalized(): ItemBalanceData {
    return copy(
        num = num.asBalanceValue(),
        name = name.trim(),
        sjie = sjie.asBalanceValue(),
        sdai = sdai.asBalanceValue(),
        cjie = cjie.asBalanceValue(),
        cdai = cdai.asBalanceValue(),
        ejie = ejie.asBalanceValue(),
        edai = edai.asBalanceValue()
    )
}

/**
 * Missing keys become "" for the display fields and 0 for id; an id of "12.9" becomes 12 through
 * asLong's double fallback.
 */
private fun Map<String, Any?>.toItemBalanceData(): ItemBalanceData {
    return ItemBalanceData(
        id = asLong(this["id"], 0L),
        num = this["num"].asBalanceValue(),
        name = this["name"].asString(),
        sjie = this["sjie"].asBalanceValue(),
        sdai = this["sdai"].asBalanceValue(),
        cjie = this["cjie"].asBalanceValue(),
        cdai = this["cdai"].asBalanceValue(),
        ejie = this["ejie"].asBalanceValue(),
        edai = this["edai"].asBalanceValue()
    )
}

/**
 * An existing ItemBalanceData is returned unchanged; normalization happens later in the typed
 * overload.
 */
private fun asItemBalanceData(value: Any?): ItemBalanceData? {
    return when (value) {
        is ItemBalanceData -> value
        else -> asMap(value)?.toItemBalanceData()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key -> opt(key).toJsonValue() }
}

private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> opt(index).toJsonValue() }
}

/**
 * JSONObject.NULL becomes null, and nested objects and arrays become maps and lists recursively,
 * so the result holds only plain Kotlin values.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

// Accepts a map, a JSONObject or a JSON string; anything else yields null.
private fun asMap(value: Any?): Map<String, Any?>? {
    // Map keys are converted with toString, and when two keys give the same string the later entry
    // wins in associate. A string that is not a valid JSON object yields null through runCatching
    // instead of throwing.
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to item.toJsonValue() }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Blank strings and unsupported types give the default; numbers and booleans give their toString,
 * so 12 becomes "12".
 */
private fun Any?.asString(default: String = ""): String {
    val value = this ?: return default
    return when (value) {
        JSONObject.NULL -> default
        is String -> value.ifBlank { default }
        is Number, is Boolean -> value.toString()
        else -> default
    }
}

/**
 * Strings try Long first, then Double with truncation, so "3.7" gives 3 and "abc" gives the
 * default; booleans map to 1 or 0.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

private fun asFloat(value: Any?, default: Float = 0f): Float {
    return when (value) {
        is Number -> value.toFloat()
        is String -> value.toFloatOrNull() ?: default
        is Boolean -> if (value) 1f else 0f
        else -> default
    }
}

/**
 * The result is never null: unusable values become "", which hasBalanceValue treats as absent.
 */
private fun Any?.asBalanceValue(): Any {
    return when (this) {
        null, JSONObject.NULL -> ""
        is Number -> this
        is String -> this
        is Boolean -> this
        else -> ""
    }
}

/**
 * Float and Double go through numberDisplayText, so 5.0 shows "5"; other numbers such as Long use
 * toString.
 */
private fun Any?.asDisplayText(): String {
    return when (this) {
        null, JSONObject.NULL -> ""
        is String -> this
        is Float -> toDouble().numberDisplayText()
        is Double -> numberDisplayText()
        is Number, is Boolean -> toString()
        else -> ""
    }
}

private fun Any?.headerDisplayText(): String {
    return if (hasBalanceValue()) {
        asDisplayText()
    } else {
        ""
    }
}

// Whole numbers are shown without a fractional part.
private fun Double.numberDisplayText(): String {
    // NaN and infinities display as an empty string.
    if (!isFinite()) {
        return ""
    }
    // toLong truncates, so the equality holds only for whole values in Long range: 2.0 gives "2"
    // and 2.5 gives "2.5". Beyond that range toLong saturates, the comparison fails and
    // Double.toString is used, so 1e20 gives "1.0E20".
    val longValue = toLong()
    return if (this == longValue.toDouble()) {
        longValue.toString()
    } else {
        toString()
    }
}

private fun Any?.hasBalanceValue(): Boolean {
    // Zero of any numeric type, a blank or whitespace string, false and every other type count as
    // absent.
    return when (val value = this) {
        is Number -> value.toDouble() != 0.0
        is String -> value.trim().isNotEmpty()
        is Boolean -> value
        else -> false
    }
}

// Formats the amount with thousands separators and two decimals, dropping a ".00" suffix.
private fun Any?.amountText(): String {
    if (!hasBalanceValue()) {
        return "-"
    }

    // A nonblank string that is not a number, such as "abc", passes the presence check but parses
    // to 0.0 here and shows "0"; true shows "1".
    val numericValue = when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: 0.0
        is Boolean -> if (this) 1.0 else 0.0
        else -> 0.0
    }

    // The string "NaN" parses to NaN, so it reaches this check and renders as "-".
    if (!numericValue.isFinite()) {
        return "-"
    }

    // The sign is kept separately and formatting uses the absolute value, so the integer part
    // parsed below never carries a minus.
    val sign = if (numericValue < 0) "-" else ""
    // Locale.US fixes "." as the decimal separator, which the split below relies on; 1234.5
    // becomes "1234.50".
    val formatted = String.format(Locale.US, "%.2f", abs(numericValue))
    val parts = formatted.split(".")
    // The integer digits are regrouped with US separators, so "1234" becomes "1,234".
    val integerPart = parts.getOrNull(0)
        ?.toLongOrNull()
        ?.let { number -> NumberFormat.getIntegerInstance(Locale.US).format(number) ?: "0" }
        ?: "0"
    val decimalPart = parts.getOrNull(1).orEmpty()
    // For example, -1234.5 gives "-1,234.50", while 1000.004 rounds to "1000.00" and gives
    // "1,000".
    return if (decimalPart == "00") {
        sign + integerPart
    } else {
        sign + integerPart + "." + decimalPart
    }
}
