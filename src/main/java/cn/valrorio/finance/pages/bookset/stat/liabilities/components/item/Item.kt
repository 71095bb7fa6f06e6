package cn.valrorio.finance.pages.bookset.stat.liabilities.components.item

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

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun Item(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // The "item" entry is used when it can be read as a record. Otherwise the top-level "title",
    // "level", "amount" and "total" keys of params are read directly, and missing keys become
    // empty values.
    val item = params["item"].asLiabilitiesItemData()
        ?: params.toLiabilitiesItemData()
    Item(
        item = item,
        screenWidthVp = params["screenWidthVp"].asFloat(375f)
    )
}

@Composable
fun Item(
    item: LiabilitiesItemData,
    screenWidthVp: Float = 375f,
    modifier: Modifier = Modifier
) {
    // Normalizing here turns null, JSONObject.NULL and any nested structure in level, amount or
    // total into "", which amountText later shows as "-".
    val data = item.normalized()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            LiabilitiesTitleCell(item = data, modifier = Modifier.weight(1f))
            // For the five section-heading titles, both amount cells render empty text rather than
            // "-", so headings carry no figures.
            LiabilitiesAmountCell(
                value = data.amount,
                hideValue = data.mainItem,
                modifier = Modifier.width(100.dp)
            )
            LiabilitiesAmountCell(
                value = data.total,
                hideValue = data.mainItem,
                modifier = Modifier.width(100.dp)
            )
        }
    }
}

@Composable
private fun LiabilitiesTitleCell(
    item: LiabilitiesItemData,
    modifier: Modifier = Modifier
) {
    val title = item.title
    Row(
        modifier = modifier.padding(start = 15.dp, top = 7.5.dp, end = 7.5.dp, bottom = 7.5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Any title containing the literal total marker is also bold, so subtotal rows stand out
        // like headings.
        val fontWeight = when {
            title.isMainItem() -> FontWeight.Bold
            title.contains("合计") -> FontWeight.Bold
            else -> FontWeight.Normal
        }
        // Headings sit flush at the cell's 15 dp start padding and use sizes 14 and 18. Other rows
        // are indented by level and use itemFontSize with a line height of 16. All sizes are
        // scaled through displayService.getFontSize.
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = if (title.isMainItem()) 0.dp else item.titlePaddingLeft),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(if (title.isMainItem()) 14f else title.itemFontSize()).sp,
            fontWeight = fontWeight,
            textAlign = TextAlign.Start,
            lineHeight = displayService.getFontSize(if (title.isMainItem()) 18f else 16f).sp,
        )
    }
}

