package cn.valrorio.discover.pages.discover.car_loan

import cn.valrorio.common.models.CarLoanMoneyDisplay
import cn.valrorio.common.utils.FormatUtil
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

// Derives the down-payment amount from the loan price and the selected percentage.
private fun CarLoanUiState.recalculateDownPayment(): CarLoanUiState {
    // This option label skips the percentage and fixes the amount at 0, even with a blank price.
    if (downPaymentAmountPer == "零首付购车") {
        return copy(downPaymentAmount = "0")
    }
    val price = loanPrice
    if (price.isBlank()) return copy(downPaymentAmount = "")
    // "30%" becomes 0.3; an unparsable rate counts as 0, so the amount becomes "0.00".
    val percent = downPaymentAmountPer.replace("%", "").toSafeDouble() / 100.0
    return copy(downPaymentAmount = String.format("%.2f", price.toSafeDouble() * percent))
}

// Derives the down-payment percentage from the entered down-payment amount.
private fun CarLoanUiState.recalculateDownPaymentRate(): CarLoanUiState {
    if (loanPrice.isBlank()) return this
    val loanPriceValue = loanPrice.toSafeDouble()
    if (loanPriceValue <= 0.0) {
        return copy(downPaymentAmountPer = "0%")
    }
    // Rounded to a whole percent: 60000 of 200000 gives "30%", 33333 of 100000 gives "33%".
    val rate = (downPaymentAmount.toSafeDouble() / loanPriceValue * 100.0).roundToInt()
    return copy(downPaymentAmountPer = "$rate%")
}

private fun moneyDisplay(name: String, value: Double): CarLoanMoneyDisplay {
    return CarLoanMoneyDisplay(name, value)
}

private fun formatAmount(value: Double): String = FormatUtil.formatStatAmount(value, 2)

private fun String.toSafeDouble(): Double = toDoubleOrNull() ?: 0.0

private fun Any?.asDouble(default: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: default
        is Boolean -> if (this) 1.0 else 0.0
        else -> default
    }
}

// Keeps digits and the first dot, cut to two decimals or to 12 characters.
private fun filterMoneyInput(value: String): String {
    val normalized = buildString {
        var dotAdded = false
        value.forEach { char ->
            when {
                char.isDigit() -> append(char)
                char == '.' && !dotAdded -> {
                    append(char)
                    dotAdded = true
                }
            }
        }
    }
    val dotIndex = normalized.indexOf('.')
    // More than two decimals cuts to two ("123.456" to "123.45"); the 12-character cap applies
    // only in the other case.
    return if (dotIndex >= 0 && normalized.length - dotIndex > 3) {
        normalized.substring(0, dotIndex + 3)
    } else {
        normalized.take(12)
    }
}

private fun Any?.asRecord(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> {
            val text = trim()
            if (text.startsWith("{") && text.endsWith("}")) {
                // Malformed JSON yields null instead of throwing.
                runCatching { JSONObject(text).toMap() }.getOrNull()
            } else {
                null
            }
        }

        else -> null
    }
}

/**
 * The "data" field may itself be a map, a JSONObject or a JSON string.
 */
private fun Any?.asRecordFromData(): Map<String, Any?>? = asRecord()?.get("data").asRecord()

private fun Any?.asText(default: String = ""): String {
    if (this == null || this == JSONObject.NULL) return default
    return when (this) {
        is String -> trim()
        is Number, is Boolean -> toString()
        else -> default
    }
}

private fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> opt(key).normalizeJsonValue() }

private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        // JSONObject.NULL becomes Kotlin null, so callers check null only.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> List(length()) { index -> opt(index).normalizeJsonValue() }
        else -> this
    }
}
