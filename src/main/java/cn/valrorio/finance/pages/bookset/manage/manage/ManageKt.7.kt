package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember
import org.json.JSONArray
import org.json.JSONObject

// JSON and map conversion helpers used by the bookset manage screens, and small
// state setters and readers for the bookset state they hold.

private fun BooksetMember.toMapValue(): Map<String, Any?> = mapOf(
  "id" to id,
  "bsId" to bsId,
  "uid" to uid,
  "name" to name,
  "alias" to alias,
  "phone" to phone,
  "avatar" to avatar,
  "role" to role,
  "roleId" to roleId,
  "uptAuth" to uptAuth,
  "master" to master,
)

private fun BooksetCreator.toMapValue(): Map<String, Any?> = mapOf(
  "uid" to uid,
  "name" to name,
  "phone" to phone,
  "avatar" to avatar,
)

/**
 * "code" wins over "status" when both exist; a body with neither gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int = (this["code"] ?: this["status"]).asInt()

/**
 * A missing or blank "msg" falls back to defaultValue, so callers always get displayable text.
 */
private fun Map<String, Any?>.responseMsg(defaultValue: String): String =
  this["msg"].asString(defaultValue).ifBlank { defaultValue }

/**
 * Map keys are stringified, so a null key becomes "null". Text that does not parse as a JSON
 * object yields null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
  return when (this) {
    is Map<*, *> -> entries.associate { it.key.toString() to it.value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
  }
}

/**
 * JSONObject.NULL becomes Kotlin null, and nested objects and arrays are converted all the way
 * down.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
  return keys().asSequence().associateWith { key ->
    normalizeJsonValue(opt(key).takeIf { it != JSONObject.NULL })
  }
}

private fun JSONArray.toListValue(): List<Any?> {
  return List(length()) { index ->
    normalizeJsonValue(opt(index).takeIf { it != JSONObject.NULL })
  }
}

private fun normalizeJsonValue(value: Any?): Any? {
  return when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> value.toListValue()
    else -> value
  }
}

private fun Iterable<*>.toMapItems(): List<Map<String, Any?>> {
  return mapNotNull { it.asMap() }
}

/**
 * Items that are not maps are dropped, and unparseable text gives an empty list rather than
 * failing.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
  return when (this) {
    is JSONArray -> toListValue().toMapItems()
    is Iterable<*> -> toMapItems()
    is Array<*> -> asIterable().toMapItems()
    is String -> runCatching { JSONArray(this).toListValue().toMapItems() }.getOrDefault(emptyList())
    else -> emptyList()
  }
}

private fun Iterable<*>.toPositiveLongs(): List<Long> {
  return mapNotNull { value ->
    value.asLong().takeIf { it > 0L }
  }
}

/**
 * Only positive ids survive. Text is read as a JSON array or as comma-separated values, e.g. "3,
 * x, -1, 5" gives [3, 5].
 */
private fun Any?.asLongList(): List<Long> {
  return when (this) {
    is JSONArray -> toListValue().toPositiveLongs()
    is Iterable<*> -> toPositiveLongs()
    is Array<*> -> asIterable().toPositiveLongs()
    is String -> {
      val text = trim()
      if (text.startsWith("[")) {
        runCatching { JSONArray(text).toListValue().toPositiveLongs() }.getOrDefault(emptyList())
      } else {
        text.split(",").mapNotNull { it.trim().toLongOrNull() }.filter { it > 0L }
      }
    }
    else -> emptyList()
  }
}

/**
 * Fractions truncate (2.9 gives 2), and true and false map to 1 and 0.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
  if (this == null || this == JSONObject.NULL) return defaultValue
  return when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
  }
}

/**
 * Unlike asLong, Booleans and JSONObject.NULL fall through to 0.
 */
private fun Any?.asTransitionRequestId(): Long {
  return when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: 0L
    else -> 0L
  }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
  if (this == null || this == JSONObject.NULL) return defaultValue
  return when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
  }
}

private fun Any?.asString(defaultValue: String = ""): String {
  if (this == null || this == JSONObject.NULL) return defaultValue
  return when (this) {
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
  }
}

/**
 * Any text other than "true" or "1", in any case, is false rather than defaultValue; "yes" gives
 * false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
  if (this == null || this == JSONObject.NULL) return defaultValue
  return when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> trim().lowercase().let { it == "true" || it == "1" }
    else -> defaultValue
  }
}

/**
 * Map keys are assumed to be strings. Null becomes an empty string, not "null".
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.toJsonString(): String {
  return when (this) {
    is Map<*, *> -> JSONObject(this as Map<String, Any?>).toString()
    is Iterable<*> -> JSONArray(toList()).toString()
    is Array<*> -> JSONArray(toList()).toString()
    null -> ""
    else -> toString()
  }
}

private fun setBooksetState(state: MutableState<Bookset>, bookset: Bookset) {
  state.value = bookset
}

private fun setLongState(state: MutableLongState, value: Long) {
  state.longValue = value
}

private fun setTextState(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setTextState2(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setTextState3(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setLongState2(state: MutableLongState, value: Long) {
  state.longValue = value
}

private fun readFlagState(state: State<Boolean>): Boolean {
  return state.value
}

private fun readFlagState2(state: State<Boolean>): Boolean {
  return state.value
}
