/*
 * Renders one row of a cash-flow statement table: a name cell that takes the remaining width,
 * followed by two fixed-width cells for the row's total and amount. Input can be a typed
 * CashflowItemData or a loose map, JSONObject or JSON string, and the converters coerce any of
 * these into the typed form. The typed composable then normalizes the values again before drawing.
 * Five exact section-heading names are drawn bold on one line with no indent, while other rows are
 * indented by level and may wrap. Font sizes step down as names get longer and pass through
 * displayService.getFontSize before use.
 */
package cn.valrorio.finance.pages.bookset.stat.cashflow.components.item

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

import java.text.NumberFormat
import java.util.Locale

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

// Builds the row from loosely typed params: "item" if present, otherwise the top-level fields.
@Composable
fun Item(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    // params["item"] wins when it is a CashflowItemData or converts to a map; otherwise the
    // top-level name, level, total and amount keys are read. A missing or blank "status" falls
    // back to "库存", and a missing or unparsable width falls back to 375.
    Item(
        item = asCashflowItemData(params["item"]) ?: toCashflowItemData(params),
        status = asString(params["status"], "库存"),
        screenWidthVp = asFloat(params["screenWidthVp"], 375f),
    )
}

@Composable
fun Item(item: CashflowItemData, status: String = "库存", screenWidthVp: Float = 375f, modifier: Modifier = Modifier) {
    // Trimming the name lets the exact-match heading test and the length-based font sizes ignore
    // surrounding spaces. Level, total and amount are reduced to a Number, String, Boolean or "".
    val data = normalized(item)

    Column(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        // The divider sits above each row, so stacked rows are separated by lines.
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the name cell whatever width is left after the two 97.5dp amount
            // columns.
            CashflowNameCell(data, modifier = Modifier.weight(1f))
            CashflowAmountCell(data.total, modifier = Modifier.width(97.5.dp))
            CashflowAmountCell(data.amount, modifier = Modifier.width(97.5.dp))
        }
    }
}

@Composable
private fun CashflowNameCell(item: CashflowItemData, modifier: Modifier = Modifier) {
    val mainItem = isMainItem(item.name)
    // Headings get no end padding and are limited to one clipped line, so a long heading is cut
    // off instead of wrapping.
    val rightPadding = if (mainItem) 0.dp else 7.5.dp
    val mainSize = mainNameFontSize(item.name)

    Row(
        modifier = modifier.padding(start = 10.dp, top = 7.5.dp, end = rightPadding, bottom = 7.5.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Ordinary rows wrap without limit. In both cases the line height is the font size plus 4.
        Text(
            text = item.name,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = if (mainItem) 0.dp else namePaddingLeft(item)),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(if (mainItem) mainSize else nameFontSize(item.name)).sp,
            fontWeight = if (mainItem) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = displayService.getFontSize(if (mainItem) mainSize + 4f else nameLineHeight(item.name)).sp,
            overflow = TextOverflow.Clip,
            maxLines = if (mainItem) 1 else Int.MAX_VALUE,
        )
    }
}

