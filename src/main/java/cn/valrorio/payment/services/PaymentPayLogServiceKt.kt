/*
 * Exposes the pay log singleton and a lenient integer converter used to read response status
 * codes.
 */
@file:JvmName("PaymentPayLogServiceKt")

package cn.valrorio.payment.services

import kotlin.text.toIntOrNull

val paymentPayLogService: PaymentPayLogService = PaymentPayLogService.getInstance()

/**
 * Numbers are truncated, so 3.9 gives 3. Strings are trimmed and parsed, so " 200 " gives 200,
 * while "2.5", null and other types give the default.
 */
internal fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is Float -> value.toInt()
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: default
        else -> default
    }
}
