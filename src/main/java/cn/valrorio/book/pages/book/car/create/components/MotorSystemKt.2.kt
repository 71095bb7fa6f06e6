package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Writing value notifies every reader of this state.
 */
private fun motorSystemSetString36(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString39(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString42(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString45(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString48(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString51(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString54(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString57(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString60(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes through intValue so the Int is stored without boxing.
 */
private fun motorSystemSetInt66(state: MutableIntState, i: Int) {
    state.intValue = i
}

// Runs the latest captured callback when the effect leaves the composition.
fun motorSystemDisposableEffect70(state: State<() -> Unit>, effectScope: DisposableEffectScope): DisposableEffectResult =
    effectScope.onDispose { state.value() }

private fun motorSystemBrandRowIsChecked111(state: State<Boolean>): Boolean {
    // Reading value during composition makes the calling scope recompose whenever this state
    // changes.
    return state.value
}

private fun motorSystemBrandCarSetText116(
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    // Stores the whole TextFieldValue, not just its text, so the cursor position and selection
    // reported by the field are kept across recomposition.
    state.value = value
}
