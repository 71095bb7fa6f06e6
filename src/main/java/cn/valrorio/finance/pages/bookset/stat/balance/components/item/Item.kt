/*
 * Renders one selectable row of a balance statement: a header with code and subject, then three
 * labelled lines that each show a pair of amounts. The map-based overload turns loosely typed
 * params into a BalanceItemData, accepting an instance, a Map, a JSONObject or a JSON string, and
 * hands it to the typed overload. The typed overload normalizes the data and lays it out inside a
 * press-highlighting box. Each amount goes through hasBalanceValue and amountText, so a nonzero
 * value gets an icon and a grouped two-decimal string, and everything else shows a dash.
 */
package cn.valrorio.finance.pages.bookset.stat.balance.components.item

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
import androidx.compose.ui.text.font.FontWeight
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

/**
 * Reads the item from params["item"] or from flat top-level keys (code, subject, sjie, sdai, cjie,
 * cdai, ejie, edai), and reads the width from "screenWidthVp" with a default of 375.
 */
@Composable
fun Item(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onClickItem: (BalanceItemData) -> Unit = {},
) {
    // The "item" entry is tried first. The flat keys are used only when that entry is absent or
    // cannot be read as a map. toBalanceItemData never returns null, so an item is always
    // produced, with blanks for missing keys.
    Item(
        item = asBalanceItemData(params["item"]) ?: toBalanceItemData(params),
        screenWidthVp = params["screenWidthVp"].asFloat(375f),
        onClickItem = onClickItem,
    )
}

@Composable
fun Item(
    item: BalanceItemData,
    screenWidthVp: Float = 375f,
    modifier: Modifier = Modifier,
    onClickItem: (BalanceItemData) -> Unit = {},
) {
    // The click callback receives this normalized copy, with trimmed text and coerced amounts, not
    // the item that was passed in.
    val normalized = item.normalized()

    PressableBox(
        modifier = modifier.fillMaxWidth(),
        normalBackground = colorResource(R.color.color_FFFFFF),
        onClick = { onClickItem(normalized) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HorizontalDivider(
                thickness = 0.5f.dp,
                color = colorResource(R.color.color_DCDCDC),
            )
            BalanceItemHeader(item = normalized)
            // Each line passes its two fields in the same order: the first is drawn with the jie
            // drawable and the second with the dai drawable.
            BalanceItemAmountRow("期初", normalized.sjie, normalized.sdai)
            BalanceItemAmountRow("本期", normalized.cjie, normalized.cdai)
            BalanceItemAmountRow("期末", normalized.ejie, normalized.edai)
        }
    }
}

/**
 * Emits a 35dp header row followed by a divider. Both are siblings in the caller's Column, so the
 * divider stacks under the row.
 */
@Composable

private fun BalanceItemHeader(item: BalanceItemData) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35f.dp)
            .padding(start = 15f.dp, end = 15f.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This weighted inner row takes the width left after the trailing icon. Inside it, the
        // subject takes the space left after the code and is ellipsized on overflow, while the
        // code is never cut.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item.code,
                modifier = Modifier.padding(end = 5f.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                text = item.subject,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        Icon(
            symbol = "\uEAC3",
            iconSize = 14f,
            iconColor = colorResource(R.color.color_000000),
            modifier = Modifier.padding(top = 5f.dp),
        )
    }

    HorizontalDivider(
        thickness = 0.5f.dp,
        color = colorResource(R.color.color_DCDCDC),
    )
}

/**
 * The label gets a fixed 85dp and each amount cell gets 115dp. SpaceBetween spreads any leftover
 * width between the three.
 */
@Composable
private fun BalanceItemAmountRow(label: String, debit: Any?, credit: Any?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15f.dp, top = 5f.dp, end = 15f.dp, bottom = 5f.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.width(85f.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = label,
                modifier = Modifier.padding(start = 2.5f.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(12f).sp,
                maxLines = 1,
            )
        }

        AmountCell(
            amount = debit,
            drawableId = R.drawable.jie,
            modifier = Modifier.width(115f.dp),
        )
        AmountCell(
            amount = credit,
            drawableId = R.drawable.dai,
            modifier = Modifier.width(115f.dp),
        )
    }
}

