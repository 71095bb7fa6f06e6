package cn.valrorio.book.pages.book.car.insurance_policy

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

// Falls back to "status" when the response carries no usable "code".
private fun Map<String, Any?>.responseCode() = asInsurancePolicyInt(this["code"], asInsurancePolicyInt(this["status"]))

private fun Map<String, Any?>.responseMessage(defaultValue: String) = asInsurancePolicyString(this["msg"], defaultValue)

private fun asInsurancePolicyMap(value: Any?): Map<String, Any?>? {
	return when (value) {
		null -> null
		JSONObject.NULL -> null
		is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to normalizeInsurancePolicyJsonValue(entry.value) }
		is JSONObject -> value.toInsurancePolicyMapValue()
		is String -> runCatching { asInsurancePolicyMap(JSONTokener(value.trim()).nextValue()) }.getOrNull()
		else -> null
	}
}

private fun JSONObject.toInsurancePolicyMapValue(): Map<String, Any?> {
	return buildMap {
		val keys = keys()
		while (keys.hasNext()) {
			val key = keys.next()
			put(key, normalizeInsurancePolicyJsonValue(opt(key)))
		}
	}
}

private fun JSONArray.toInsurancePolicyListValue(): List<Any?> {
	return buildList {
		for (index in 0 until length()) add(normalizeInsurancePolicyJsonValue(opt(index)))
	}
}

/**
 * Converts nested JSONObject, JSONArray and JSONObject.NULL into Map, List and null.
 */
private fun normalizeInsurancePolicyJsonValue(value: Any?): Any? {
	return when (value) {
		null -> null
		JSONObject.NULL -> null
		is JSONObject -> value.toInsurancePolicyMapValue()
		is JSONArray -> value.toInsurancePolicyListValue()
		else -> value
	}
}

/**
 * Maps and lists give the default, not their text.
 */
private fun asInsurancePolicyString(value: Any?, defaultValue: String = ""): String {
	return when (value) {
		null -> defaultValue
		JSONObject.NULL -> defaultValue
		is String -> value
		is Number, is Boolean -> value.toString()
		else -> defaultValue
	}
}

private fun asInsurancePolicyLong(value: Any?, defaultValue: Long = 0L): Long {
	return when (value) {
		is Number -> value.toLong()
		is String -> value.toDoubleOrNull()?.toLong() ?: defaultValue
		is Boolean -> if (value) 1L else 0L
		else -> defaultValue
	}
}

/**
 * Strings parse as doubles and truncate toward zero: "12.7" gives 12, "1e3" gives 1000.
 */
private fun asInsurancePolicyInt(value: Any?, defaultValue: Int = 0): Int {
	return when (value) {
		is Number -> value.toInt()
		is String -> value.toDoubleOrNull()?.toInt() ?: defaultValue
		is Boolean -> if (value) 1 else 0
		else -> defaultValue
	}
}

/**
 * Strings count as true only for "true" or "1", any case, spaces trimmed; "yes" gives false, not
 * the default. Numbers go through toInt, so 0.5 is false.
 */
private fun asInsurancePolicyBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
	return when (value) {
		is Boolean -> value
		is Number -> value.toInt() != 0
		is String -> value.trim().lowercase(Locale.ROOT).let { it == "true" || it == "1" }
		else -> defaultValue
	}
}

private fun asInsurancePolicyStringList(value: Any?): List<String> {
	return when (value) {
		null -> emptyList()
		JSONObject.NULL -> emptyList()
		is List<*> -> value.mapNotNull { item -> asInsurancePolicyString(item).trim().takeIf { it.isNotBlank() } }
		is JSONArray -> buildList {
			for (index in 0 until value.length()) {
				// Null items become "" and are dropped with blank ones.
				val item = asInsurancePolicyString(value.opt(index)).trim()
				if (item.isNotBlank()) add(item)
			}
		}
		// A string may hold a JSON array; if it does not parse, the string itself is the single entry.
		is String -> value.trim().let { normalized ->
			if (normalized.isBlank()) {
				emptyList()
			} else {
				// Parsed values go through these same rules, so a number yields one entry and a
				// JSON array its items; any thrown error keeps the trimmed string as the single
				// entry.
				runCatching { asInsurancePolicyStringList(JSONTokener(normalized).nextValue()) }.getOrElse { listOf(normalized) }
			}
		}
		else -> listOf(asInsurancePolicyString(value)).filter { it.isNotBlank() }
	}
}
