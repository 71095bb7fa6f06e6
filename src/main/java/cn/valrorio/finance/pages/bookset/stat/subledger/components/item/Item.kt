/*
 * Renders one subledger entry as a tappable Compose block: a header row with the first child's
 * date, the code and the subject, then one row per child showing its summary, jie, dai and balance
 * with a direction marker. Loosely typed input (a typed object, a Map, a JSONObject or a JSON
 * string) is converted into SubledgerItemData by the private converters at the bottom. The result
 * is passed through normalized() before anything is drawn. Amount cells use hasSubledgerAmount to
 * choose between black formatted text from subledgerAmountText and a gray "0".
 */
package cn.valrorio.finance.pages.bookset.stat.subledger.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.absoluteValue

import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry point for callers holding only a parameter map; it reads the entry and screenWidthVp from
 * it and delegates to the typed overload. A missing or non-numeric screenWidthVp gives 375f.
 */
@Composable
fun Item(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onClickItem: (SubledgerItemData) -> Unit = {}
) {
    // When params["item"] is absent or cannot be read as an entry, such as a string that is not a
    // JSON object, the params map itself is read for code, subject and children.
    Item(
        item = params["item"].asSubledgerItemData() ?: params.toSubledgerItemData(),
        screenWidthVp = params["screenWidthVp"].asFloat(375f),
        onClickItem = onClickItem
    )
}

@Composable
fun Item(
    item: SubledgerItemData,
    screenWidthVp: Float = 375f,
    modifier: Modifier = Modifier,
    onClickItem: (SubledgerItemData) -> Unit = {}
) {
    // The click callback receives this trimmed and coerced copy, not the item as it was passed in.
    val viewData = item.normalized()
    // Remembered so the same source survives recomposition; its pressed state drives the
    // background swap below.
    val interactionSource = remember { MutableInteractionSource() }
    // The same color is handed to the header and every child row, so the whole block tints
    // together while pressed.
    val backgroundColor = if (interactionSource.collectIsPressedAsState().value) {
        colorResource(R.color.color_pressed)
    } else {
        colorResource(R.color.color_FFFFFF)
    }
    // The click has indication = null, so the color swap is the only press feedback.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                onClickItem(viewData)
            }
            .padding(bottom = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The two stacked dividers, 0.5dp and 2.5dp, draw a heavier separator above each entry
        // than the single 0.5dp line under the header.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        HorizontalDivider(
            thickness = 2.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        SubledgerHeader(
            item = viewData,
            backgroundColor = backgroundColor
        )
        Spacer(modifier = Modifier.height(5.dp))
        // Children are drawn in list order; with an empty list only the header and spacer appear.
        viewData.children.forEach { child ->
            SubledgerChildRow(
                child = child,
                backgroundColor = backgroundColor
            )
        }
    }
}

