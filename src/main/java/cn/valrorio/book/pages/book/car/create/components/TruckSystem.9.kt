package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import org.json.JSONObject

@Composable
private fun TruckSystemDivider(left: Int, right: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = left.dp, top = 0.dp, end = right.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) stretches the hairline across the row minus the side padding.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(0.5f.dp)
                .background(colorResource(id = R.color.color_F0F0F0))
        )
    }
}

/**
 * Any non-blank value switches to the filled colour.
 */
@Composable
private fun truckSystemInputColor(carSystem: String): Color =
    colorResource(id = if (carSystem.isNotBlank()) R.color.color_A90000 else R.color.color_A9A9A9)

// Converts a Map, a JSONObject or a JSON object string into a string-keyed map; null otherwise.
private fun Any?.asTruckSystemMap(): Map<String, Any?>? {
    // Keys that stringify alike collapse, the last entry winning. Malformed JSON text gives null,
    // not an empty map.
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
        is String -> runCatching { JSONObject(this).asTruckSystemMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asTruckSystemString(defaultValue: String = ""): String {
    return when (this) {
        // JSONObject.opt returns JSONObject.NULL for a JSON null, so it counts as missing here.
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }.trim()
}

private fun Any?.asTruckSystemBoolean(defaultValue: Boolean = false): Boolean {
    // Numbers go through toInt, so 0.5 reads as false. Strings are lowercased but not trimmed, so
    // " yes" falls back to the default.
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.lowercase()) {
            "1", "y", "yes", "true" -> true
            "0", "n", "no", "false" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
