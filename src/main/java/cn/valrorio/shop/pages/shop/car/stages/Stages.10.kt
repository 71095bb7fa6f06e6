package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.Locale

// Helpers that convert loosely typed values to numbers, booleans and fixed
// two-decimal strings, plus small state setters used by the stages page.

private fun Any?.asInt(defaultValue: Int): Int {
    // Strings try a whole number first, then a decimal truncated toward zero, so "3.9" gives 3 and
    // "-2.7" gives -2. Unparseable text also gets the default.
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

// Strings count as true for "1", "true" or "是" (yes), case-insensitively.
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    // Only null and other types get the default. Unrecognised strings are false, and numbers
    // truncate first, so 0.5 is false.
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "是" -> true
            else -> false
        }
        else -> defaultValue
    }
}

private fun Double.fixed2(): String {
    // Locale.US keeps a dot separator on any device locale, e.g. 1234.5 gives "1234.50".
    return String.format(Locale.US, "%.2f", this)
}

private fun shopCarStagesPageSetBill(state: MutableState<StagesBill?>, value: StagesBill?) {
    state.value = value
}

private fun shopCarStagesPageSetLong(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun shopCarStagesPageSetFirstDouble(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

private fun shopCarStagesPageSetSecondDouble(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

private fun shopCarStagesPageSetThirdDouble(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}