@Composable
private fun SubledgerHeader(
    item: SubledgerItemData,
    backgroundColor: Color
) {
    // Only the subject has weight 1f, so the date and code keep their natural width and a long
    // subject is the one that gets ellipsized.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .background(backgroundColor)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Taken from the first child; it is empty when there are no children.
        Text(
            text = item.topDate(),
            modifier = Modifier.padding(end = 5.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = item.code,
            modifier = Modifier.padding(end = 5.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = item.subject,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
    // Emitted after the Row, so inside the caller's Column it sits directly under the header.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

@Composable
private fun SubledgerChildRow(
    child: SubledgerChildItemData,
    backgroundColor: Color
) {
    // The fixed cell widths add up to 50 + 75 + 75 + 100 = 300dp, and SpaceBetween spreads any
    // extra row width into the gaps between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .padding(start = 15.dp, top = 2.5.dp, end = 15.dp, bottom = 2.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The summary may wrap to two lines before it is ellipsized, unlike the single-line header
        // texts.
        TextCell(text = child.summaryText(), modifier = Modifier.width(50.dp))
        AmountCell(amount = child.jie, modifier = Modifier.width(75.dp))
        AmountCell(amount = child.dai, modifier = Modifier.width(75.dp))
        BalanceCell(child = child, modifier = Modifier.width(100.dp))
    }
}

@Composable
private fun TextCell(
    text: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

@Composable
private fun AmountCell(
    amount: Any?,
    modifier: Modifier = Modifier
) {
    // A zero number, an empty string, false or any other type counts as no value and shows a gray
    // "0". A non-empty string such as "0" shows in black.
    val hasValue = amount.hasSubledgerAmount()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (hasValue) amount.subledgerAmountText() else "0",
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(if (hasValue) R.color.color_000000 else R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.End,
            lineHeight = getDisplayService().getFontSize(15f).sp
        )
    }
}

@Composable
private fun BalanceCell(
    child: SubledgerChildItemData,
    modifier: Modifier = Modifier
) {
    // The icon keeps its own 24dp (14dp plus 5dp padding each side), and the weighted text fills
    // the rest of the 100dp cell.
    val hasValue = child.balance.hasSubledgerAmount()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DirectionIcon(orien = child.orien)
        Text(
            text = if (hasValue) child.balance.subledgerAmountText() else "0",
            modifier = Modifier.weight(1f),
            color = colorResource(if (hasValue) R.color.color_000000 else R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.End,
            lineHeight = getDisplayService().getFontSize(15f).sp
        )
    }
}

@Composable
private fun DirectionIcon(orien: String) {
    // Any other orien, including the empty string left by normalization, emits nothing, so the
    // balance text takes the full cell width.
    when (orien) {
        "借" -> DirectionImage(R.drawable.jie)
        "贷" -> DirectionImage(R.drawable.dai)
        "平" -> Box(
            modifier = Modifier
                .padding(start = 5.dp, end = 5.dp)
                .size(14.dp)
                .background(
                    color = colorResource(R.color.color_DCDCDC),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // With lineHeight equal to the font size and wrapContentHeight centering, the single
            // character sits in the middle of the 14dp circle.
            Text(
                text = "平",
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentHeight(Alignment.CenterVertically),
                color = colorResource(R.color.color_FFFFFF),
                fontSize = getDisplayService().getFontSize(9f).sp,
                textAlign = TextAlign.Center,
                lineHeight = getDisplayService().getFontSize(9f).sp,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun DirectionImage(drawableId: Int) {
    // A null contentDescription marks the image as decorative, so accessibility services skip it.
    Image(
        painter = painterResource(drawableId),
        modifier = Modifier
            .padding(start = 5.dp, end = 5.dp)
            .size(14.dp),
        contentDescription = null,
        contentScale = ContentScale.Fit
    )
}

/**
 * Trims the header strings and normalizes each child, so display and the click callback see the
 * same cleaned values.
 */
private fun SubledgerItemData.normalized(): SubledgerItemData {
    return copy(
        code = code.trim(),
        subject = subject.trim(),
        children = children.map { it.normalized() }
    )
}

/**
 * Re-running asSubledgerValue means a typed child with, for example, a list in jie ends up with ""
 * there, which renders as a gray "0".
 */
private fun SubledgerChildItemData.normalized(): SubledgerChildItemData {
    return copy(
        date = date.trim(),
        summary = summary.trim(),
        jie = jie.asSubledgerValue(),
        dai = dai.asSubledgerValue(),
        orien = orien.trim(),
        balance = balance.asSubledgerValue()
    )
}

/**
 * The header date comes from the first child only.
 */
private fun SubledgerItemData.topDate(): String {
    return children.firstOrNull()?.date.orEmpty()
}

/**
 * Because normalization already trimmed the summary, this returns it as is, or "" when it was
 * whitespace only.
 */
private fun SubledgerChildItemData.summaryText(): String {
    return summary.ifBlank { "" }
}

/**
 * A typed entry passes through unchanged; anything asMap cannot read yields null, which triggers
 * the caller's fallback.
 */
private fun Any?.asSubledgerItemData(): SubledgerItemData? {
    return this as? SubledgerItemData ?: asMap()?.toSubledgerItemData()
}

/**
 * Missing or blank keys become "" through asString, and a missing children value becomes an empty
 * list.
 */
private fun Map<String, Any?>.toSubledgerItemData(): SubledgerItemData {
    return SubledgerItemData(
        code = get("code").asString(),
        subject = get("subject").asString(),
        children = get("children").asSubledgerChildren()
    )
}

/**
 * Input that is not a list or JSON array string gives an empty list, and elements that cannot
 * become a child are dropped by mapNotNull instead of failing.
 */
private fun Any?.asSubledgerChildren(): List<SubledgerChildItemData> {
    return asList().mapNotNull { it.asSubledgerChildItemData() }
}

private fun Any?.asSubledgerChildItemData(): SubledgerChildItemData? {
    return this as? SubledgerChildItemData ?: asMap()?.toSubledgerChildItemData()
}

/**
 * Amounts keep their raw type here; parsing and formatting wait until subledgerAmountText is
 * called.
 */
private fun Map<String, Any?>.toSubledgerChildItemData(): SubledgerChildItemData {
    return SubledgerChildItemData(
        date = get("date").asString(),
        summary = get("summary").asString(),
        jie = get("jie").asSubledgerValue(),
        dai = get("dai").asSubledgerValue(),
        orien = get("orien").asString(),
        balance = get("balance").asSubledgerValue()
    )
}

/**
 * Only Number, String and Boolean survive; null, JSONObject.NULL and any other type become "". For
 * example, a JSON null balance becomes "" and later renders as a gray "0".
 */
private fun Any?.asSubledgerValue(): Any {
    return when (this) {
        null, JSONObject.NULL -> ""
        is Number -> this
        is String -> this
        is Boolean -> this
        else -> ""
    }
}

/**
 * Nested objects and arrays are converted recursively through toJsonValue, so the result holds
 * only Kotlin maps, lists and plain values.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key -> opt(key).toJsonValue() }
}

/**
 * Uses opt for every index, so the list keeps the array's length and JSON nulls become Kotlin
 * null.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return List(length()) { index -> opt(index).toJsonValue() }
}

/**
 * JSONObject.NULL is mapped to Kotlin null so later when branches treat it like a missing value.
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
 * Map keys are turned into strings by template, so a null key becomes "null". A string is parsed
 * as a JSON object, and a parse failure gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { "${it.key}" to it.value.toJsonValue() }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Array<*> covers only object arrays; primitive arrays such as IntArray fall to the empty-list
 * branch. A string that is not a JSON array also gives an empty list.
 */
private fun Any?.asList(): List<Any?> {
    return when (this) {
        is Collection<*> -> map { it.toJsonValue() }
        is Array<*> -> map { it.toJsonValue() }
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList<Any>())
        else -> emptyList()
    }
}

/**
 * Numbers use toString, so 1001 gives "1001" and 2.5 gives "2.5"; blank strings fall back to the
 * default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Parses strings leniently, so "320" gives 320f while "abc" gives the default, and true gives 1f.
 */
private fun Any?.asFloat(defaultValue: Float = 0f): Float {
    return when (this) {
        is Number -> toFloat()
        is String -> toFloatOrNull() ?: defaultValue
        is Boolean -> if (this) 1f else 0f
        else -> defaultValue
    }
}

/**
 * Numbers are compared as doubles, so 0, 0L and 0.0 all count as empty.
 */
private fun Any?.hasSubledgerAmount(): Boolean {
    return when (this) {
        is Number -> toDouble() != 0.0
        is String -> isNotEmpty()
        is Boolean -> this
        else -> false
    }
}

/**
 * Formats the amount with US thousands separators and two decimals,
 * dropping a ".00" fraction; non-finite values become "0".
 */
private fun Any?.subledgerAmountText(): String {
    // Commas are stripped before parsing, so "1,234.5" gives 1234.5; an unparsable string gives
    // 0.0.
    val value = when (this) {
        is Number -> toDouble()
        is String -> replace(",", "").toDoubleOrNull() ?: 0.0
        is Boolean -> if (this) 1.0 else 0.0
        else -> 0.0
    }
    if (!value.absoluteValue.isFinite()) return "0"

    // The absolute value is rounded to two decimals and split, for example 1234567.891 gives
    // "1234567.89" and then the parts "1234567" and "89".
    val parts = String.format(Locale.US, "%.2f", value.absoluteValue).split(".")
    // An integer part beyond the Long range fails toLongOrNull and prints as "0".
    val integer = parts.getOrNull(0)?.toLongOrNull()
        ?.let { NumberFormat.getIntegerInstance(Locale.US).format(it) }
        ?: "0"
    val decimal = parts.getOrNull(1).orEmpty()
    // The sign is dropped when the rounded value is zero, so -0.004 prints "0" rather than "-0".
    val sign = if (value < 0.0 && parts.joinToString(".") != "0.00") "-" else ""
    // A zero fraction is dropped, so 1200.0 gives "1,200", while -5.5 gives "-5.50" with both
    // decimals kept.
    return if (decimal == "00") "$sign$integer" else "$sign$integer.$decimal"
}
