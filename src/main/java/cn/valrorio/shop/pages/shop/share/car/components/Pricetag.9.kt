package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.shop.pages.shop.share.render.PosterTemplateCss
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts a style value into PosterTemplateCss. It accepts an existing instance, a Map or a
 * JSONObject, and reads the same keys from the last two. Each field comes out null when its key is
 * missing or its value has the wrong type.
 */
private fun asPricetagTemplateCss(value: Any?): PosterTemplateCss {
    return when (value) {
        is PosterTemplateCss -> value
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            val map = value as Map<String, Any?>
            // The CSS key "float" is stored in cssFloat.
            PosterTemplateCss(
                width = asNullableString(map["width"]),
                height = asNullableString(map["height"]),
                background = asNullableString(map["background"]),
                backgroundColor = asNullableString(map["backgroundColor"]),
                padding = asNullableString(map["padding"]),
                paddingLeft = asNullableString(map["paddingLeft"]),
                paddingRight = asNullableString(map["paddingRight"]),
                paddingTop = asNullableString(map["paddingTop"]),
                paddingBottom = asNullableString(map["paddingBottom"]),
                margin = asNullableString(map["margin"]),
                marginLeft = asNullableString(map["marginLeft"]),
                marginRight = asNullableString(map["marginRight"]),
                marginTop = asNullableString(map["marginTop"]),
                marginBottom = asNullableString(map["marginBottom"]),
                borderBottom = asNullableString(map["borderBottom"]),
                borderLeft = asNullableString(map["borderLeft"]),
                border = asNullableString(map["border"]),
                borderRadius = asNullableString(map["borderRadius"]),
                verticalAlign = asNullableString(map["verticalAlign"]),
                textAlign = asNullableString(map["textAlign"]),
                display = asNullableString(map["display"]),
                cssFloat = asNullableString(map["float"]),
                position = asNullableString(map["position"]),
                top = asNullableString(map["top"]),
                right = asNullableString(map["right"]),
                bottom = asNullableString(map["bottom"]),
                left = asNullableString(map["left"]),
                boxSizing = asNullableString(map["boxSizing"]),
                lineClamp = asNullableInt(map["lineClamp"]),
                color = asNullableString(map["color"]),
                fontSize = asNullableString(map["fontSize"]),
                lineHeight = asNullableString(map["lineHeight"]),
                textDecoration = asNullableString(map["textDecoration"]),
                overflow = asNullableString(map["overflow"]),
                fontWeight = asNullableString(map["fontWeight"]),
                objectFit = asNullableString(map["objectFit"]),
                objectPosition = asNullableString(map["objectPosition"]),
                zIndex = asNullableFloat(map["zIndex"]),
                opacity = asNullableFloat(map["opacity"]),
            )
        }

        is JSONObject -> {
            PosterTemplateCss(
                width = asNullableString(value.optAny("width")),
                height = asNullableString(value.optAny("height")),
                background = asNullableString(value.optAny("background")),
                backgroundColor = asNullableString(value.optAny("backgroundColor")),
                padding = asNullableString(value.optAny("padding")),
                paddingLeft = asNullableString(value.optAny("paddingLeft")),
                paddingRight = asNullableString(value.optAny("paddingRight")),
                paddingTop = asNullableString(value.optAny("paddingTop")),
                paddingBottom = asNullableString(value.optAny("paddingBottom")),
                margin = asNullableString(value.optAny("margin")),
                marginLeft = asNullableString(value.optAny("marginLeft")),
                marginRight = asNullableString(value.optAny("marginRight")),
                marginTop = asNullableString(value.optAny("marginTop")),
                marginBottom = asNullableString(value.optAny("marginBottom")),
                borderBottom = asNullableString(value.optAny("borderBottom")),
                borderLeft = asNullableString(value.optAny("borderLeft")),
                border = asNullableString(value.optAny("border")),
                borderRadius = asNullableString(value.optAny("borderRadius")),
                verticalAlign = asNullableString(value.optAny("verticalAlign")),
                textAlign = asNullableString(value.optAny("textAlign")),
                display = asNullableString(value.optAny("display")),
                cssFloat = asNullableString(value.optAny("float")),
                position = asNullableString(value.optAny("position")),
                top = asNullableString(value.optAny("top")),
                right = asNullableString(value.optAny("right")),
                bottom = asNullableString(value.optAny("bottom")),
                left = asNullableString(value.optAny("left")),
                boxSizing = asNullableString(value.optAny("boxSizing")),
                lineClamp = asNullableInt(value.optAny("lineClamp")),
                color = asNullableString(value.optAny("color")),
                fontSize = asNullableString(value.optAny("fontSize")),
                lineHeight = asNullableString(value.optAny("lineHeight")),
                textDecoration = asNullableString(value.optAny("textDecoration")),
                overflow = asNullableString(value.optAny("overflow")),
                fontWeight = asNullableString(value.optAny("fontWeight")),
                objectFit = asNullableString(value.optAny("objectFit")),
                objectPosition = asNullableString(value.optAny("objectPosition")),
                zIndex = asNullableFloat(value.optAny("zIndex")),
                opacity = asNullableFloat(value.optAny("opacity")),
            )
        }

        else -> {
            // Any other input, null included, gives a PosterTemplateCss built with no arguments,
            // so a bad style value does not stop rendering.
            PosterTemplateCss()
        }
    }
}

