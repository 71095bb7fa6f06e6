package cn.valrorio.common.services

import org.json.JSONObject

val ossService: OssService = OssService.getInstance()

/**
 * "code" is used when it parses as an int. Otherwise "status" is used, and 0 if that is absent
 * too.
 */
private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt())

private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> opt(key) }

private fun Any?.asString(): String = when (this) {
	is String -> this
	is Number, is Boolean -> toString()
	// JSON null becomes an empty string, not the text "null".
	null, JSONObject.NULL -> ""
	else -> toString()
}

private fun Any?.asInt(default: Int = 0): Int = when (this) {
	is Number -> toInt()
	is String -> toIntOrNull() ?: default
	else -> default
}

private const val IMAGE_PREPARE_TIMEOUT_MS = 30_000L