@Composable
private fun LiabilitiesAmountCell(
    value: Any?,
    hideValue: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.padding(start = 7.5.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val text = if (hideValue) "" else value.amountText()
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(12f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

private fun LiabilitiesItemData.normalized(): LiabilitiesItemData = copy(
    title = title.trim(),
    level = level.asLiabilitiesValue(),
    amount = amount.asLiabilitiesValue(),
    total = total.asLiabilitiesValue()
)

/**
 * Each level step indents by 12.5 dp: level 2 gives 25 dp, the string "3" gives 37.5 dp, and a
 * non-numeric level counts as 0.
 */
private val LiabilitiesItemData.titlePaddingLeft: Dp
    get() = (level.asInt() * 25f / 2f).dp

private val LiabilitiesItemData.mainItem: Boolean
    get() = title.isMainItem()

/**
 * Only exact, case-sensitive matches count. Because titles are trimmed in normalized before this
 * check, surrounding spaces do not stop a match.
 */
private fun String.isMainItem(): Boolean {
    return this == "流动资产"
            || this == "流动负债"
            || this == "非流动资产"
            || this == "非流动负债"
            || this == "所有者权益（或股东权益）"
}

/**
 * The three grand-total titles get 14.5 before scaling, and every other non-heading title gets
 * 12.5.
 */
private fun String.itemFontSize(): Float {
    return when(this){
        "负债和所有者权益（或股东权益）合计", "负债合计", "资产合计" -> 14.5f
        else -> 12.5f
    }
}

private fun Map<String, Any?>.toLiabilitiesItemData(): LiabilitiesItemData {
    return LiabilitiesItemData(
        title = get("title").asString(),
        level = get("level").asLiabilitiesValue(),
        amount = get("amount").asLiabilitiesValue(),
        total = get("total").asLiabilitiesValue()
    )
}

/**
 * A map, a JSONObject or a parsable JSON object string is converted. Any other value, including a
 * string that fails to parse, yields null so the caller falls back to params.
 */
private fun Any?.asLiabilitiesItemData(): LiabilitiesItemData? = when (this) {
    is LiabilitiesItemData -> this
    else -> asMap()?.toLiabilitiesItemData()
}

private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> opt(key).toJsonValue() }

private fun JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { index -> opt(index).toJsonValue() }

/**
 * Recursively unwraps JSON containers into Kotlin maps and lists and maps JSONObject.NULL to null,
 * so later type checks never meet org.json types.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMap()
    is JSONArray -> toListValue()
    else -> this
}

/**
 * Keys are stringified with toString, so a null key becomes "null", and keys with the same string
 * form keep the last entry.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value.toJsonValue() }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Blank strings fall back to the default just as null does.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> ifBlank { defaultValue }
    is Number, is Boolean -> toString()
    else -> defaultValue
}

private fun Any?.asFloat(defaultValue: Float = 0f): Float = when (this) {
    is Number -> toFloat()
    is String -> toFloatOrNull() ?: defaultValue
    is Boolean -> if (this) 1f else 0f
    else -> defaultValue
}

/**
 * A decimal string such as "2.7" fails toIntOrNull, is parsed as a Double and truncated to 2.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

private fun Any?.asLiabilitiesValue(): Any = when (this) {
    null, JSONObject.NULL -> ""
    is Number, is String, is Boolean -> this
    else -> ""
}

/**
 * Decides between a figure and a dash. Zero, "0", "0.00", non-numeric strings, false and
 * non-scalar values all count as empty. NaN passes this check and is caught by the isFinite test
 * in amountText.
 */
private fun Any?.hasLiabilitiesValue(): Boolean = when (this) {
    is Number -> toDouble() != 0.0
    is String -> toDoubleOrNull()?.let { it != 0.0 } ?: false
    is Boolean -> this
    else -> false
}

private fun Any?.amountText(): String {
    if (!hasLiabilitiesValue()) return "-"

    val amount = when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: 0.0
        is Boolean -> if (this) 1.0 else 0.0
        else -> 0.0
    }
    // Non-numeric strings were already shown as a dash. This catches NaN and infinite values, which
    // would otherwise be formatted as text rather than digits.
    if (!amount.isFinite()) return "-"

    // US locale with two decimals keeps the split on "." reliable. For example, -1234.5 becomes
    // "1234.50", giving integer "1,234", decimal "50" and sign "-", so the result is "-1,234.50".
    val absoluteText = String.format(Locale.US, "%.2f", kotlin.math.abs(amount))
    val parts = absoluteText.split(".")
    val integerPart = parts.getOrNull(0)?.toLongOrNull()?.let {
        NumberFormat.getIntegerInstance(Locale.US).format(it)
    } ?: "0"
    val decimalPart = parts.getOrNull(1) ?: ""
    // No sign when the rounded digits are zero, so -0.004 shows as "0" rather than "-0".
    val sign = if (amount < 0.0 && parts.joinToString(".") != "0.00") "-" else ""

    // A zero fraction is dropped, so 1000 formats as "1,000.00" and is shown as "1,000", while 0.5
    // keeps its digits as "0.50".
    return when (decimalPart) {
        "00" -> sign + integerPart
        else -> "$sign$integerPart.$decimalPart"
    }
}
