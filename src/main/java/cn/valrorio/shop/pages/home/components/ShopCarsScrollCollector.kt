/*
 * Copies each emitted pair into the shared state, with the first value as the visible item index
 * and the second as the scroll offset.
 */
package cn.valrorio.shop.pages.home.components

import kotlinx.coroutines.flow.FlowCollector

internal class ShopCarsScrollCollector(private val state: ShopCarsState) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        state.firstVisibleItemIndex = value.first
        state.firstVisibleItemScrollOffset = value.second
    }
}
