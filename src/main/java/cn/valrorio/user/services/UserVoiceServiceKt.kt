/*
 * Shared helpers for the voice service: an eagerly created singleton handle, the request body map
 * and lenient converters for loosely typed response values.
 */
@file:JvmName("UserVoiceServiceKt")

package cn.valrorio.user.services

import cn.valrorio.common.models.UserIdRequest

val userVoiceService: UserVoiceService = UserVoiceService.getInstance()

internal fun UserIdRequest.toMap(): Map<String, Any> {
    return mapOf("userId" to userId)
}

/**
 * Strings must be whole integers, so "200.0" or " 200" give defaultValue.
 */
internal fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

internal fun asString(value: Any?): String {
    return when (value) {
        null -> ""
        is String -> value
        else -> value.toString()
    }
}
