/*
 * Turns parsed JSON into plain Kotlin collections. asMap accepts an existing map, a JSONObject or
 * a JSON object string and returns a map, or null for anything else. toMapValue and toListValue
 * call each other recursively, so nested objects become maps and nested arrays become lists at
 * every depth. JSON null becomes Kotlin null throughout.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ApprTimeline
import cn.valrorio.common.components.ApprTimelineFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getDisplayService
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.book.components.AutoScalePersonDateLayout
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.ApprTimelinePerson
import cn.valrorio.common.components.ApprTimelineStep
import cn.valrorio.common.utils.Uni
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null for any other input type, including null itself and numbers.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    // A Map is returned as the same instance through an unchecked cast, so its keys are not
    // checked to be strings. A String is parsed as a JSON object. Any parse error, including text
    // that holds a JSON array, is caught by runCatching and becomes null.
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> this.toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}


private fun JSONObject.toMapValue(): Map<String, Any?> {
    // A linked map keeps entries in the order keys() yields them.
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt returns the JSONObject.NULL sentinel for a JSON null, and that is mapped to Kotlin
        // null. For example, {"a":null,"b":[1,{"c":2}]} becomes a=null and b=[1, {c=2}].
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

internal fun JSONArray.toListValue(): List<Any?> {
    // The list size is exactly length(), so an empty array gives an empty list, and each index is
    // filled with its converted value.
    return List(length()) { index ->
        when (val value = opt(index)) {
            // JSON nulls inside arrays become Kotlin null entries, so the list keeps its length
            // and positions.
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}
