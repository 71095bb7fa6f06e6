/*
 * Private update overloads write a new value into Compose state holders, chosen by receiver and
 * argument type, so callers in this file can set state the same way.
 */
package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

private fun MutableState<SelectListRouteState>.update(value: SelectListRouteState) {
    this.value = value
}

private fun MutableState<List<SelectListFapiaoItem>>.update(value: List<SelectListFapiaoItem>) {
    this.value = value
}

/**
 * Sets intValue, the primitive Int setter, so the Int is not boxed.
 */
private fun MutableIntState.update(value: Int) {
    this.intValue = value
}

private fun MutableState<String>.update(value: String) {
    this.value = value
}
