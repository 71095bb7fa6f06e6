package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// Forwards each (first, second) scroll position pair to the most recent callback.
private class ScrollPositionCollector(
    private val latestOnScrollPositionChange: State<(Int, Int) -> Unit>
) : FlowCollector<Pair<Int, Int>> {
    /**
     * Reads the State at each emission, so a callback swapped after collection began still
     * receives later positions.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        latestOnScrollPositionChange.value(value.first, value.second)
    }
}