@Composable
private fun AmountCell(amount: Any?, drawableId: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is added only for nonzero values, so zero or empty cells show just a
        // right-aligned dash.
        if (hasBalanceValue(amount)) {
            Image(
                painter = painterResource(drawableId),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5f.dp, end = 7.5f.dp)
                    .size(14f.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Text(
            text = amountText(amount),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * indication = null turns off the ripple, so swapping the background while pressed is the only
 * press feedback. The remembered interaction source keeps the pressed state across recompositions.
 */
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Falls back to the theme's pressed color when none is given
    val pressedColor = pressedBackground ?: colorResource(R.color.color_pressed)

    Box(
        modifier = modifier
            .background(if (isPressed) pressedColor else normalBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

/**
 * Re-applying asBalanceValue to values that are already coerced leaves them unchanged, so
 * normalizing an item a second time is harmless.
 */
private fun BalanceItemData.normalized(): BalanceItemData = copy(
    code = code.trim(),
    subject = subject.trim(),
    sjie = asBalanceValue(sjie),
    sdai = asBalanceValue(sdai),
    cjie = asBalanceValue(cjie),
    cdai = asBalanceValue(cdai),
    ejie = asBalanceValue(ejie),
    edai = asBalanceValue(edai),
)

/**
 * Missing keys become an empty string for code and subject (via asString's default) and for every
 * amount (via asBalanceValue).
 */
private fun toBalanceItemData(params: Map<String, Any?>): BalanceItemData = BalanceItemData(
    code = params["code"].asString(),
    subject = params["subject"].asString(),
    sjie = asBalanceValue(params["sjie"]),
    sdai = asBalanceValue(params["sdai"]),
    cjie = asBalanceValue(params["cjie"]),
    cdai = asBalanceValue(params["cdai"]),
    ejie = asBalanceValue(params["ejie"]),
    edai = asBalanceValue(params["edai"]),
)

/**
 * Returns null only when asMap cannot read the value, which makes the caller fall back to the flat
 * params.
 */
private fun asBalanceItemData(value: Any?): BalanceItemData? = when (value) {
    is BalanceItemData -> value
    else -> value.asMap()?.let(::toBalanceItemData)
}

private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> opt(key).toJsonValue() }

private fun JSONArray.toList(): List<Any?> =
    (0 until length()).map { index -> opt(index).toJsonValue() }

/**
 * Recurses through nested objects and arrays, and turns JSONObject.NULL into a Kotlin null at
 * every depth.
 */
private fun Any?.toJsonValue(): Any? = when {
    this == null || this == JSONObject.NULL -> null
    this is JSONObject -> toMap()
    this is JSONArray -> toList()
    else -> this
}

/**
 * Map keys are converted with toString, so a null key becomes "null", and keys that collide after
 * conversion keep the last value. A string that is not valid JSON gives null instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value.toJsonValue() }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Blank strings fall back to the default, while numbers and booleans are stringified, so a numeric
 * code of 1001 becomes "1001". Any other type also yields the default.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> ifBlank { defaultValue }
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Unparsable strings such as "abc" and unsupported types return the default, which is 375 at the
 * call site.
 */
private fun Any?.asFloat(defaultValue: Float = 0f): Float = when (this) {
    is Number -> toFloat()
    is String -> toFloatOrNull() ?: defaultValue
    is Boolean -> if (this) 1f else 0f
    else -> defaultValue
}

/**
 * Only scalars pass through. Maps, lists and other objects become an empty string, which later
 * renders as a dash.
 */
private fun asBalanceValue(value: Any?): Any = when (value) {
    null, JSONObject.NULL -> ""
    is Number -> value
    is String -> value
    is Boolean -> value
    else -> ""
}

/**
 * Strings must parse as plain doubles, so "1,000" counts as no value. true counts as a value
 * because amountText treats it as 1.
 */
private fun hasBalanceValue(value: Any?): Boolean = when (value) {
    is Number -> value.toDouble() != 0.0
    is String -> value.toDoubleOrNull()?.let { it != 0.0 } ?: false
    is Boolean -> value
    else -> false
}

/**
 * Trace for -1234567.891: the string "1234567.89" splits into ["1234567", "89"], the integer part
 * becomes "1,234,567", and the result is "-1,234,567.89". For 3.0, "3.00" drops its zero decimals
 * and gives "3".
 */
private fun amountText(amount: Any?): String {
    if (!hasBalanceValue(amount)) return "-"

    // Zero and non-numeric strings were already shown as a dash above.
    val doubleValue = when (amount) {
        is Number -> amount.toDouble()
        is String -> amount.toDoubleOrNull() ?: 0.0
        is Boolean -> if (amount) 1.0 else 0.0
        else -> 0.0
    }
    // NaN passes the zero check because NaN != 0.0, and the string "Infinity" parses to an
    // infinite double, so both are caught here.
    if (!doubleValue.isFinite()) return "-"

    // The sign is stripped here and added back separately. Locale.US guarantees a '.' decimal
    // separator, which the split relies on.
    val parts = String.format(Locale.US, "%.2f", abs(doubleValue)).split(".")
    // Groups the whole-number part with US commas. It falls back to "0" when that part is missing
    // or does not parse as a Long.
    val integerText = parts.getOrNull(0)
        ?.toLongOrNull()
        ?.let { NumberFormat.getIntegerInstance(Locale.US).format(it) }
        ?: "0"
    val decimalText = parts.getOrNull(1).orEmpty()
    // The sign is dropped when the rounded value is zero, so -0.001 shows as "0" rather than "-0".
    val signText = if (doubleValue < 0.0 && parts.joinToString(".") != "0.00") "-" else ""

    // Only an exact "00" fraction is dropped, so 12.5 keeps its trailing digit as "12.50".
    return if (decimalText == "00") {
        "$signText$integerText"
    } else {
        "$signText$integerText.$decimalText"
    }
}
