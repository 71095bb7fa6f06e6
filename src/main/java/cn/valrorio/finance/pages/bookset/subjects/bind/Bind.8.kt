package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONArray
import org.json.JSONObject

private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> toListValue(value)
        // JSONObject.NULL is a sentinel object, not Kotlin null, so mapping it here keeps JSON
        // nulls from passing through as a non-null value.
        JSONObject.NULL -> null
        else -> value
    }
}

/**
 * Blank results, including whitespace-only strings, use the fallback, so "  " returns the same as
 * null does.
 */
private fun asString(value: Any?, fallback: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> fallback
    }.ifBlank { fallback }
}

/**
 * Fractional text is truncated toward zero, so "-3.7" gives -3. Unparsable text gives the
 * fallback, and true gives 1.
 */
private fun asLong(value: Any?, fallback: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toDoubleOrNull()?.toLong() ?: fallback
        is Boolean -> if (value) 1L else 0L
        else -> fallback
    }
}

/**
 * Strings go through Double, so "7.9" gives 7 and out-of-range text saturates, while a Long number
 * keeps only its low 32 bits.
 */
private fun asInt(value: Any?, fallback: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toDoubleOrNull()?.toInt() ?: fallback
        is Boolean -> if (value) 1 else 0
        else -> fallback
    }
}

private fun setPageIndex(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun setBookInfo(state: androidx.compose.runtime.MutableState<BindBookInfo?>, value: BindBookInfo) {
    state.value = value
}

private fun setBooksetInfo(state: androidx.compose.runtime.MutableState<BindBooksetInfo?>, value: BindBooksetInfo) {
    state.value = value
}

private fun setSubjectItems(state: androidx.compose.runtime.MutableState<List<SubjectBindItem>>, value: List<SubjectBindItem>) {
    state.value = value
}

private fun setSubItems(state: androidx.compose.runtime.MutableState<List<BindSubItem>>, value: List<BindSubItem>) {
    state.value = value
}

private fun setSubItems2(state: androidx.compose.runtime.MutableState<List<BindSubItem>>, value: List<BindSubItem>) {
    state.value = value
}

private fun setSubItems3(state: androidx.compose.runtime.MutableState<List<BindSubItem>>, value: List<BindSubItem>) {
    state.value = value
}

private fun setSubItems4(state: androidx.compose.runtime.MutableState<List<BindSubItem>>, value: List<BindSubItem>) {
    state.value = value
}

// Cleanup registered by the bind page's DisposableEffect.
private fun DisposableEffectScope.disposeBindPage(): DisposableEffectResult {
    return onDispose { }
}

// Reads the boolean state observed by a tab.
private fun readTabState(state: State<Boolean>): Boolean {
    return state.value
}

// Reads the boolean state observed by a sub row.
private fun readSubRowState(state: State<Boolean>): Boolean {
    return state.value
}
