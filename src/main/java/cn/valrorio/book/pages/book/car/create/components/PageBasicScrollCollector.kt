/*
 * Flow collector that unpacks each emitted Int pair and passes both values to whatever callback
 * its State holds when that value arrives.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

private class PageBasicScrollCollector(
    private val latestOnScrollPositionChange: State<(Int, Int) -> Unit>
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        val (firstVisibleItemIndex, firstVisibleItemScrollOffset) = value
        // The first component of the pair is passed first and the second component second.
        latestOnScrollPositionChange.value.invoke(
            firstVisibleItemIndex,
            firstVisibleItemScrollOffset
        )
    }
}