// Strings that look like JSON objects or arrays are parsed; anything else, or anything unparseable, is returned unchanged.
private fun parsePricetagJsonValue(value: Any?): Any? {
    if (value !is String) return value
    val trimmed = value.trim()
    // A blank string is returned as it was given, whitespace included, not as the trimmed form.
    if (trimmed.isEmpty()) return value
    if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) return value
    // Malformed JSON such as "{abc" does not throw. The original untrimmed string is returned
    // instead.
    return runCatching {
        if (trimmed.startsWith("{")) JSONObject(trimmed) else JSONArray(trimmed)
    }.getOrDefault(value)
}

private fun asPricetagMap(value: Any?): Map<String, Any?>? {
    val parsed = parsePricetagJsonValue(value)
    // A JSON array string parses to a JSONArray, which falls to the else branch and yields null.
    // Only object-shaped input produces a map.
    return when (parsed) {
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            parsed as Map<String, Any?>
        }

        is JSONObject -> {
            buildMap {
                val keys = parsed.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // JSON nulls are stored as real nulls, so a map from this path and a map
                    // passed in directly look the same to callers.
                    put(key, parsed.opt(key).takeIf { it != JSONObject.NULL })
                }
            }
        }

        else -> null
    }
}

/**
 * A plain get() would throw on a missing key and return JSONObject.NULL for a JSON null. Both
 * cases come back as null here, so the asNullable helpers treat them as absent.
 */
private fun JSONObject.optAny(key: String): Any? {
    return if (!has(key) || isNull(key)) null else get(key)
}

/**
 * Only strings, numbers and booleans convert. A map or list gets defaultValue rather than its
 * toString().
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Strings go through Double, so "12.9" gives 12 and "-3.7" gives -3. Longs beyond the Int range
 * wrap rather than clamp.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is Float -> value.toInt()
        is Number -> value.toInt()
        is String -> value.toDoubleOrNull()?.toInt() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Numbers are truncated before the test, so 0.5 counts as false. Strings are trimmed and
 * lowercased first, and any unlisted word returns defaultValue.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "y", "yes", "是" -> true
            "0", "false", "n", "no", "否" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}

/**
 * Same accepted types as asString, but anything else gives null instead of a default.
 */
private fun asNullableString(value: Any?): String? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> null
    }
}

/**
 * Unlike asInt, "12.5" or " 12" gives null here because toIntOrNull accepts only a plain integer.
 */
private fun asNullableInt(value: Any?): Int? {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }
}

/**
 * Strings that are not valid floats give null rather than 0.
 */
private fun asNullableFloat(value: Any?): Float? {
    return when (value) {
        is Number -> value.toFloat()
        is String -> value.toFloatOrNull()
        else -> null
    }
}

/**
 * A value that is not a function becomes a no-op, so callers can always invoke the result.
 */
private fun asPricetagClickAction(value: Any?): () -> Unit = (value as? (() -> Unit)) ?: {}

private fun setPageIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPageTextFirst(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPageTextSecond(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isActionEnabled(state: State<Boolean>): Boolean {
    return state.value
}

private fun setDialogText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Gives 220 for every item.
 */
private fun previewHeight(item: ShareCarPricetagPreviewItem): Int {
    return 220
}
