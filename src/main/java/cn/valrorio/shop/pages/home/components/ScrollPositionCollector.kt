/*
 * Flow collector that passes each emitted pair to onScrollPositionChange.
 */
package cn.valrorio.shop.pages.home.components

import kotlinx.coroutines.flow.FlowCollector

private class ScrollPositionCollector(
    private val onScrollPositionChange: (Int, Int) -> Unit,
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        // The pair's first and second values are passed in that order, unchanged.
        onScrollPositionChange(value.first, value.second)
    }
}
