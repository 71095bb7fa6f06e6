/*
 * Renders one row of a profit statement as a divider above a title cell and two right-aligned
 * amount cells. Row data comes either as a ProfitItemData or as a loosely typed map whose values
 * may be nested maps, JSON objects or JSON text. Private converters coerce those values to
 * strings, numbers or booleans, and blank or unknown values fall back to defaults. The row is
 * normalized before layout, and the title's bold style, indent and font size follow from its exact
 * text, level and length. Amounts are formatted with US grouping and two decimals, and missing or
 * zero amounts show as a dash.
 */
package cn.valrorio.finance.pages.bookset.stat.profit.components.item

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

import java.io.Serializable
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * 利润表行渲染组件。
 *
 */
@Composable
fun Item(map: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    // An "item" entry is used when it converts to row data; if it is absent or unparseable JSON
    // text, the map's own title, level, total and amount keys are read instead.
    val item = map["item"].asProfitItemData() ?: map.toProfitItemData()
    Item(
        item = item,
        status = map["status"].asString("库存"),
        screenWidthVp = map["screenWidthVp"].asFloat(375f)
    )
}

/**
 * Typed entry point; each row draws its own top divider, so stacked rows are separated without a
 * list-level divider.
 */
@Composable
fun Item(
    item: ProfitItemData,
    status: String = "库存",
    screenWidthVp: Float = 375f,
    modifier: Modifier = Modifier
) {
    // Normalizing here lets the cells below assume a trimmed title and values that are only
    // Number, String, Boolean or "".
    val data = item.normalized()

    Column(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weights 46:27:27 give the title column 46% of the width and each amount column 27%,
            // with total shown before amount.
            ProfitTitleCell(data, Modifier.weight(46f))
            ProfitAmountCell(data.total, Modifier.weight(27f))
            ProfitAmountCell(data.amount, Modifier.weight(27f))
        }
    }
}

@Composable
private fun ProfitTitleCell(item: ProfitItemData, modifier: Modifier = Modifier) {
    // Matching is exact, so it relies on the title having been trimmed by normalized().
    val isMainItem = item.title.isMainItem()
    Row(
        modifier = modifier.padding(start = 10f.dp, top = 7.5f.dp, end = 7.5f.dp, bottom = 7.5f.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = item.title,
            modifier = Modifier.fillMaxWidth().padding(start = if (isMainItem) 0f.dp else item.titlePaddingLeft()),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(if (isMainItem) 14f else item.title.titleFontSize()).sp,
            fontWeight = if (isMainItem) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            lineHeight = displayService.getFontSize(if (isMainItem) 18f else item.title.titleLineHeight()).sp
        )
    }
}

@Composable
private fun ProfitAmountCell(amount: Any?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(start = 7.5f.dp, top = 7.5f.dp, end = 15f.dp, bottom = 7.5f.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        Text(
            text = amount.amountText(),
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(12f).sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Any level, total or amount outside Number/String/Boolean, including null, becomes "".
 */
private fun ProfitItemData.normalized(): ProfitItemData {
    return copy(
        title = title.trim(),
        level = level.asProfitValue(),
        total = total.asProfitValue(),
        amount = amount.asProfitValue()
    )
}

private fun ProfitItemData.titlePaddingLeft(): Dp {
    val levelCount = level.asInt()
    // Levels 1 and 2 both indent 25dp ((1*50)/2 and (2*25)/2), level 3 gives 37.5dp, and level 0
    // or an unparseable level gives 0dp.
    return ((if (levelCount == 1) levelCount.toFloat() * 50f else levelCount.toFloat() * 25f) / 2f).dp
}

private fun String.isMainItem(): Boolean {
    return this == "一、营业收入" ||
        this == "二、营业利润（亏损以“-”号填列）" ||
        this == "三、利润总额（亏损总额以“-”号填列）" ||
        this == "四、净利润（净亏损以“-”号填列）"
}

/**
 * For example, a 20-character title falls in the 16..23 band and gets 12f, so titleLineHeight
 * returns 16f.
 */
private fun String.titleFontSize(): Float {
    val length = trim().length
    return when {
        length >= 24 -> 11.5f
        length >= 16 -> 12f
        else -> 12.5f
    }
}

private fun String.titleLineHeight(): Float = titleFontSize() + 4f

private fun Map<String, Any?>.toProfitItemData(): ProfitItemData {
    return ProfitItemData(
        title = this["title"].asString(),
        level = this["level"].asProfitValue(),
        total = this["total"].asProfitValue(),
        amount = this["amount"].asProfitValue()
    )
}

/**
 * Returns null only for null or input that asMap cannot read, which lets the caller fall back to
 * the outer map.
 */
private fun Any?.asProfitItemData(): ProfitItemData? {
    return when (this) {
        null -> null
        is ProfitItemData -> this
        else -> asMap()?.toProfitItemData()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key -> opt(key).toJsonValue() }
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).toJsonValue() }
}

/**
 * JSONObject.NULL becomes null, and nested JSON objects and arrays are converted recursively so
 * callers see only Kotlin maps, lists and scalars.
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
 * Map keys are stringified with toString(); text that does not parse as a JSON object yields null
 * instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value.toJsonValue() }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Blank text counts as missing and returns the default, while numbers and booleans are rendered
 * with toString().
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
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

private fun Any?.asInt(defaultValue: Int = 0): Int {
    when (this) {
        is Number -> return toInt()
        is String -> {
            // Whole-number text is tried first; text such as "2.9" then goes through Double and
            // truncates to 2, and other text falls through to the default.
            toIntOrNull()?.let { return it }
            toDoubleOrNull()?.let { return it.toInt() }
        }
        is Boolean -> return if (this) 1 else 0
    }
    return defaultValue
}

private fun Any?.asProfitValue(): Serializable {
    return when (this) {
        null, JSONObject.NULL -> ""
        is Number -> this
        is String -> this
        is Boolean -> this
        else -> ""
    }
}

/**
 * A zero number, blank text and false all count as having no value.
 */
private fun Any?.hasProfitValue(): Boolean {
    return when (this) {
        is Number -> toDouble() != 0.0
        is String -> trim().isNotEmpty()
        is Boolean -> this
        else -> false
    }
}

private fun Any?.amountText(): String {
    if (!hasProfitValue()) return "-"
    val value = when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: 0.0
        is Boolean -> if (this) 1.0 else 0.0
        else -> 0.0
    }
    // Non-finite values (infinity, NaN) are shown as a dash, and so is a zero or non-numeric text, as
    // a zero number is.
    if (!(kotlin.math.abs(value) <= Double.MAX_VALUE) || value == 0.0) {
        return "-"
    }
    // Locale.US guarantees a "." decimal separator, so the split yields the integer and fraction
    // digits; the sign is re-added separately.
    val parts = String.format(Locale.US, "%.2f", kotlin.math.abs(value)).split(".")
    // Grouping is applied to the integer digits only, so 1234567.5 becomes "1,234,567" plus ".50".
    val integerPart = parts.getOrNull(0)?.toLongOrNull()?.let {
        java.text.NumberFormat.getIntegerInstance(Locale.US).format(it)
    } ?: "0"
    val decimalPart = parts.getOrNull(1).orEmpty()
    // The sign is dropped when the rounded value is zero, so -0.004 shows as "0" rather than "-0".
    val prefix = if (value < 0.0 && parts.joinToString(".") != "0.00") "-" else ""
    // A ".00" fraction is dropped, so 1234.0 shows as "1,234" and -1234.5 as "-1,234.50".
    return if (decimalPart == "00") "$prefix$integerPart" else "$prefix$integerPart.$decimalPart"
}
