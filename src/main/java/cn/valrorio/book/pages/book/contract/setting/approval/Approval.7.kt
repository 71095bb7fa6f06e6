package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import cn.valrorio.book.R
import org.json.JSONArray
import org.json.JSONObject

// Portrait composable and helpers that normalise and convert loosely typed
// JSON-like values.

@Composable
private fun ApprovalPortrait(
    portrait: String,
) {
    // The 25dp clipped image centred on the 28dp background leaves a 1.5dp ring.
    Box(
        modifier = Modifier.size(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )

        // A blank URL shows the bundled image without a load request.
        if (portrait.isBlank()) {
            Image(
                painter = painterResource(R.drawable.portrait),
                contentDescription = null,
                modifier = Modifier
                    .size(25.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            AsyncImage(
                model = portrait,
                contentDescription = null,
                modifier = Modifier
                    .size(25.dp)
                    .clip(CircleShape),
                placeholder = painterResource(R.drawable.portrait),
                error = painterResource(R.drawable.portrait),
                fallback = painterResource(R.drawable.portrait),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Uses the first non-empty wrapper among data, params and param, otherwise the map itself.
 */
private fun Map<String, Any?>.unwrapApprovalRouteParams(): Map<String, Any?> {
    val data = this["data"].asApprovalMap()
    if (data != null && data.isNotEmpty()) return data

    val params = this["params"].asApprovalMap()
    if (params != null && params.isNotEmpty()) return params

    val param = this["param"].asApprovalMap()
    if (param != null && param.isNotEmpty()) return param

    return this
}

private fun Map<String, Any?>.toApprovalPerson(): ApprovalPerson {
    val portrait = this["portrait"].asApprovalString().trim()
    val portraitUrl = this["portraitUrl"].asApprovalString().trim()
    return ApprovalPerson(
        userId = this["userId"].asApprovalLong(),
        name = this["name"].asApprovalString().trim(),
        portraitUrl = portrait.ifBlank { portraitUrl },
        realName = this["realname"].asApprovalString().trim(),
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    val code = this["code"]
    // Any non-null code wins, even one that converts to 0. Status is read only when code is absent
    // or null.
    return if (code != null) {
        code.asApprovalInt()
    } else {
        this["status"].asApprovalInt()
    }
}

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    return this["msg"].asApprovalString(defaultValue).trim().ifBlank { defaultValue }
}

private fun Any?.asApprovalString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number -> this.toString()
        is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * Numeric strings are parsed as Double and truncated, so "12.9" gives 12 and "abc" or "" gives 0.
 * Unsupported types also give 0.
 */
private fun Any?.asApprovalLong(): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toDoubleOrNull()?.toLong() ?: 0L
        is Boolean -> if (this) 1L else 0L
        else -> 0L
    }
}

/**
 * Long to Int keeps only the low 32 bits, so 4294967297 becomes 1.
 */
private fun Any?.asApprovalInt(): Int {
    return asApprovalLong().toInt()
}

/**
 * Numbers count as true when non-zero, but strings match only the listed words, so the string "2"
 * is false.
 */
private fun Any?.asApprovalBoolean(): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toLong() != 0L
        is String -> this.trim().lowercase() in setOf("1", "true", "on", "yes", "开启")
        else -> false
    }
}

private fun Any?.asApprovalMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> this.entries
            .mapNotNull { (k, v) ->
                val key = k as? String ?: return@mapNotNull null
                key to v.normalizeApprovalValue()
            }
            .toMap()
        is JSONObject -> this.toApprovalMap()
        is String -> {
            val text = this.trim()
            // Malformed JSON text yields null instead of throwing.
            if (text.isEmpty()) null else runCatching { JSONObject(text).toApprovalMap() }.getOrNull()
        }

        else -> null
    }
}

private fun Any?.asApprovalList(): List<Any?> {
    return when (this) {
        is List<*> -> this.map { it.normalizeApprovalValue() }
        is JSONArray -> this.toApprovalList()
        is String -> {
            val text = this.trim()
            if (text.isEmpty()) emptyList() else runCatching { JSONArray(text).toApprovalList() }.getOrDefault(emptyList())
        }

        else -> emptyList()
    }
}

/**
 * Order matters: a direct list first, then a non-empty data, list or rows wrapper, then the map
 * itself as a single row. An empty list falls through, so "[]" ends as an empty result.
 */
private fun Any?.asApprovalMapList(): List<Map<String, Any?>> {
    val direct = asApprovalList().mapNotNull { it.asApprovalMap() }
    if (direct.isNotEmpty()) return direct

    val map = asApprovalMap()
    if ((map?.get("data")).asApprovalList().isNotEmpty()) {
        return (map?.get("data")).asApprovalList().mapNotNull { it.asApprovalMap() }
    }
    if ((map?.get("list")).asApprovalList().isNotEmpty()) {
        return (map?.get("list")).asApprovalList().mapNotNull { it.asApprovalMap() }
    }
    if ((map?.get("rows")).asApprovalList().isNotEmpty()) {
        return (map?.get("rows")).asApprovalList().mapNotNull { it.asApprovalMap() }
    }
    return if (map != null) listOf(map) else emptyList()
}

private fun JSONObject.toApprovalMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = opt(key).normalizeApprovalValue()
    }
    return result
}

private fun JSONArray.toApprovalList(): List<Any?> {
    return List(length()) { index -> opt(index).normalizeApprovalValue() }
}

/**
 * Recursively turns JSONObject and JSONArray into Kotlin maps and lists and JSONObject.NULL into
 * null, so callers never see org.json types. Non-String map keys are dropped.
 */
private fun Any?.normalizeApprovalValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> this.toApprovalMap()
        is JSONArray -> this.toApprovalList()
        is Map<*, *> -> this.entries
            .mapNotNull { (k, v) ->
                val key = k as? String ?: return@mapNotNull null
                key to v.normalizeApprovalValue()
            }
            .toMap()
        is List<*> -> this.map { it.normalizeApprovalValue() }
        else -> this
    }
}
