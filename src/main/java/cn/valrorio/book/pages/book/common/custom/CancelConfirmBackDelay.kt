/*
 * Makes a suspend block that takes a CoroutineScope, waits 100 ms, publishes a selection of 0L and
 * "" through emitSelectValue with the given type and event states, and then runs the back
 * callback.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal fun cancelConfirmBackDelay(typeState: MutableState<String>, eventState: MutableState<String>, latestOnBackState: State<() -> Unit>): CancelConfirmBackDelay = CancelConfirmBackDelay(
    typeState = typeState,
    eventState = eventState,
    latestOnBackState = latestOnBackState,
)

// After a short pause, emits an empty selection and navigates back.
internal class CancelConfirmBackDelay(private val typeState: MutableState<String>, private val eventState: MutableState<String>, private val latestOnBackState: State<() -> Unit>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(100L)
        emitSelectValue(typeState, eventState, 0L, "")
        // The callback is read from the State when this line runs, not when the object is built,
        // so a callback replaced during the delay is the one that runs.
        latestOnBackState.value.invoke()
    }
}
