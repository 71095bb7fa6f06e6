/*
 * Waits one second, then calls the back callback that the state holds at that moment.
 */
package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.runtime.State

import kotlinx.coroutines.delay

private suspend fun onSaveTapBack(backState: State<() -> Unit>) {
    delay(1000)
    backState.value.invoke()
}
