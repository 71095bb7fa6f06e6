package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import org.json.JSONObject

@Composable
private fun PickerTextButton(
    text: String,
    placeholder: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One line only; longer text is cut with an ellipsis.
        Text(
            text = text,
            color = colorResource(
                if (placeholder) R.color.color_A9A9A9 else R.color.color_000000,
            ),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        Icon(
            text = "\uEAB5",
            size = 14f,
            color = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}

@Composable
private fun MotorSystemDivider(left: Int, right: Int, colorRes: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = left.dp, end = right.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(0.5.dp)
                .background(colorResource(colorRes)),
        )
    }
}

/**
 * A blank system value gets the grey placeholder colour.
 */
@Composable
private fun motorSystemCarInputColor(carSystem: String): Color =
    colorResource(if (carSystem.isBlank()) R.color.color_A9A9A9 else R.color.color_A90000)

/**
 * Blank parts are dropped, so ("4", "") gives "4", ("4", "water") gives "4 water", and both blank
 * give "".
 */
private fun buildMotorCooldownText(motorCylinder: String, motorCooldown: String): String =
    listOf(motorCylinder, motorCooldown)
        .filter { it.isNotBlank() }
        .joinToString(" ")

private fun Any?.asMotorSystemMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().apply {
            for ((key, value) in this@asMotorSystemMap) {
                // Keys are stringified, so a null key becomes "null", and keys with the same text
                // overwrite each other, the later one winning.
                put(key.toString(), value)
            }
        }
        is JSONObject -> LinkedHashMap<String, Any?>().apply {
            val iterator = keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // opt keeps an explicit JSON null as JSONObject.NULL, which asMotorSystemString
                // then treats as missing.
                put(key, opt(key))
            }
        }
        // Strings are parsed as JSON; unparseable input yields null
        is String -> runCatching { JSONObject(this).asMotorSystemMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asMotorSystemString(defaultValue: String = ""): String {
    return when {
        // JSONObject.NULL counts as absent, the same as Kotlin null.
        this == null || this == JSONObject.NULL -> defaultValue
        this is String -> this
        this is Number || this is Boolean -> toString()
        else -> defaultValue
    }
}

private fun Any?.asMotorSystemBoolean(defaultValue: Boolean = false): Boolean {
    // Numbers are truncated before the test, so 0.5 gives false. Strings are true only for exactly
    // "true" or "1"; "TRUE" or "yes" give false, never the default.
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> this == "true" || this == "1"
        else -> defaultValue
    }
}
