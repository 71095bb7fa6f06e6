package cn.valrorio.msg.services

val socketMessageDelegateService: SocketMessageDelegateService =
    SocketMessageDelegateService.Companion.instance

/**
 * Keys are converted with string templates, so a null key becomes "null". If two keys give the
 * same text, the later entry overwrites the earlier one.
 */
internal fun Any?.asRecord(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> buildMap {
            this@asRecord.forEach { (key, value) ->
                put("$key", value)
            }
        }
        else -> null
    }
}

/**
 * Numbers are truncated by toInt() before the zero test, so 0.5 reads as false. Strings that are
 * not in either list fall back to defaultValue.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> {
        when (trim().lowercase()) {
            "true", "1", "yes", "是", "开启" -> true
            "false", "0", "no", "否", "关闭" -> false
            else -> defaultValue
        }
    }
    else -> defaultValue
}

/**
 * Only String input is trimmed. Any other type, including null, returns defaultValue.
 */
internal fun Any?.asText(defaultValue: String = ""): String = when (this) {
    is String -> trim()
    is Number, is Boolean -> toString()
    else -> defaultValue
}
