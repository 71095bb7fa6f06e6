package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Book

// Conversion helpers that read loose values as numbers and flags.

private fun Any?.asInt(defaultValue: Int): Int {
    // Numbers truncate toward zero (2.9 gives 2). A decimal string such as "2.5" fails toIntOrNull
    // and falls back to defaultValue.
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> this.toDouble()
        is String -> this.toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Numbers are truncated before the zero check, so 0.5 reads as false and 1.7 as true.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            // Trimming and lowercasing let " TRUE " and "Yes" match the set.
            val normalized = this.trim().lowercase()
            // Any string outside this set, including an unparseable one, gives false rather than
            // defaultValue, which is only used for null and non-numeric types.
            normalized in setOf("1", "true", "yes", "on", "开启")
        }
        else -> defaultValue
    }
}

private fun readClickAction(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun readChangeAction(state: State<(String, Map<String, Any?>) -> Unit>): (String, Map<String, Any?>) -> Unit {
    return state.value
}

private fun setBookValue(state: MutableState<Book>, value: Book) {
    state.value = value
}

private fun setAttendanceGroupDataValue(state: MutableState<AttendanceGroupData>, value: AttendanceGroupData) {
    state.value = value
}

private fun setManagerItemsValue(state: MutableState<List<AttendanceManagerItem>>, value: List<AttendanceManagerItem>) {
    state.value = value
}

private fun setMemberItemsValue(state: MutableState<List<AttendanceMemberItem>>, value: List<AttendanceMemberItem>) {
    state.value = value
}

private fun setGroupSettingValue(state: MutableState<GroupSettingData>, value: GroupSettingData) {
    state.value = value
}

private fun setTextValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLongValue(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readInfoRowChecked(state: State<Boolean>): Boolean {
    return state.value
}

private fun readTimeRowChecked(state: State<Boolean>): Boolean {
    return state.value
}

private fun readSwitchRowChecked(state: State<Boolean>): Boolean {
    return state.value
}

private fun readDeleteButtonEnabled(state: State<Boolean>): Boolean {
    return state.value
}