@Composable
private fun CashflowAmountCell(value: Any?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(start = 7.5.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End,
    ) {
        Text(
            text = amountText(value),
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(12f).sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

private fun normalized(data: CashflowItemData): CashflowItemData = data.copy(
    name = data.name.trim(),
    level = data.level.asCashflowValue(),
    total = data.total.asCashflowValue(),
    amount = data.amount.asCashflowValue(),
)

/**
 * For example, level 1 gives 22.5dp, level 2 gives 25dp and level 3 gives 37.5dp. Level 0, a
 * negative level or a non-numeric level gives 0dp, and "2.7" truncates to level 2.
 */
private fun namePaddingLeft(item: CashflowItemData): Dp {
    val level = asInt(item.level)
    if (level <= 0) return 0.dp
    return if (level == 1) (level * 45f / 2f).dp else (level * 25f / 2f).dp
}

/**
 * The comparison is exact, so a name whose punctuation or spacing differs is drawn as an ordinary
 * row.
 */
private fun isMainItem(name: String): Boolean = name == "一、经营活动产生的现金流量：" ||
    name == "二、投资活动产生的现金流量：" ||
    name == "三、筹资活动产生的现金流量：" ||
    name == "四、现金净增加额" ||
    name == "五、期末现金余额"

/**
 * Headings of 10 to 13 characters get 13f, those of 14 or more get 12.5f, and shorter ones get
 * 14f.
 */
private fun mainNameFontSize(name: String): Float {
    val length = name.trim().length
    if (length >= 14) return 12.5f
    if (length >= 10) return 13f
    return 14f
}

/**
 * A 20-character name gets 12f, one of 24 or more gets 11.5f, and one under 16 gets 12.5f.
 */
private fun nameFontSize(name: String): Float {
    val length = name.trim().length
    if (length >= 24) return 11.5f
    if (length >= 16) return 12f
    return 12.5f
}

private fun nameLineHeight(name: String): Float = nameFontSize(name) + 4f


private fun toCashflowItemData(data: Map<String, Any?>): CashflowItemData = CashflowItemData(
    name = asString(data["name"]),
    level = data["level"].asCashflowValue(),
    total = data["total"].asCashflowValue(),
    amount = data["amount"].asCashflowValue(),
)

/**
 * Returns null for an unparsable string or any unsupported type, which makes the caller fall back
 * to the top-level params.
 */
private fun asCashflowItemData(value: Any?): CashflowItemData? = when (value) {
    is CashflowItemData -> value
    else -> asMap(value)?.let(::toCashflowItemData)
}

private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> opt(key).toJsonValue() }

private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index -> opt(index).toJsonValue() }

/**
 * Unwraps nested JSON recursively, so JSONObject.NULL becomes null and nested objects and arrays
 * become maps and lists.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMap()
    is JSONArray -> toListValue()
    else -> this
}

/**
 * Keys are stringified with toString, so a null key becomes "null". A string that is not a JSON
 * object yields null instead of throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { (key, entryValue) -> key.toString() to entryValue.toJsonValue() }
    is JSONObject -> value.toMap()
    is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
    else -> null
}

/**
 * Blank strings and unsupported types give the default, while numbers and booleans give their
 * text.
 */
private fun asString(value: Any?, defaultValue: String = ""): String = when (value) {
    null, JSONObject.NULL -> defaultValue
    is String -> value.ifBlank { defaultValue }
    is Number, is Boolean -> value.toString()
    else -> defaultValue
}

private fun asFloat(value: Any?, defaultValue: Float = 0f): Float = when (value) {
    is Number -> value.toFloat()
    is String -> value.toFloatOrNull() ?: defaultValue
    is Boolean -> if (value) 1f else 0f
    else -> defaultValue
}

/**
 * "3.9" fails toIntOrNull, then parses as a double and truncates to 3.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
}

/**
 * Null, maps, lists and other types become "", which hasCashflowValue treats as empty, so
 * amountText shows "-".
 */
private fun Any?.asCashflowValue(): Any = when (this) {
    is Number -> this
    is String -> this
    is Boolean -> this
    else -> ""
}

/**
 * A zero number, a blank string and false all count as empty.
 */
private fun Any?.hasCashflowValue(): Boolean = when (this) {
    is Number -> toDouble() != 0.0
    is String -> trim().isNotEmpty()
    is Boolean -> this
    else -> false
}

// Formats as a signed amount with thousands separators, dropping a ".00" fraction; "-" when empty or zero.
private fun amountText(value: Any?): String {
    if (!value.hasCashflowValue()) return "-"
    // A non-numeric string such as "abc" passes the presence check but parses to 0.0 here, so it
    // shows "-" at the next check. The value true becomes 1.0 and shows "1".
    val number = when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: 0.0
        is Boolean -> if (value) 1.0 else 0.0
        else -> 0.0
    }
    if (!number.isFinite() || number == 0.0) return "-"
    // Locale.US keeps "." as the decimal separator that the split below relies on. For example,
    // -1234567.5 becomes "1234567.50", giving "1,234,567" and "50" and so "-1,234,567.50". The
    // value 12.004 rounds to "12.00" and shows "12".
    val fixedText = String.format(Locale.US, "%.2f", abs(number))
    val parts = fixedText.split(".")
    val integerText = parts.getOrNull(0)
        ?.toLongOrNull()
        ?.let { NumberFormat.getIntegerInstance(Locale.US).format(it) }
        ?: "0"
    val fractionText = parts.getOrNull(1).orEmpty()
    // No sign when the rounded digits are zero, so -0.004 shows as "0" rather than "-0".
    val signText = if (number < 0.0 && parts.joinToString(".") != "0.00") "-" else ""
    return if (fractionText == "00") "$signText$integerText" else "$signText$integerText.$fractionText"
}
