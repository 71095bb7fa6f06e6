/*
 * Holds a shared service instance and lenient converters that read untyped values as string-keyed
 * maps or text.
 */
package cn.valrorio.msg.services

val socketMessageDelegateService: SocketMessageDelegateService =
    SocketMessageDelegateService.getInstance()

internal fun Any?.asRecord(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> buildMap {
            // Keys are stringified, so two keys with equal text keep the later value.
            this@asRecord.forEach { (key, value) ->
                put("$key", value)
            }
        }
        else -> null
    }
}

internal fun Any?.asText(defaultValue: String = ""): String = when (this) {
    is String -> trim()
    is Number, is Boolean -> toString()
    else -> defaultValue
}
