/*
 * Renders one entry as a tappable row: a header with the entry's date and number, then a line with
 * the subject and three right-aligned amounts (jie, dai and balance). Input arrives either as a
 * ready ItemSubjectData or as a loose map. The map overload converts the map through
 * asItemSubjectData or toItemSubjectData, turning JSONObject, JSONArray and JSON strings into
 * plain maps and lists on the way. The typed overload trims and re-coerces every field with
 * normalized before any composable reads it. hasSubjectValue decides whether an amount is drawn
 * dark or grey, and amountOrZero produces its text.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.itemsubject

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

@Composable
fun ItemSubject(
    map: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onClickItem: () -> Unit = {}
) {
    // Prefers a nested "item" value, which may be an ItemSubjectData, a map, a JSONObject or a
    // JSON string. If that is absent or cannot be read, including an unparsable string, the map's
    // own top-level keys are used instead, so callers may pass the fields either way.
    val data = asItemSubjectData(map["item"]) ?: map.toItemSubjectData()

    // screenWidthVp is read as a Float with 375 as the default; a numeric string such as "414" is
    // parsed, and any other non-number keeps 375.
    ItemSubject(
        data = data,
        screenWidthVp = map.asFloat("screenWidthVp", 375f),
        onClickItem = onClickItem
    )
}

@Composable
fun ItemSubject(
    data: ItemSubjectData,
    screenWidthVp: Float = 375f,
    modifier: Modifier = Modifier,
    onClickItem: () -> Unit = {}
) {
    // Normalizing here rather than only in the map path means data passed in directly is trimmed
    // and coerced the same way as data built from a map.
    val item = data.normalized()

    // Passing null for pressedBackground makes PressableBox fall back to R.color.color_pressed
    // while the row is held down.
    PressableBox(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 2.5.dp),
        normalBackground = colorResource(id = R.color.color_FFFFFF),
        pressedBackground = null,
        onClick = onClickItem
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            ItemSubjectHeader(item = item)

            ItemSubjectBody(item = item)
        }
    }
}

@Composable
private fun ItemSubjectHeader(item: ItemSubjectData) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp)
                .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Weight 1 lets the date and number take the remaining width, so the trailing icon is
            // never pushed out of the 35dp header.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = item.date,
                    modifier = Modifier.padding(end = 5.dp),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    color = colorResource(id = R.color.color_000000),
                    maxLines = 1
                )

                Text(
                    text = item.num,
                    modifier = Modifier.padding(end = 5.dp),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    color = colorResource(id = R.color.color_000000),
                    maxLines = 1
                )
            }

            Icon(
                symbol = "\uEAC3",
                iconSize = 14f,
                iconColor = colorResource(id = R.color.color_000000),
                modifier = Modifier.padding(top = 5.dp)
            )
        }

        HorizontalDivider(
            color = colorResource(id = R.color.color_DCDCDC),
            thickness = 0.5.dp
        )
    }
}

@Composable
private fun ItemSubjectBody(item: ItemSubjectData) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The subject and the three amount cells are each 80dp wide and spread with SpaceBetween,
        // so columns line up from row to row.
        Box(
            modifier = Modifier.width(80.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = item.subject.ifBlank { "-" },
                color = subjectTone(item.orien),
                fontSize = getDisplayService().getFontSize(12f).sp,
                maxLines = 1
            )
        }

        AmountTextCell(value = item.jie)

        AmountTextCell(value = item.dai)

        BalanceCell(
            orien = item.orien,
            value = item.balance
        )
    }
}

@Composable
private fun AmountTextCell(value: Any?) {
    // A zero, blank or missing amount still prints "0", but in R.color.color_A9A9A9 instead of
    // R.color.color_333333.
    val visible = hasSubjectValue(value)

    Row(
        modifier = Modifier.width(80.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        Text(
            text = amountOrZero(value),
            color = colorResource(
                id = if (visible) R.color.color_333333 else R.color.color_A9A9A9
            ),
            fontSize = getDisplayService().getFontSize(12f).sp,
            maxLines = 1
        )
    }
}

@Composable
private fun BalanceCell(
    orien: String,
    value: Any?
) {
    val visible = hasSubjectValue(value)

    Row(
        modifier = Modifier.width(80.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        // Only the three listed orien values get an indicator before the amount; any other value,
        // including an empty one, leaves the cell with just the number.
        when (orien) {
            "借" -> DirectionImage(
                imageRes = R.drawable.jie
            )

            "贷" -> DirectionImage(
                imageRes = R.drawable.dai
            )

            "平" -> FlatDirectionBadge()
        }

        Text(
            text = amountOrZero(value),
            color = colorResource(
                id = if (visible) R.color.color_333333 else R.color.color_A9A9A9
            ),
            fontSize = getDisplayService().getFontSize(12f).sp,
            maxLines = 1
        )
    }
}

@Composable
private fun DirectionImage(imageRes: Int) {
    Image(
        painter = painterResource(id = imageRes),
        contentDescription = null,
        modifier = Modifier
            .padding(start = 5.dp, end = 5.dp)
            .size(15.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
private fun FlatDirectionBadge() {
    // clip comes before background so the white fill is drawn inside the circle; the line height
    // is scaled from 15 to match the 15dp box.
    Text(
        text = "平",
        modifier = Modifier
            .padding(start = 5.dp, end = 5.dp)
            .size(15.dp)
            .clip(CircleShape)
            .background(colorResource(id = R.color.color_FFFFFF)),
        color = colorResource(id = R.color.color_000000),
        fontSize = getDisplayService().getFontSize(10f).sp,
        lineHeight = getDisplayService().getFontSize(15f).sp,
        textAlign = TextAlign.Center,
        maxLines = 1
    )
}

@Composable
private fun subjectTone(orien: String): Color {
    return when (orien) {
        "借" -> colorResource(id = R.color.color_279F45)
        "贷" -> colorResource(id = R.color.color_C40000)
        else -> colorResource(id = R.color.color_333333)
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
    // Remembered so the same source survives recomposition. It is shared by clickable, which emits
    // presses, and collectIsPressedAsState, which reads them; a fresh instance on each pass would
    // lose the pressed state.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val finalPressedBackground = pressedBackground
        ?: colorResource(id = R.color.color_pressed)

    Box(
        modifier = modifier
            .background(if (isPressed) finalPressedBackground else normalBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart,
        content = content
    )
}

private fun ItemSubjectData.normalized(): ItemSubjectData {
    // asSubjectValue is applied again so amounts supplied directly get the same treatment as map
    // input: null and unsupported types become "", while Number, String and Boolean pass through.
    return copy(
        date = date.trim(),
        num = num.trim(),
        subject = subject.trim(),
        orien = orien.trim(),
        jie = jie.asSubjectValue(),
        dai = dai.asSubjectValue(),
        balance = balance.asSubjectValue()
    )
}

private fun Map<String, Any?>.toItemSubjectData(): ItemSubjectData {
    return ItemSubjectData(
        date = asString("date"),
        num = asString("num"),
        subject = asString("subject"),
        orien = asString("orien"),
        jie = get("jie").asSubjectValue(),
        dai = get("dai").asSubjectValue(),
        balance = get("balance").asSubjectValue(),
        vid = asLong("vid")
    )
}

private fun asItemSubjectData(value: Any?): ItemSubjectData? {
    // An ItemSubjectData is returned as is; its trimming happens later in the typed ItemSubject.
    if (value is ItemSubjectData) return value

    return value.asMap()?.toItemSubjectData()
}

private fun JSONObject.toMap(): Map<String, Any?> {
    return buildMap {
        // keys() yields an iterator rather than a collection, hence the manual loop; each value is
        // converted recursively, so nested objects and arrays become maps and lists.
        val iterator = this@toMap.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            put(key, this@toMap.opt(key).toJsonValue())
        }
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index ->
        opt(index).toJsonValue()
    }
}

private fun Any?.toJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL is the sentinel org.json uses for JSON null; mapping it to null lets the
        // readers below treat both alike.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

// Accepts a map, a JSONObject or a JSON string; anything else yields null.
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate {
            // Keys are stringified with toString, so a null key becomes "null"; values are
            // converted like JSON values, so JSONObjects nested inside a plain map are unwrapped
            // too.
            it.key.toString() to it.value.toJsonValue()
        }

        is JSONObject -> toMap()

        is String -> runCatching {
            // Malformed JSON makes the constructor throw; runCatching turns that into null so the
            // caller falls back to the top-level map.
            JSONObject(this).toMap()
        }.getOrNull()

        else -> null
    }
}

private fun Map<String, Any?>.asString(key: String, defaultValue: String = ""): String {
    // For example, " " gives the default "", 12 gives "12" and true gives "true"; other types,
    // such as lists, give the default.
    return when (val value = get(key)) {
        null, JSONObject.NULL -> defaultValue
        is String -> value.ifBlank { defaultValue }
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

private fun Map<String, Any?>.asLong(key: String, defaultValue: Long = 0L): Long {
    // For example, "12" gives 12, while "12.7" fails toLongOrNull, parses as a Double and
    // truncates to 12. true gives 1, and "abc" gives the default 0.
    return when (val value = get(key)) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

private fun Map<String, Any?>.asFloat(key: String, defaultValue: Float = 0f): Float {
    // Same shape as asLong: "1.5" gives 1.5, true gives 1, and an unparsable string or other type
    // gives the default.
    return when (val value = get(key)) {
        is Number -> value.toFloat()
        is String -> value.toFloatOrNull() ?: defaultValue
        is Boolean -> if (value) 1f else 0f
        else -> defaultValue
    }
}

private fun Any?.asSubjectValue(): Serializable {
    // The return type is Serializable because every kept type fits it; the empty string marks "no
    // value", which hasSubjectValue treats as absent.
    return when (this) {
        null, JSONObject.NULL -> ""
        is Number -> this
        is String -> this
        is Boolean -> this
        else -> ""
    }
}

private fun hasSubjectValue(value: Any?): Boolean {
    return when (value) {
        null -> false
        JSONObject.NULL -> false
        is Number -> value.toDouble() != 0.0
        is String -> value.trim().isNotEmpty()
        is Boolean -> value
        else -> false
    }
}

// Two decimals with thousands separators; a ".00" fraction is dropped.
private fun amountOrZero(value: Any?): String {
    // Absent values return "0" before any parsing.
    if (!hasSubjectValue(value)) return "0"

    // A present string that does not parse, such as "abc", falls to 0.0 and ends as "0".
    val number = when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: 0.0
        is Boolean -> if (value) 1.0 else 0.0
        else -> 0.0
    }

    // NaN and infinities, for example from the string "Infinity", print as "0" instead of reaching
    // the formatter.
    if (!number.isFinite()) return "0"

    val isNegative = number < 0.0
    val absoluteNumber = abs(number)
    // Locale.US fixes the decimal point as ".", so the split below always finds it; rounding to
    // two places happens here, before grouping.
    val twoDecimalText = "%.2f".format(Locale.US, absoluteNumber)
    val parts = twoDecimalText.split(".")
    val integerPart = parts[0].toLongOrNull() ?: 0L
    val decimalPart = parts.getOrElse(1) { "" }
    // For example, -1234.5 becomes "1234.50", the integer 1234 is grouped as "1,234" and "50" is
    // kept, giving "-1,234.50"; 1000 gives "1000.00" and ends as "1,000".
    val formattedInteger = NumberFormat.getIntegerInstance(Locale.US).format(integerPart)

    return buildString {
        if (isNegative) append("-")
        append(formattedInteger)
        if (decimalPart != "00") {
            append(".")
            append(decimalPart)
        }
    }
}
