/*
 * Converts loosely typed JSON values into Kotlin primitives, maps and lists, and provides small
 * helpers for the investment-creation screen's Compose state. toMap and toListValue call each
 * other through toJsonValue, so a nested org.json tree becomes nested Map and List values. The
 * update functions assign directly to the state holders they are given. The dispose effect clears
 * focus and resets three round counters, and currentThemeColor picks a color by tab index.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns defaultValue for null, JSONObject.NULL and any type other than String, Number or
 * Boolean; a number goes through toString, so 12 gives "12".
 */
internal fun Any?.asString(defaultValue: String = ""): String {
  if (this == null || this == JSONObject.NULL) return defaultValue
  return when (this) {
    is String -> this
    is Number, is Boolean -> toString()
    else -> defaultValue
  }
}

internal fun Any?.asLong(defaultValue: Long = 0L): Long {
  if (this == null || this == JSONObject.NULL) return defaultValue
  // Strings are trimmed and parsed as a whole number first, then as a decimal truncated toward
  // zero, so " 3.9 " gives 3L; unparsable text falls back to defaultValue.
  return when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
  }
}

internal fun Any?.asInt(defaultValue: Int = 0): Int {
  if (this == null || this == JSONObject.NULL) return defaultValue
  // Number.toInt narrows, so a Long outside the Int range keeps only its low 32 bits.
  return when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
  }
}

internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
  if (this == null || this == JSONObject.NULL) return defaultValue
  // Numbers are truncated to Int before the zero test, so 0.5 reads as false.
  return when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> {
      // Only "true", "1" and "yes", ignoring case and surrounding spaces, count as true; any other
      // string, such as "on", gives false rather than defaultValue.
      val value = trim().lowercase()
      value == "true" || value == "1" || value == "yes"
    }
    else -> defaultValue
  }
}

internal fun JSONObject.toMap(): Map<String, Any?> {
  val result = mutableMapOf<String, Any?>()
  val iterator = keys()
  while (iterator.hasNext()) {
    val key = iterator.next()
    // Each value passes through toJsonValue, so nested objects and arrays are converted
    // recursively and JSONObject.NULL is stored as a plain null.
    result[key] = opt(key).toJsonValue()
  }
  return result
}

internal fun JSONArray.toListValue(): List<Any?> {
  return buildList {
    for (index in 0 until length()) {
      add(opt(index).toJsonValue())
    }
  }
}

private fun Any?.toJsonValue(): Any? {
  return when (this) {
    // Anything that is not null, the NULL sentinel, an object or an array, such as a string or
    // number, is returned unchanged.
    null, JSONObject.NULL -> null
    is JSONObject -> toMap()
    is JSONArray -> toListValue()
    else -> this
  }
}

private fun updateTextState(state: MutableState<String>, value: String) {
  state.value = value
}

private fun updateIntState(state: MutableIntState, value: Int) {
  state.intValue = value
}

internal fun updateBookState(state: MutableState<InvestmentBook>, book: InvestmentBook) {
  state.value = book
}

private fun updateAccountState(state: MutableState<InvestmentAccount>, account: InvestmentAccount) {
  state.value = account
}

internal fun updateBillState(state: MutableState<InvestmentBill>, bill: InvestmentBill) {
  state.value = bill
}

internal fun updateSecondBillState(state: MutableState<InvestmentBill>, bill: InvestmentBill) {
  state.value = bill
}

internal fun updateThirdBillState(state: MutableState<InvestmentBill>, bill: InvestmentBill) {
  state.value = bill
}

internal fun updateFourthBillState(state: MutableState<InvestmentBill>, bill: InvestmentBill) {
  state.value = bill
}

internal fun updateSubscriptionState(state: MutableState<EventSubscription>, subscription: EventSubscription) {
  state.value = subscription
}

internal fun updateSecondSubscriptionState(state: MutableState<EventSubscription>, subscription: EventSubscription) {
  state.value = subscription
}

/**
 * Clears focus when the effect is disposed and zeroes the three round counters, so the next
 * composition starts them from 0.
 */
private fun DisposableEffectScope.registerCreateInvestmentDisposableEffect(
  focusManager: FocusManager,
  pageVisibleRound: MutableState<Int>,
  yearDatePickerRound: MutableState<Int>,
  datePickerRound: MutableState<Int>,
  description: String,
): DisposableEffectResult = onDispose {
  Log.d("CreateInvestmentScreen", "$description 页面销毁")
  focusManager.clearFocus()
  pageVisibleRound.value = 0
  yearDatePickerRound.value = 0
  datePickerRound.value = 0
}

// Picks the color belonging to the selected tab: the first color for tab 0, the second otherwise.
internal fun currentThemeColor(firstTabColor: Color, secondTabColor: Color, selectedTab: Int): Color {
  return if (selectedTab == 0) firstTabColor else secondTabColor
}
