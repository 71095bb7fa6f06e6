/*
 * Turns loosely typed values, such as parsed JSON fields, into lists, strings, numbers and
 * booleans, falling back to defaults or empty lists instead of throwing. Each converter picks its
 * branch by the value's runtime type. The list converters accept Kotlin lists, JSONArray or JSON
 * text. A Modifier extension also draws a dashed red border.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import org.json.JSONArray

/**
 * Unparseable JSON text gives an empty list, and elements for which asMap returns null are
 * dropped.
 */
internal fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> (0 until length()).mapNotNull { opt(it).asMap() }
    is String -> runCatching { JSONArray(this) }.getOrNull()
        ?.let { array -> (0 until array.length()).mapNotNull { array.opt(it).asMap() } }
        ?: emptyList()
    else -> emptyList()
}

internal fun Any?.asAnyList(): List<Any?> = when (this) {
    is List<*> -> this
    is JSONArray -> toListValue()
    // A string that is not a JSON array is kept as a single item unless it is blank.
    is String -> runCatching { JSONArray(this).toListValue() }
        .getOrElse { if (isBlank()) emptyList() else listOf(this) }
    // Null becomes an empty list; any other single value is wrapped as a one-item list.
    null -> emptyList()
    else -> listOf(this)
}

/**
 * Null and blank entries are skipped, and a string is never parsed as JSON here.
 */
internal fun Any?.asStringList(): List<String> = when (this) {
    is List<*> -> mapNotNull { it?.toString()?.takeIf { s -> s.isNotBlank() } }
    is JSONArray -> (0 until length()).mapNotNull { opt(it)?.toString()?.takeIf { s -> s.isNotBlank() } }
    is String -> if (isBlank()) emptyList() else listOf(this)
    else -> emptyList()
}

internal fun Any?.asString(defaultValue: String = ""): String = when (this) {
    is String -> this
    null -> defaultValue
    else -> toString()
}

/**
 * Numbers are truncated, so 3.9 gives 3, while the string "3.9" fails to parse and returns the
 * default.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

internal fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

/**
 * Strings match case-insensitively; a number goes through toInt first, so 0.5 becomes 0 and gives
 * false.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (lowercase()) {
        "1", "true", "yes", "y" -> true
        "0", "false", "no", "n" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

// Dashed outline whose left corners are rounded.
internal fun Modifier.refundDashedApprovalBorder(): Modifier = drawBehind {
    val strokeWidth = 1.dp.toPx()
    // Stroke centres sit half a width inside the bounds, so the whole line stays visible.
    val half = strokeWidth / 2f
    val radius = 4.dp.toPx()
    val path = Path().apply {
        moveTo(size.width - half, half)
        lineTo(radius + half, half)
        // Using the corner point as the control point bends the line into a 4dp rounded corner.
        quadraticTo(half, half, half, radius + half)
        lineTo(half, size.height - radius - half)
        quadraticTo(half, size.height - half, radius + half, size.height - half)
        lineTo(size.width - half, size.height - half)
        lineTo(size.width - half, half)
        close()
    }
    drawPath(
        path = path,
        color = Color(0xFFC40000),
        style = Stroke(
            width = strokeWidth,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 5.dp.toPx()))
        )
    )
}
