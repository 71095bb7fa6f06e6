/*
 * Latches the flag to true on the first true value; later false values never reset it.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class SmoothPagedListScrollFlagCollector<T : Any>(
    private val initialViewportUserScrolled: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) initialViewportUserScrolled.value = true
    }
}
